/*
 * Watches device state per configuration filter and turns Android broadcasts, location and
 * telephony callbacks and changes to /proc/meminfo into condition trees for the client. hook
 * registers the listeners for a filter and adds one to that filter's hook count. unhook subtracts
 * one and unregisters the listeners when the count reaches zero, so hooks and unhooks are meant to
 * come in pairs. Each listener builds a Tree keyed by slash-separated paths and hands it to
 * reportChange. reportChange merges it into one state shared by all filters and forwards only the
 * changed entries, tagged with the filter.
 */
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
import android.view.Display;
import android.view.WindowManager;

import com.garbero.android.common.Configuration;
import com.garbero.android.common.Configuration.Filter;
import com.garbero.android.common.Tree;
import com.garbero.android.util.Device;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

/**
 * Watches device resources and reports changes in them.
 * 
 * 
 */
public class Watcher {

	public static final String TAG = Watcher.class.getSimpleName();

	/**
	 * Update time for location updates in seconds.
	 */
	public static final int LOCATION_MIN_UPDATE_TIME = 300;

	/**
	 * Interval in seconds between two reports for changes in signal strength.
	 * 
	 * This constant limits notification to one per 30 seconds.
	 */
	public static final int SIGNAL_LEVEL_REPORT_INTERVAL = 30;

	/**
	 * Application client which this watcher supports.
	 */
	private final Client client;

	public Client getClient() {
		return client;
	}

	/**
	 * Internal counter for watch hooks per condition filters.
	 */
	private int[] hookCount;

	/**
	 * Indexes the counter array by ordinal, so the array needs one slot per Filter constant, as
	 * the constructor sizes it; a null filter throws NullPointerException here.
	 */
	public int getHookCount(Filter f) {
		return hookCount[f.ordinal()];
	}

	/**
	 * Tells whether the given filter is hooked.
	 * 
	 * @param f
	 *            The filter to check for hook.
	 */
	public boolean isHooked(Configuration.Filter f) {
		return getHookCount(f) > 0;
	}

	/**
	 * Conditions watcher for filters.
	 * 
	 * This object monitors hooks for different condition filters and sends
	 * notifications about change in the monitored condition presence to {@link
	 * Client}.
	 * 
	 * @param client
	 *            Client object for messaging changes.
	 */
	public Watcher(Client client) {
		if (client == null) {
			throw new IllegalArgumentException("Client must not be null");
		}
		this.client = client;
		// One counter per Filter constant, indexed by ordinal; the fill only repeats Java's
		// default of zero.
		hookCount = new int[Filter.values().length];
		Arrays.fill(hookCount, 0);
	}

