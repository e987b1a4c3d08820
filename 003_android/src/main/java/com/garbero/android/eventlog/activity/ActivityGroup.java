/*
 * Same as the eventlog Activity base class but for ActivityGroup: Created and Resumed are logged
 * before the superclass call, Paused after it, each through EventLog.
 */
package com.garbero.android.eventlog.activity;

import android.os.Bundle;

import com.garbero.android.eventlog.ActivityEvent;
import com.garbero.android.eventlog.EventLog;

public class ActivityGroup extends android.app.ActivityGroup {

	@Override
	protected void onResume() {
		EventLog.Log(new ActivityEvent("Resumed",this));
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		EventLog.Log(new ActivityEvent("Paused",this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EventLog.Log(new ActivityEvent("Created",this));

		super.onCreate(savedInstanceState);
	}
}
