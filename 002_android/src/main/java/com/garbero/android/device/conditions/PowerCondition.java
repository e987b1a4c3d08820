/*
 * Turns a battery-status broadcast into a Tree holding a power state and a level percentage. When
 * given an ACTION_BATTERY_CHANGED intent, it parses it at once. When given only a Context, the
 * first asTree call reads the last sticky battery broadcast and parses that. Both paths write into
 * one resultTree through parseBatteryIntent, which does nothing below API level 5.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

import com.garbero.android.common.Tree;
import com.garbero.android.device.DeviceUtils;

/**
 * Data container for condition mapping of Battery-related info
 */
public class PowerCondition extends Condition {

	/**
	 * While this is null, asTree fetches the sticky broadcast before returning.
	 */
	private Intent batteryIntent = null;
	private Tree resultTree;

	public PowerCondition(Context context) {
		super(context);
		resultTree = new Tree();
	}

	public PowerCondition(Context context, Intent batteryIntent) {
		this(context);

		if (batteryIntent == null)
			throw new IllegalArgumentException("Intent must not be null.");

		String intentAction = batteryIntent.getAction();

		// Any other action is rejected, so parseBatteryIntent only ever sees battery extras.
		if (!intentAction.equals(Intent.ACTION_BATTERY_CHANGED))
			throw new IllegalArgumentException(
					"Invalid intent action (should be android.intent.action.BATTERY_CHANGED)");

		this.batteryIntent = batteryIntent;
		parseBatteryIntent();
	}

	@Override
	public Tree asTree() {
		if (batteryIntent == null) {
			// null receiver: only the last sticky battery state is read,
			// no further updates are received
			
			batteryIntent = getContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			parseBatteryIntent();
		}
		
		return resultTree;
	}

	private void parseBatteryIntent() {
		// battery extras are only read on API level 5+
		if (!DeviceUtils.supportsApiVersion(Build.VERSION_CODES.ECLAIR))
			return;

		// Missing extras default to 0. A scale of 0 then makes the later checks fall back to the
		// raw level.
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		
		String state;
		int pluggedState = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		switch (pluggedState) {
		case -1: // extra missing
			state = null;
			break;
			
		case 0: // no existing constant for this
			state = "battery";
			break;

		default:
			// Any nonzero plug value counts as plugged in. The state is "charging" while level is
			// below scale, as with 80 of 100, and "charged" at 100 of 100 or when the scale is
			// unknown.
			state = (scale > 0 && level < scale) ? "charging" : "charged";
			break;
		}

		// When the plug extra is missing, a null state is still passed to setValue.
		resultTree.setValue("state", state);

		// A missing EXTRA_PRESENT counts as present, so the level is reported unless the intent
		// says there is no battery.
		boolean batteryPresent = batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
		if (batteryPresent) {
			// For example, level 45 with scale 50 gives 45 / 50 * 100 = 90.0. Without a scale, the
			// raw level is reported unchanged.
			float percentage = scale > 0 ? (float) level / scale * 100 : level;
			resultTree.setValue("battery/level", percentage);
		}
	}
}