	/**
	 * Make this watcher track certain condition(s).
	 * 
	 * @param filter
	 */
	public void hook(Filter filter) {
		if (filter == null) {
			throw new IllegalArgumentException("Filter cannot be null");
		}

		if (client == null) {
			throw new IllegalStateException("No client object provided.");
		}

		Context context = client.getContext();
		// Each case registers the listeners for one filter. Calling hook again for a filter that
		// is already hooked registers them again and raises the count. Filters without a case
		// here, such as Custom, only get their count raised.
		switch (filter) {
		case System:
			memoryObserver.startWatching();
			context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_DEVICE_STORAGE_LOW));
			context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_DEVICE_STORAGE_OK));
			context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_MEDIA_MOUNTED));
			context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_MEDIA_BAD_REMOVAL));
			context.registerReceiver(systemBroadcastReceiver, new IntentFilter(
					Intent.ACTION_MEDIA_REMOVED));
			// ACTION_LOCALE_CHANGED is registered only when Device.supportsApiVersion(7) says so;
			// the storage and media actions above carry no data in the receiver and only reach
			// reportChange as null.
			if (Device.supportsApiVersion(7)) {
				context.registerReceiver(systemBroadcastReceiver,
						new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
			}
			break;
		case Location:
			// The loop exits with break on success, when no provider exists, or when permission is
			// denied. Any other RuntimeException is taken to mean the calling thread has no
			// Looper; Looper.prepare runs and the requests are tried again. The narrower catches
			// must come before RuntimeException, because both of those exception types are
			// RuntimeExceptions.
			while (true) {
				try {
					LocationManager locMgr = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					try {
						// 300 seconds times 1000 gives a minimum interval of 300000 ms and a
						// minimum distance of 0; a missing network provider is ignored so that GPS
						// is still requested.
						locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
								LOCATION_MIN_UPDATE_TIME * 1000, 0, locationListener,
								Looper.getMainLooper());
					} catch (IllegalArgumentException e) { // no network provider
					}
					locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							LOCATION_MIN_UPDATE_TIME * 1000, 0, locationListener,
							Looper.getMainLooper());
					break;
				} catch (IllegalArgumentException e) { // in case no provider is
														// present
					break;
				} catch (SecurityException e) {
					LibLog.w(TAG,
							"Permission denied for requesting location updates (ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION)");
					break;
				} catch (RuntimeException e) {
					// the calling thread has no Looper yet; prepare one and retry
					Looper.prepare();
					LibLog.v(TAG, "Had to prepare Looper to request location updates");
				}
			}
			break;
		case Power:
			// The battery broadcast also feeds the Custom branch of the receiver, so Custom data
			// only arrives while Power is hooked.
			context .registerReceiver(powerAndCustomBroadcastReceiver,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (Device.supportsApiVersion(4)) {
				context.registerReceiver(powerAndCustomBroadcastReceiver,
						new IntentFilter(Intent.ACTION_POWER_CONNECTED));
				context.registerReceiver(powerAndCustomBroadcastReceiver,
						new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
			}
			break;
		case Network:
			context.registerReceiver(networkBroadcastReceiver,
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			context.registerReceiver(networkBroadcastReceiver, new IntentFilter(
					WifiManager.RSSI_CHANGED_ACTION));
			if (Device.supportsApiVersion(5)) {
				context.registerReceiver(networkBroadcastReceiver,
						new IntentFilter(
								BluetoothAdapter.ACTION_STATE_CHANGED));
				context.registerReceiver(networkBroadcastReceiver,
						new IntentFilter(
								BluetoothDevice.ACTION_BOND_STATE_CHANGED));
			}
			break;
		case Telephony:
			TelephonyManager teleMgr = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Listening widens step by step: service state first, then signal strength, then cell
			// location. A SecurityException only drops the event that was denied, and events gains
			// the signal-strength flag only after that listen call succeeds.
			int events = PhoneStateListener.LISTEN_SERVICE_STATE;
			teleMgr.listen(phoneStateListener, events);
			try {
				teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
				events |= PhoneStateListener.LISTEN_SIGNAL_STRENGTH;
			} catch (SecurityException e) {
				LibLog.w(TAG,
						"Permission denied for requesting singnal strength updates (READ_PHONE_STATE)");
			}
			try {
				teleMgr.listen(phoneStateListener, events | PhoneStateListener.LISTEN_CELL_LOCATION);
			} catch (SecurityException e) {
				LibLog.w(TAG,
						"Permission denied for requesting cell location updates (ACCESS_COARSE_LOCATION)");
			}
			break;

		case Screen:
			context.registerReceiver(screenBroadcastReceiver,
					new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));

			break;
		}
		// Runs after the switch for every filter, including after a location request that failed
		// and broke out of the loop.
		hookCount[filter.ordinal()] += 1;
	}

	/**
	 * Receives data about conditions change, evaluates it and reports if there
	 * is a newly available or no longer available condition in it.
	 * 
	 * @param data
	 *            Data to be checked for new conditions
	 * @param filter
	 *            The condition containment of which to check
	 */
	private synchronized void reportChange(Tree data, Filter filter) {
		// Receivers pass null for actions they do not handle, and nothing is recorded for those.
		if (data == null)
			return;

		Tree diff;
		// The first tree becomes the shared state itself and is reported in full; later calls
		// write into that same object.
		if (current == null) {
			current = data;
			diff = data;
		} else {
			// Both trees are compared as flat path-to-value maps. For example, current
			// {power/level=50, power/plugged=true} and new {power/level=40, power/plugged=true}
			// give the diff {power/level=40}. Keys found only in current are never removed.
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
					} else { // currVal is null
						// A key that is present with a null value counts as changed only when the
						// new value is not null.
						add = e.getValue() != null;
					}
				}
				if (add) {
					diff.setValue(e.getKey(), e.getValue());
				}
				// Every incoming entry is written into current, changed or not, so the next
				// comparison runs against the latest values.
				current.setValue(e.getKey(), e.getValue());
			}
		}
		// An empty diff, for example from an RSSI broadcast that carries an empty tree, sends
		// nothing to the client.
		if (diff.getItems().size() > 0) {
			client.reportConditionChange(diff, filter);
		}
	}

	/**
	 * Current condition of this watcher.
	 */
	private Tree current = null;

	/**
	 * Make this watcher stop tracking certain condition(s).
	 * 
	 * @param filter
	 */
	public void unhook(Filter filter) {
		if (client == null) {
			throw new IllegalStateException("No client object provided.");
		}

		// An unhook without a matching hook only warns and changes nothing.
		if (!isHooked(filter)) {
			LibLog.w(TAG, "Hook count for " + filter.toString()
					+ "turns negative");
			return;
		}
		// The check above guarantees a count of at least 1, so the new count is at least 0, and
		// the listeners are released exactly when it reaches 0.
		int newHookCount = hookCount[filter.ordinal()] - 1;
		if (newHookCount <= 0) {
			Context context = client.getContext();
			switch (filter) {
			case System:
				context.unregisterReceiver(systemBroadcastReceiver);
				memoryObserver.stopWatching();
				break;
			case Location:
				LocationManager locMgr = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				locMgr.removeUpdates(locationListener);
				break;
			case Power:
				context .unregisterReceiver(powerAndCustomBroadcastReceiver);
				break;
			case Network:
				context.unregisterReceiver(networkBroadcastReceiver);
				break;
			case Telephony:
				TelephonyManager teleMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// LISTEN_NONE cancels every telephony event, including signal strength and cell
				// location if they were added.
				teleMgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				break;
			case Screen:
				context.unregisterReceiver(screenBroadcastReceiver);
				break;
			}
		}
		hookCount[filter.ordinal()] = newHookCount;
	}

	/**
	 * Unhook all hooked conditions.
	 */
	public void unhookAll() {
		for (Filter f : Filter.values()) {
			if (isHooked(f)) {
				// Setting the count to 1 makes the single unhook call below release the filter,
				// whatever its hook count was.
				hookCount[f.ordinal()] = 1;
				unhook(f);
			}
		}
	}

	/**
	 * Broadcast receiver for screen events.
	 */
	private final BroadcastReceiver screenBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(client==null) return;
			String action = intent.getAction();
			Tree data = null;
			// Orientation and rotation are read from the default display each time the
			// configuration changes.
			if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
				data = new Tree();
				WindowManager wMgr = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);
				
				Display d = wMgr.getDefaultDisplay();
				data.setValue("screen/orientation", 
						Device.getScreenOrientation(
								context, d));
				
				data.setValue("screen/rotation", 
						Device.getScreenRotation(
								context, d));
			}

			reportChange(data, Filter.Screen);
		}
	};

	/**
	 * Broadcast receiver for power and custom conditions.
	 */
	private final BroadcastReceiver powerAndCustomBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(client==null) return;
			String action = intent.getAction();
			Tree data = null;
			// One battery intent can produce two separate reports, one under power for Power and
			// one under custom for Custom, depending on which filters are hooked.
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				if (isHooked(Filter.Power)) {
					data = new Tree();
					data.attachTree("power",
							Device.parseBatteryIntentForPowerCondition(intent));
					reportChange(data, Filter.Power);
				}
				if (isHooked(Filter.Custom)) {
					data = new Tree();
					data.attachTree("custom",
							Device.parseBatteryIntentForCustomCondition(intent));
					reportChange(data, Filter.Custom);
				}
			}
		}
	};

	/**
	 * Broadcast receiver for network-related events.
	 */
	private final BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(client==null) return;
			String action = intent.getAction();
			Tree data = null;
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				data = new Tree();
				boolean noConn = intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// With no connectivity, only the active interface is set to none. Otherwise the
				// full networking condition is read from the client's context, and the client is
				// told when the intent's network is connected.
				if (noConn) {
					LibLog.d(TAG, "Detected no connectivity.");
					data.setValue("networking/active-interface", "none");
				} else {
					data.attachTree("networking",
							Device.getNetworkingCondition(client.getContext()));
					NetworkInfo ni = (NetworkInfo) intent
							.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (ni.isConnected()) {
						client.onNetworkConnection();
					}
				}
			} else if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
				// The empty tree adds no paths, so an RSSI broadcast never yields a diff.
				data = new Tree();
			} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				data = new Tree();
				data.attachTree("networking/interfaces/bluetooth",
						Device.getBluetoothInterfaceInfoSafely(client
								.getContext()));
			} else if (action
					.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				data = new Tree();
				// Only a bond that reached BOND_BONDED adds the paired device; any other bond
				// state reports an empty tree.
				if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
						BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
					BluetoothDevice dev = (BluetoothDevice) intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (dev != null) {
						data.setValue(
								"networking/interfaces/bluetooth/medium/paired-devices",
								new Tree[] { Device.describeBluetoothDevice(dev) });
					}
				}
			}
			reportChange(data, Filter.Network);
		}
	};

	/**
	 * Broadcast receiver for system events.
	 */
	private BroadcastReceiver systemBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(client==null) return;
			String action = intent.getAction();
			Tree data = null;
			if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
				data = new Tree();
				data.setValue("system/locale", Locale.getDefault()
						.getDisplayName());
			}
			reportChange(data, Filter.System);
		}
	};

	/**
	 * Tracks changes in memory.
	 */
	private final FileObserver memoryObserver = new FileObserver(
			"/proc/meminfo", FileObserver.MODIFY) {
		// Runs whenever /proc/meminfo is modified and reports its MemTotal and MemFree entries as
		// strings under system/memory.
		public void onEvent(int event, String path) {
			Tree data = new Tree();
			Map<String, String> mem = Files.readMap(new File("/proc/meminfo"));
			data.setValue("system/memory/total", mem.get("MemTotal"));
			data.setValue("system/memory/free", mem.get("MemFree"));
			reportChange(data, Filter.System);
		}
	};

	/**
	 * Location listener listens to location changes and reports them.
	 */
	private final LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// The single location is wrapped in an array for Device.formatLocations and attached
			// under location.
			Tree data = new Tree();
			data.attachTree("location", Device.formatLocations(new Object[] { location }));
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

	/**
	 * {@link PhoneStateListener} for telephony events.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {

		/**
		 * Time of the last report on change in signal strength.
		 */
		private long lastReportTime = System.currentTimeMillis();

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			Tree data = new Tree();
			data.setValue("telephony/carrier",
					serviceState.getOperatorAlphaLong());
			data.setValue("telephony/roaming", serviceState.getRoaming());
			reportChange(data, Filter.Telephony);
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			// Cell location changes arrive through the telephony listener but are reported under
			// the Location filter.
			Tree data = new Tree();
			data.attachTree("location", Device.formatLocations(new Object[] { location }));
			reportChange(data, Filter.Location);
		}

		@Override
		public void onSignalStrengthChanged(int asu) {
			// Reports are limited to one per 30000 ms. lastReportTime starts when the watcher is
			// created, so with a report at 0 s, a change at 10 s is dropped and one at 31 s is
			// reported and resets the timer.
			long currTime = System.currentTimeMillis();
			if (currTime - lastReportTime < SIGNAL_LEVEL_REPORT_INTERVAL * 1000)
				return;
			Tree data = new Tree();
			data.setValue("telephony/signal-level", asu);
			reportChange(data, Filter.Telephony);
			lastReportTime = currTime;
		}

	};

}
