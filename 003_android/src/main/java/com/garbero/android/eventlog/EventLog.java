/*
 * Writes user actions to the Garbero log under the tag EventLog, one info line per event.
 * setInvertedIdMap must run first for view ids to appear by name: it reads the app's R$id class by
 * reflection into a static map from id number to field name. Log(ViewEvent) looks ids up in that
 * map and falls back to the raw number.
 */
package com.garbero.android.eventlog;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Event log for the user actions.
 * 
 * Events are written through the Garbero log, view events including the
 * textual R.id name of the view when it is known.
 */
public class EventLog {
	private static final String TAG = EventLog.class.getSimpleName();

	static Map<Integer, String> invertedIdMap = new HashMap<Integer, String>();

	/**
	 * A reflection failure is logged, and entries stored before it stay in the map; calling again
	 * adds entries or overwrites them.
	 */
	public static void setInvertedIdMap(Context ctx) {
		String packageName = ctx.getPackageName();
		try {
			Class<?> theClass;
			theClass = Class.forName(packageName + ".R$id");

			Field[] f = theClass.getFields();

			for (Field element : f) {
				int value = element.getInt(null);
				invertedIdMap.put(value, element.getName());
				android.util.Log.d(TAG, "Stored map : " + value + ":" + element.getName());
			}
		} catch (ClassNotFoundException e) {
			com.garbero.android.Log.e(TAG, e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			com.garbero.android.Log.e(TAG, e.getMessage(), e);
		} catch (IllegalAccessException e) {
			com.garbero.android.Log.e(TAG, e.getMessage(), e);
		}
	}

	public static final void Log(ViewEvent event) {
		StringBuilder sb = new StringBuilder();
		sb.append(event.view.getClass().getSimpleName());
		sb.append(" ");
		sb.append(event.value);
		sb.append(" ");
		sb.append(event.name);
		boolean idNameFound = false;
		if(invertedIdMap!=null){
			String id = invertedIdMap.get(event.view.getId());
			if (id!=null) {
				sb.append(" // ID = ");
				sb.append(id);
				idNameFound = true;
			}
		}
		// Upper-case ID marks a resolved name and lower-case id a raw number, e.g. "Button OK
		// click // id = 42".
		if (!idNameFound){
			sb.append(" // id = ");
			sb.append(event.view.getId());
		}
		com.garbero.android.Log.i("EventLog", sb.toString());

	}

	/**
	 * The line holds the activity's class name, then the label, e.g. "MainActivity Resumed".
	 */
	public static final void Log(ActivityEvent event) {
		com.garbero.android.Log.i("EventLog", event.activity.getClass().getSimpleName() + " " + event.name);
	}
}
