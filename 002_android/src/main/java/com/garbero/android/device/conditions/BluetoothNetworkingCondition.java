/*
 * Collects facts about the local Bluetooth adapter into a Tree. The adapter name is recorded when
 * an adapter exists; when the adapter is enabled, its MAC address, power state, scan mode and
 * paired devices are added too. All work happens in the constructor and asTree returns the filled
 * tree, which stays empty on API levels below 5 or when no adapter exists. getSafely turns a
 * missing Bluetooth permission into null plus a log warning. describeBluetoothDevice builds one
 * subtree per paired device using BluetoothDeviceClassMapper labels.
 */
package com.garbero.android.device.conditions;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.garbero.android.common.Tree;
import com.garbero.android.device.BluetoothDeviceClassMapper;
import com.garbero.android.device.DeviceUtils;
import com.garbero.android.util.LibLog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothNetworkingCondition extends Condition {
    
    private static final String TAG = BluetoothNetworkingCondition.class.getSimpleName();
    
    public static Tree describeBluetoothDevice(BluetoothDevice dev) {
        // Unlike a classless device, a null device is a caller error and is rejected with an
        // exception.
        if (dev == null)
            throw new IllegalArgumentException("Device can not be null.");
        
        BluetoothClass bluetoothClass = dev.getBluetoothClass();
        // A device without a class is dropped entirely, name and address included, because
        // BluetoothDeviceClassMapper refuses null. fetchPairedDevices relies on this null return
        // to skip the device.
        if (bluetoothClass == null)
            return null;
        
        Tree res = new Tree();
        res.setValue("name", dev.getName());
        res.setValue("mac", dev.getAddress());
        
        BluetoothDeviceClassMapper bdcm = new BluetoothDeviceClassMapper(bluetoothClass);
        res.setValue("class/major", bdcm.getMajorClass());
        res.setValue("class/minor", bdcm.getMinorClass());
        
        return res;
    }
    
    /**
     * Only SecurityException becomes a null result here. Any other exception from get still
     * reaches the caller.
     */
    public static BluetoothNetworkingCondition getSafely(Context context) {
        try {
            return get(context);
        }
        catch (SecurityException e) {
            LibLog.w(TAG, "Permission denied for getting Bluetooth info (BLUETOOTH)");
            return null;
        }
    }
    
    private static BluetoothNetworkingCondition get(Context context) {
        try {
            return new BluetoothNetworkingCondition(context);
        }
        catch (SecurityException e) {
            throw e;
        }
        catch (RuntimeException e) {
            // Any other runtime failure is treated as this thread lacking a Looper. One is
            // prepared and construction is retried once, and a second failure propagates.
            Looper.prepare();
            return new BluetoothNetworkingCondition(context);
        }
    }
    
    /**
     * Filled during construction. asTree hands out this same instance rather than a copy.
     */
    private Tree resultTree = new Tree();
    
    @Override
    public Tree asTree() {
        return resultTree;
    }
    
    /**
     * Stays null below API level 5, and is also null when the device has no adapter. Every fetch
     * method runs only after fetchBluetoothInfo has checked it for null.
     */
    private BluetoothAdapter bluetoothAdapter;
    
    public BluetoothNetworkingCondition(Context ctx) {
        super(ctx);
        // BluetoothAdapter first appears at API level 5, so on older levels the tree is left
        // empty.
        if (!DeviceUtils.supportsApiVersion(5))
            return;
        
        fetchBluetoothInfo();
    }
    
    private void fetchBluetoothInfo() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return;
        
        fetchDeviceName();
        
        // A disabled adapter still contributes its name, but no address, state, scan mode or
        // paired devices.
        if (bluetoothAdapter.isEnabled()) {
            fetchMoreInfo();
        }
    }
    
    private void fetchDeviceName() {
        try {
            resultTree.setValue("medium/device-name", bluetoothAdapter.getName());
        }
        catch (NullPointerException e) {
            // getName() result value is not annotated with @Nullable, but can produce
            // NPE anyway
        }
    }
    
    private void fetchMoreInfo() {
        fetchMacAddress();
        fetchAdapterState();
        fetchAvailability();
        fetchPairedDevices();
    }
    
    private void fetchMacAddress() {
        resultTree.setValue("mac", bluetoothAdapter.getAddress());
    }
    
    private void fetchAdapterState() {
        String state;
        switch (bluetoothAdapter.getState()) {
        case BluetoothAdapter.STATE_ON:
            state = "on";
            break;

        case BluetoothAdapter.STATE_OFF:
            state = "off";
            break;
            
        case BluetoothAdapter.STATE_TURNING_ON:
            state = "turning on";
            break;
            
        case BluetoothAdapter.STATE_TURNING_OFF:
            state = "turning off";
            break;
            
        // Any state code without a case is recorded as "unknown", so the "state" key is always
        // written once the adapter is enabled.
        default:
            state = "unknown";
            break;
        }
        
        resultTree.setValue("state", state);
    }
    
    private void fetchAvailability() {
        String availability;
        switch (bluetoothAdapter.getScanMode()) {
        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
            availability = "connectable";
            break;
            
        case BluetoothAdapter.SCAN_MODE_NONE:
            availability = "none";
            break;
            
        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
            // The connectable-and-discoverable mode is reported simply as "discoverable".
            availability = "discoverable";
            break;
            
        default:
            availability = "unknown";
            break;
        }
        
        resultTree.setValue("medium/availability", availability);
    }
    
    private void fetchPairedDevices() {
        List<Tree> devices = new ArrayList<Tree>();
        for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
            Tree deviceTree = describeBluetoothDevice(dev);
            if (deviceTree != null)
                devices.add(deviceTree);
        }
        
        // The key is written only when at least one paired device had a class, so an empty list is
        // never stored.
        if (devices.size() > 0)
            resultTree.setValue("medium/paired-devices", devices);
    }
}
