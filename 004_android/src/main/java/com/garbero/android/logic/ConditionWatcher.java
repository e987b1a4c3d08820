package com.garbero.android.logic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.garbero.android.common.Configuration.Filter;
import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.device.conditions.BluetoothNetworkingCondition;
import com.garbero.android.device.conditions.LocationCondition;
import com.garbero.android.device.conditions.NetworkingCondition;
import com.garbero.android.device.conditions.PowerCondition;
import com.garbero.android.device.conditions.ScreenCondition;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

/**
 * This class watches for device and application conditions.
 * 
 * Each condition change is described in a tree-like structure using
 * com.garbero.android.common.Tree object and only the values that
 * changed since the last report are passed to the Client.
 */
public class ConditionWatcher {

    public static final String TAG = ConditionWatcher.class.getSimpleName();

    public Client getClient() {
        return client;
    }

    /**
     * True only for a filter whose hook() returned normally and that has not been unhooked since.
     */
    public boolean isHooked(Filter f) {
        return hooks.contains(f);
    }

    /**
     * The client is checked here and is final, so it is non-null for the whole life of this
     * object.
     */
    public ConditionWatcher(Client client) {
        if (client == null) {
            throw new IllegalArgumentException("Client must not be null");
        }
        this.client = client;
        // Starts empty, so nothing is watched until hook() is called.
        hooks = EnumSet.noneOf(Filter.class);
    }

    /**
     * Begins watching the received-from-broadcast conditions of a
     * specific set/group/filter.
     * 
     * Some of the conditions require application permissions to
     * detect them; a missing permission is only logged.
     * 
     * @param filter Garbero condition group - must not be null.
     */
    public void hook(Filter filter) {
        if (filter == null) {
            throw new IllegalArgumentException("Filter cannot be null");
        }
        if (client == null) {
            throw new IllegalStateException("No client object provided.");
        }
        switch (filter) {
        case Screen:
            initializeScreenWatchers();
            break;
        case Power:
            initializePowerWatchers();
            break;
        case Location:
            initializeLocationWatchers();
            break;
        case Network:
            initializeNetworkWatchers();
            break;
        case Telephony:
            initializeTelephonyWatchers();
            break;
        case System:
            initializeSystemWatchers();
            break;
        }
        // Marked only after its watchers were set up, so if set-up throws, the filter stays
        // unhooked and unhook() will skip it.
        hooks.add(filter);
    }

