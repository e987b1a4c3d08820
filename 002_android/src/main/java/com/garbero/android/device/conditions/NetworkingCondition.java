/*
 * Builds a networking Tree in the constructor from three sources, in this order: the Wi-Fi
 * interface, the Bluetooth interface, and the type of the active network. In PreProduction builds,
 * the Wi-Fi and Bluetooth subtrees from their own Condition classes are attached in full.
 * Otherwise, only a true flag marks each one. Permission failures are logged and leave the
 * matching key out. asTree returns the prebuilt tree.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbero.android.common.Tree;
import com.garbero.android.util.LibLog;
import com.garbero.android.variant.LibraryType;
import com.garbero.android.variant.Variant;

import java.util.Locale;

public class NetworkingCondition extends Condition {

	private static final String TAG = NetworkingCondition.class.getSimpleName();
	
	private ConnectivityManager connectivityManager;
	
	private Tree resultTree = new Tree();

	public NetworkingCondition(Context context) {
		super(context);
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		fetchNetworkingConditionInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchNetworkingConditionInfo() {
		fetchWifiInterfaceInfo();
		fetchBluetoothInterfaceInfo();
		fetchActiveInterface();
	}

	private void fetchWifiInterfaceInfo() {
		try {
			// The Wi-Fi flag is set to true whenever this construction finishes without a
			// SecurityException.
			WifiNetworkingCondition wnc = new WifiNetworkingCondition(
					getContext());

			if (Variant.type == LibraryType.PreProduction)
				resultTree.attachTree("interfaces/wifi", wnc.asTree());
			else
				resultTree.setValue("interfaces/wifi", true);

		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for reading network state (ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)", e);
		}
	}

	private void fetchBluetoothInterfaceInfo() {
		BluetoothNetworkingCondition bnc = BluetoothNetworkingCondition.getSafely(getContext());
		// Null here means the Bluetooth permission was denied, so no bluetooth key is written. A
		// device with no adapter still gets a non-null condition, so outside PreProduction the
		// flag is set to true.
		if (bnc == null)
			return;
		
		if (Variant.type == LibraryType.PreProduction)
			resultTree.attachTree("interfaces/bluetooth", bnc.asTree());
		else
			resultTree.setValue("interfaces/bluetooth", true);
	}

	private void fetchActiveInterface() {
		String activeInterface;
		try {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			// With no active network, "active-interface" is left out.
			if (netInfo == null)
				activeInterface = null;
			else
				activeInterface = netInfo.getTypeName().toLowerCase(Locale.US);
		} catch (SecurityException e) {
			LibLog.w(TAG, "Permission denied for getting active network interface (ACCESS_NETWORK_STATE)");
			activeInterface = null;
		}
		if (activeInterface != null)
			resultTree.setValue("active-interface", activeInterface);
	}
}
