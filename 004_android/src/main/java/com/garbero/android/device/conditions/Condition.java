/*
 * Base for device-condition snapshots: each subclass holds a non-null Context and renders its data
 * as a Tree. getFullCondition gathers seven of these into one Tree under fixed keys.
 */
package com.garbero.android.device.conditions;

import android.content.Context;

import com.garbero.android.common.Tree;

import java.util.HashMap;
import java.util.Map;

public abstract class Condition {

	private Context context;

	public Context getContext() {
		return context;
	}

	public Condition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		}

		this.context = context;
	}

	public abstract Tree asTree();

	/**
	 * The networking, system and telephony conditions read device data in their constructors, so
	 * that work happens while the map is being filled. The location condition defers its fetch
	 * until asTree is called in the loop below.
	 */
	public static Tree getFullCondition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		Map<String, Condition> conditions = new HashMap<String, Condition>();
		conditions.put("screen", new ScreenCondition(context));
		conditions.put("power", new PowerCondition(context));
		conditions.put("location", new LocationCondition(context));
		conditions.put("networking", new NetworkingCondition(context));
		conditions.put("telephony", new TelephonyCondition(context));
		conditions.put("system", new SystemCondition(context));
		conditions.put("build", new BuildCondition(context));

		Tree res = new Tree();
		for (Map.Entry<String, Condition> e : conditions.entrySet()) {
			res.attachTree(e.getKey(), e.getValue().asTree());
		}

		return res;

	}

}
