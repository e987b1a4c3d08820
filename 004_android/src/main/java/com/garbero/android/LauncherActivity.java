/*
 * Forwards a launch to the app's own entry point through
 * GarberoInstrumentation.invokeOriginalEntryPoint and finishes at once. reportStartingIntent
 * writes the starting intent's action, categories, data, component and extras to the system log.
 */
package com.garbero.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class LauncherActivity extends Activity {
	private static final String TAG = LauncherActivity.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GarberoInstrumentation.invokeOriginalEntryPoint(this);
		// Skipped if no entry point is found, since the RuntimeException leaves onCreate first.
		finish();
	}
	
	private void reportStartingIntent() {
		Intent intent = getIntent();
		android.util.Log.i(TAG, "Action: " + intent.getAction());
		for (String cat: intent.getCategories()) {
			android.util.Log.i(TAG, "Category: " + cat);
		}
		android.util.Log.i(TAG, "Data: " + intent.getData());
		android.util.Log.i(TAG, "Component: " + intent.getComponent().flattenToShortString());
		if (intent.getExtras() != null) {
			for (String extra: intent.getExtras().keySet()) {
				android.util.Log.i(TAG, "Extra: " + extra + " -> " + intent.getExtras().getByte(extra));
			}
		}
	}
}
