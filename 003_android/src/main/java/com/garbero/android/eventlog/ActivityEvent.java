/*
 * Pairs a lifecycle label with the activity it concerns, for EventLog to write.
 */
package com.garbero.android.eventlog;

import android.app.Activity;

public class ActivityEvent {
	public ActivityEvent(String name,Activity activity) {
		this.name = name;
		this.activity = activity;
	}
	
	public String name;
	public Activity activity;
}