    private void initializeScreenWatchers() {
        client.getContext().registerReceiver(screenBroadcastReceiver,
                new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    private void initializePowerWatchers() {
        Context context = client.getContext();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // state at once. The power connect and disconnect actions reach the receiver but produce
        // no report.
        context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (DeviceUtils.supportsApiVersion(4)) {
            // ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED are
            // available from API 4 onward.
            context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
            context.registerReceiver(powerAndCustomBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        }
    }

    private void initializeLocationWatchers() {
        Context context = client.getContext();
        // The updates are delivered on the main looper, as the calling thread
        // (the login's) has none that loops.
        while (true) {
            // Both specific catches extend RuntimeException and must stay before it. After one
            // Looper.prepare() a second RuntimeException makes prepare() itself throw, so the loop
            // runs at most twice.
            try {
                LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // 300 s * 1000 = 300,000 ms minimum interval with a minimum distance of 0, so only
                // time limits updates.
                try {
                    locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ConditionWatcher.LOCATION_MIN_UPDATE_TIME * 1000L, 0,
                            locationListener, Looper.getMainLooper());
                } catch (IllegalArgumentException e) {
                    // The network provider is not available on this platform; GPS is still requested.
                }
                locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, ConditionWatcher.LOCATION_MIN_UPDATE_TIME * 1000L, 0,
                        locationListener, Looper.getMainLooper());
                return;
            } catch (IllegalArgumentException e) {
                // The provider is not available on this platform,
                // not a problem.
                return;
            } catch (SecurityException e) {
                LibLog.w(TAG, "Permission denied for requesting location updates (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
                return;
            } catch (RuntimeException e) {
                Looper.prepare();
                LibLog.v(TAG, "Had to prepare Looper to request location updates");
            }
        }
    }

    private void initializeNetworkWatchers() {
        Context context = client.getContext();
        context.registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(networkBroadcastReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        if (DeviceUtils.supportsApiVersion(5)) {
            // Bluetooth related broadcasts are supported starting in
            // API 5.
            context.registerReceiver(networkBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            context.registerReceiver(networkBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        }
    }

    private void initializeTelephonyWatchers() {
        TelephonyManager teleMgr = (TelephonyManager) client.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Each permission-guarded event has its own try, so a denial for one does not stop the
        // other.
        int events = PhoneStateListener.LISTEN_SERVICE_STATE;
        teleMgr.listen(phoneStateListener, events);
        try {
            teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
            events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for requesting singnal strength updates (READ_PHONE_STATE)");
        }
        try {
            teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_CELL_LOCATION);
        } catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
        }
    }

    private void initializeSystemWatchers() {
        Context context = client.getContext();
        context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
        context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_DEVICE_STORAGE_OK));
        context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_MEDIA_MOUNTED));
        context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL));
        context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_MEDIA_REMOVED));
        if (DeviceUtils.supportsApiVersion(7)) {
            // ACTION_LOCALE_CHANGED is available from API 7 onward.
            context.registerReceiver(systemBroadcastReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
        memoryObserver.startWatching();
    }

    private final BroadcastReceiver screenBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (client == null) {
                return;
            }
            String action = intent.getAction();
            Tree data = null;
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                data = new Tree();
                ScreenCondition sc = new ScreenCondition(context);
                data.setValue("screen/orientation", sc.getScreenOrientation());
                data.setValue("screen/rotation", sc.getScreenRotation());
            }
            // Actions other than a configuration change leave data null, which reportChange
            // ignores.
            reportChange(data, Filter.Screen);
        }
    };

    private final BroadcastReceiver powerAndCustomBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (client == null) {
                return;
            }
            String action = intent.getAction();
            Tree data = null;
            // Battery data is reported only while Power is hooked.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED) && isHooked(Filter.Power)) {
                data = new Tree();
                data.attachTree("power", new PowerCondition(context, intent).asTree());
                reportChange(data, Filter.Power);
            }
        }
    };

    private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (client == null) {
                return;
            }
            String action = intent.getAction();
            Tree data = null;
            boolean noConn = false;
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                data = new Tree();
                // A missing extra defaults to false and is treated as connected.
                noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (noConn) {
                    LibLog.d(TAG, "Detected no connectivity.");
                    data.setValue("networking/active-interface", "none");
                } else {
                    Tree netCond = new NetworkingCondition(context).asTree();
                    // An empty networking tree is not attached, so data may stay empty and nothing
                    // is reported.
                    if (netCond.getItems().size() > 0) {
                        data.attachTree("networking", netCond);
                    }
                    // Notify the client about the new connection on a
                    // separate thread.
                    NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (ni.isConnected()) {
                        // onReceive runs on the main thread, so the client callback goes to a new
                        // thread per connected event to let the receiver return promptly.
                        Thread handleNetworkConnectionThread = new Thread() {
                            @Override
                            public void run() {
                                client.onNetworkConnection();
                            }
                        };
                        handleNetworkConnectionThread.start();
                    }
                }
            } else if (action.equals("android.net.wifi.RSSI_CHANGED")) {
                data = new Tree();
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                data = new Tree();
                // A device unpaired during the session is not handled or
                // reported.
                data.attachTree("networking/interfaces/bluetooth",
                        BluetoothNetworkingCondition.getSafely(client.getContext()).asTree());
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                data = new Tree();
                // A missing extra defaults to BOND_NONE. Only a bonded device is described; other
                // states give an empty tree and no report.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (state == BluetoothDevice.BOND_BONDED) {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (dev != null) {
                        Tree deviceTree = BluetoothNetworkingCondition.describeBluetoothDevice(dev);
                        if (deviceTree != null) {
                            data.setValue("networking/interfaces/bluetooth/medium/paired-devices",
                                    new Tree[ ] { deviceTree });
                        }
                    }
                }
            }
            reportChange(data, Filter.Network);
        }
    };

    private BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (client == null) {
                return;
            }
            String action = intent.getAction();
            Tree data = null;
            if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED) || action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                data = new Tree();
                data.setValue("system/locale", Locale.getDefault().getDisplayName());
            }

            reportChange(data, Filter.System);
        }
    };

    private final FileObserver memoryObserver = new FileObserver("/proc/meminfo", FileObserver.MODIFY) {
        @Override
        public void onEvent(int event, String path) {
            Tree data = new Tree();
            // A key missing from the map gives null, which is stored as the value.
            Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));
            data.setValue("system/memory/total", mem.get("MemTotal"));
            data.setValue("system/memory/free", mem.get("MemFree"));
            reportChange(data, Filter.System);
        }
    };

    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {

            Tree data = new Tree();
            // The Location is passed in a one-element array. Cell updates use the same keys under
            // "location", so GPS and cell data overwrite each other in the accumulated state.
            LocationCondition locationCondition = new LocationCondition(client.getContext(), new Object[ ] { location });
            data.attachTree("location", locationCondition.asTree());

            reportChange(data, Filter.Location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    };

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        // Set at construction, so the first signal report comes at least 30 s after the watcher is
        // created.
        private long lastReportTime = System.currentTimeMillis();

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            Tree data = new Tree();
            data.setValue("telephony/carrier", serviceState.getOperatorAlphaLong());
            data.setValue("telephony/roaming", serviceState.getRoaming());
            reportChange(data, Filter.Telephony);
        }

        @Override
        public void onCellLocationChanged(CellLocation location) {
            Tree data = new Tree();
            LocationCondition locationCondition = new LocationCondition(client.getContext(), new Object[ ] { location });
            data.attachTree("location", locationCondition.asTree());

            reportChange(data, Filter.Location);
        }

        @Override
        public void onSignalStrengthChanged(int asu) {
            long currTime = System.currentTimeMillis();
            // don't report this too often
            if (currTime - lastReportTime < ConditionWatcher.SIGNAL_LEVEL_REPORT_INTERVAL * 1000) {
                return;
            }
            Tree data = new Tree();
            data.setValue("telephony/signal-level", asu);
            reportChange(data, Filter.Telephony);
            // Moved only when a value is sent, so the window counts from the last report.
            lastReportTime = currTime;
        }

    };

    private final Client client;
    private EnumSet<Filter> hooks;

    /**
     * Union of every value reported so far across all filters, keyed by flat path; null until the
     * first report.
     */
    private Tree current = null;

    /**
     * Seconds; converted to milliseconds when requesting location updates.
     */
    public static final int LOCATION_MIN_UPDATE_TIME = 300;
    /**
     * Seconds between signal-level reports.
     */
    public static final int SIGNAL_LEVEL_REPORT_INTERVAL = 30;

    /**
     * Reports only flat keys that are new or whose value differs from current. Example: current
     * holds power/level=50; data holds power/level=50 and power/plugged=true; only power/plugged
     * is reported. Null data is ignored.
     */
    private synchronized void reportChange(Tree data, Filter filter) {
        if (data == null) {
            return; // no condition data for this event
        }
        Tree diff;
        if (current != null) {
            Map<String, Object> flatCurrent = current.toFlat();
            Map<String, Object> flatNew = data.toFlat();
            diff = new Tree();
            for (Map.Entry<String, Object> e : flatNew.entrySet()) {
                boolean add = false;
                if (!flatCurrent.containsKey(e.getKey())) {
                    add = true;
                } else {
                    Object currVal = flatCurrent.get(e.getKey());
                    if (currVal != null) {
                        add = !currVal.equals(e.getValue());
                    } else {
                        // Null to null counts as unchanged; null to a value counts as a change.
                        add = (e.getValue() != null);
                    }
                }
                if (add) {
                    diff.setValue(e.getKey(), e.getValue());
                }
                // Every incoming value is stored, changed or not, so current keeps the latest
                // value of each key.
                current.setValue(e.getKey(), e.getValue());
            }
        } else {
            // The first tree is kept as current and reported whole. If it is empty, it still
            // becomes current but nothing is reported.
            current = data;
            diff = data;
        }
        // Report only if something changed.
        if (diff.getItems().size() > 0) {
            client.reportConditionChange(diff, filter);
        }
    }

    /**
     * Reverses hook() for one filter; a filter that is not hooked is logged and left alone.
     */
    public void unhook(Filter filter) {
        if (client == null) {
            throw new IllegalStateException("No client object provided.");
        }
        if (!isHooked(filter)) {
            LibLog.w(TAG, "Attempted to unhook condition filter " + filter.toString() + " when it wasn't hooked");
            return;
        }
        switch (filter) {
        case Screen:
            finalizeScreenWatchers();
            break;
        case Power:
            finalizePowerWatchers();
            break;
        case Location:
            finalizeLocationWatchers();
            break;
        case Network:
            finalizeNetworkWatchers();
            break;
        case Telephony:
            finalizeTelephonyWatchers();
            break;
        case System:
            finalizeSystemWatchers();
            break;
        }
        hooks.remove(filter);
    }

    private void finalizeScreenWatchers() {
        com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), screenBroadcastReceiver);
    }

    private void finalizePowerWatchers() {
        com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), powerAndCustomBroadcastReceiver);
    }

    private void finalizeLocationWatchers() {
        LocationManager locMgr = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Removes this listener's updates from every provider it was registered with.
        locMgr.removeUpdates(locationListener);
    }

    private void finalizeNetworkWatchers() {
        com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), networkBroadcastReceiver);
    }

    private void finalizeTelephonyWatchers() {
        TelephonyManager teleMgr = (TelephonyManager) client.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops all events for this listener.
        teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    private void finalizeSystemWatchers() {
        com.garbero.android.util.System.unregisterReceiverSafely(client.getContext(), systemBroadcastReceiver);
        memoryObserver.stopWatching();
    }

    /**
     * Goes through the filters in enum order and skips those not hooked, so no warnings are logged
     * for them.
     */
    public void unhookAll() {
        LibLog.v(TAG, "Unhooking all condition watcher subsystems");
        for (Filter f : Filter.values()) {
            if (isHooked(f)) {
                unhook(f);
            }
        }
        LibLog.d(TAG, "Unhooked all condition watcher subsystems");
    }

}
