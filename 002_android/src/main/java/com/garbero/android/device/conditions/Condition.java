package com.garbero.android.device.conditions;

import android.content.Context;

import com.garbero.android.common.Tree;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents mapping of some pseudo-hierarchical data structure onto Tree object.
 * Supposed to be inherited by special-purpose classes that abstract one 'slice'
 * of device metadata.
 */
public abstract class Condition {

	private Context context;
	
	public Context getContext() {
		return context;
	}

	/**
	 * Creates new condition that simply provides Tree mapping of
	 * specific device metadata information
	 */
	public Condition(Context context) {
		if (context == null)
			throw new IllegalArgumentException(
					"Context must not be null");

		this.context = context;
	}

	/**
	 * Returns a Tree object that maps device conditions into Tree structure
	 */
	public abstract Tree asTree();
	
	/**
	 * Returns 'full' condition, i.e. Tree object with attached Trees that represents
	 * all-important device metadata
	 */
	public static Tree getFullCondition(Context context) {
		if (context == null)
			throw new IllegalArgumentException(
					"Context must not be null.");

		// Iterating a HashMap gives no fixed order, so the attach order below is unspecified. Keys
		// are unique, so each condition is attached once.
		Map<String, Condition> conditions = new HashMap<String, Condition>();
		
		// All conditions are built eagerly. Some read their data in the constructor, while
		// location and power read it in asTree. BuildCondition increments its stored launch
		// counter, so every call here counts as a launch.
		conditions.put("screen", new ScreenCondition(context));
		conditions.put("power", new PowerCondition(context));
		conditions.put("location", new LocationCondition(context));
		conditions.put("networking", new NetworkingCondition(context));
		conditions.put("telephony", new TelephonyCondition(context));
		conditions.put("system", new SystemCondition(context));
		conditions.put("build", new BuildCondition(context));
		
		// create tree out of retrieved conditions, using their names as keys
		// for new Trees
		Tree res = new Tree();
		for (Map.Entry<String, Condition> e : conditions.entrySet())
			res.attachTree(e.getKey(), e.getValue().asTree());
		
		return res;
	}
}
