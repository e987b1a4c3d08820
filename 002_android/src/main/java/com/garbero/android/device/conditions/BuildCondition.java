/*
 * Counts app launches and detects client version changes by keeping a launch counter and the last
 * seen version in the "GarberoBuildCondition" preferences. Each construction increments the stored
 * count and writes it back. asTree reports the count and treats count 1 as installation. It
 * reports the previous version only when that version differs.
 */
package com.garbero.android.device.conditions;

import android.content.Context;
import android.content.SharedPreferences;

import com.garbero.android.Garbero;
import com.garbero.android.common.Tree;

public class BuildCondition extends Condition {

	int launch_count = 0;
	boolean installation = false;
	int changed_from = -1;

	public BuildCondition(Context context) {
		super(context);
		SharedPreferences sharedPreferences = context.getSharedPreferences("GarberoBuildCondition", Context.MODE_PRIVATE);
		launch_count = sharedPreferences.getInt("launchCount", 0);
		int currentVersion = Garbero.getClient().getClientVersion().getNumber();
		// Defaulting to the current version means the first run never reports a change.
		int prevVersion = sharedPreferences.getInt("prevVersion", currentVersion);
		if (prevVersion != currentVersion) {
			changed_from = prevVersion;
		}
		launch_count += 1;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("launchCount", launch_count);
		editor.putInt("prevVersion", currentVersion);
		editor.commit();
	}

	@Override
	public Tree asTree() {
		Tree tree = new Tree();
		tree.setValue("launch_count", launch_count);
		tree.setValue("installation", launch_count == 1);
		if (changed_from != -1) {
			tree.setValue("changed_from", changed_from);
		}
		return tree;
	}

}
