/*
 * Carries a view, its value and an action label for EventLog to write.
 */
package com.garbero.android.eventlog;

import android.view.View;

public class ViewEvent {
	public ViewEvent(String name,String value,View view) {
		this.name = name;
		this.value = value;
		this.view = view;
	}
	public String name;
	public String value;
	public View view;
}
