/*
 * Records telephony state into a Tree when constructed: carrier, roaming flag and device id, the
 * phone medium, the mobile network type and SIM details. Integer constants from TelephonyManager
 * are turned into readable labels, and unknown codes are kept as "unidentified (n)". The SIM id
 * and provider are read only when the SIM reports ready, while the SIM country is always written.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.garbero.android.common.Tree;

public class TelephonyCondition extends Condition {

	private TelephonyManager telephonyManager;

	private Tree resultTree;

	public TelephonyCondition(Context context) {
		super(context);
		this.telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		this.resultTree = new Tree();
		fetchTelephonyInfo();
	}

	@Override
	public Tree asTree() {
		return resultTree;
	}

	private void fetchTelephonyInfo() {
		fetchGeneralInfo();
		fetchMedium();
		fetchNetworkType();
		fetchSimCardInfo();
	}

	private void fetchGeneralInfo() {
		resultTree.setValue("carrier", telephonyManager.getNetworkOperatorName());
		resultTree.setValue("roaming", telephonyManager.isNetworkRoaming());
		// Written exactly as returned, with none of the fallbacks that DeviceUtils.getDeviceId
		// applies.
		resultTree.setValue("device-id", telephonyManager.getDeviceId());
	}

	private void fetchMedium() {
		String medium;
		int phoneType = telephonyManager.getPhoneType();
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_GSM:
			medium = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			medium = "CDMA";
			break;
		default:
			// For example, a type code of 3 gives "unidentified (3)".
			medium = "unidentified (" + phoneType + ")";
		}
		resultTree.setValue("medium", medium);
	}

	private void fetchNetworkType() {
		String networkType;
		int networkTypeId = telephonyManager.getNetworkType();
		// Only the listed network types get names. Any other code gets the default label with its
		// number, so a new constant needs its own case here to be named.
		switch (networkTypeId) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
			networkType = "unknown";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			networkType = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
		default:
			networkType = "unidentified (" + networkTypeId + ")";
		}
		resultTree.setValue("network-type", networkType);
	}

	private void fetchSimCardInfo() {
		int simState = fetchSimCardState();
		// fetchSimCardState writes "sim/state" and returns the raw code, so the state label is
		// recorded even when the SIM is not ready.
		if (simState == TelephonyManager.SIM_STATE_READY) {
			fetchReadySimCardInfo();
		}
		// Written regardless of SIM state, so this key is present even without a ready SIM.
		resultTree.setValue("sim/country", telephonyManager.getSimCountryIso());
	}

	private int fetchSimCardState() {
		String simState;
		int state = telephonyManager.getSimState();
		switch (state) {
		case TelephonyManager.SIM_STATE_UNKNOWN:
			simState = "unknown";
			break;
		case TelephonyManager.SIM_STATE_ABSENT:
			simState = "absent";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			simState = "locked (PIN required)";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			simState = "locked (PUK required)";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simState = "locked (network PIN required)";
			break;
		case TelephonyManager.SIM_STATE_READY:
			simState = "ready";
			break;
		default:
			simState = "unidentified (" + state + ")";
		}
		resultTree.setValue("sim/state", simState);
		return state;
	}

	private void fetchReadySimCardInfo() {
		String serialNumber = telephonyManager.getSimSerialNumber();
		// For example, operator name "X" with code "12345" yields "X (12345)". A null name becomes
		// the text "null" through string concatenation.
		String provider = telephonyManager.getSimOperatorName() + " ("
				+ telephonyManager.getSimOperator() + ")";
		resultTree.setValue("sim/id", serialNumber);
		resultTree.setValue("sim/provider", provider);
	}

}
