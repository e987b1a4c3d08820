/*
 * Captures networking state in a Tree at construction time: Wi-Fi details under "interfaces/wifi",
 * Bluetooth details under "interfaces/bluetooth" and the active connection type under
 * "active-interface". asTree only returns what the constructor gathered. Each part is left out
 * when its permission or data is missing.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbero.android.common.Tree;
import com.garbero.android.util.LibLog;

import java.util.Locale;

public class NetworkingCondition extends Condition {

	private static final String TAG = NetworkingCondition.class.getSimpleName();

	private ConnectivityManager connectivityManager;

	private Tree resultTree;

	public NetworkingCondition(Context context) {
		super(context);

		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.resultTree = new Tree();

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
			WifiNetworkingCondition wnc = new WifiNetworkingCondition(
					getContext());
			// A SecurityException while building the Wi-Fi condition skips only this subtree.
			// Bluetooth and the active interface are still recorded.
			resultTree.attachTree("interfaces/wifi", wnc.asTree());
		} catch (SecurityException e) {
			LibLog.w(
					TAG,
					"Permission denied for reading network state (ACCESS_NETWORK_STATE or ACCESS_WIFI_STATE)",
					e);
		}
	}

	private void fetchBluetoothInterfaceInfo() {
		BluetoothNetworkingCondition bnc = BluetoothNetworkingCondition
				.getSafely(getContext());
		// When getSafely returns null, no bluetooth subtree is attached.
		if (bnc != null) {
			resultTree.attachTree("interfaces/bluetooth", bnc.asTree());
		}
	}

	private void fetchActiveInterface() {
		String activeInterface = null;
		try {
			NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
			if (netInfo != null) {
				// For example, "WIFI" becomes "wifi", whatever the default locale.
				activeInterface = netInfo.getTypeName().toLowerCase(Locale.US);
			}
		} catch (SecurityException e) {
			LibLog.w(TAG,
					"Permission denied for getting active network interface (ACCESS_NETWORK_STATE)");
		}

		// Left out when there is no active network or the permission is denied.
		if (activeInterface != null) {
			resultTree.setValue("active-interface", activeInterface);
		}
	}

}
