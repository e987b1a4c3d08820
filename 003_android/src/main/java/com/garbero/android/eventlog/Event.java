package com.garbero.android.eventlog;

import android.view.View;

/**
 * Logged event with simple name/value/view structure.
 */
public class Event {

	/**
	 * @param name event name
	 * @param value event value
	 * @param view view that is associated with this event, may be null
	 */
	public Event(String name, String value, View view) {
		// Stored as given without checks, so any field may be null.
		this.name = name;
		this.value = value;
		this.view = view;
	}
	public String name, value;
	public View view;
}
