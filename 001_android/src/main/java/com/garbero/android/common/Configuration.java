package com.garbero.android.common;

import android.content.Context;

import com.garbero.android.Garbero;
import com.garbero.android.resources.ResourceManager;
import com.garbero.android.util.Files;
import com.garbero.android.util.Log;
import com.garbero.android.util.Protocol;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configuration of limits for the sent data.
 */
public class Configuration {

	public final static String TAG = Configuration.class.getSimpleName();

	/** Name of file with the default condition filter. */
	private final static String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
	
	// === DEFAULTS ===

	/** Loggging on emulators default setting. */
	private static final boolean DEFAULT_LOG_EMULATOR = false;
	
	/** Default log level. */
	private static final String DEFAULT_LOG_LEVEL = "INFO";
	
	/**
	 * Possible keys for the condition filter.
	 */
	public static enum Filter {
		Screen("screen"),
		Power("power"),
		Location("location"),
		Network("networking"),
		Telephony("telephony"),
		System("system"),
		Custom("custom")
		;

		private String jsonKey;
		
		public String getKey() { return jsonKey; }

		private Filter(String jsonKey) {
			this.jsonKey = jsonKey;
		}
		
		/**
		 * Matches the JSON key, not the constant name, e.g. "networking" gives Network. An unknown
		 * key gives null, and a null key throws.
		 */
		public static Filter fromKey(String jsonKey) {
			if (jsonKey == null) throw new IllegalArgumentException("No key for condition filter provided.");
			for (Filter f: values()) {
				if (f.getKey().equals(jsonKey)) return f;
			}
			return null;
		}
	};
		
	// === VARIABLES ===
	
	/** If true, data is sent even when run on emulator. */
	private boolean logEmulator = true;
	
	/** List of conditions that should be reported. */
	private Set<Filter> conditionFilter;
	
	/** Minimal level for the logs. */
	private String logLevel = null;
	
	// === GETTERS, CHECKERS ===
	
	public boolean canLogOnEmulator() {
		return logEmulator;
	}
	
	/**
	 * Get the minimum level of log messages that are being sent. 
	 * If the level is null, all log messages are sent.
	 * 
	 * @return
	 * @see Protocol.MC#LEVELS
	 */
	public String getMinLogLevel() {
		return logLevel;
	}

	public Set<Filter> getConditionFilter() {
		return conditionFilter;
	}
	
	// === CONSTRUCTORS ===

	public Configuration() {
	}
	
	public Configuration(boolean logEmulator, String logLevel, Tree conditionFilter) {
		this.logEmulator = logEmulator;
		this.logLevel = logLevel;
		if (conditionFilter != null) {
			this.conditionFilter = new LinkedHashSet<Filter>();
			// Keys come from toFlat, so a nested entry such as "screen/on" matches no filter and
			// is skipped. Only values that are Boolean true enable a filter.
			for (Map.Entry<String, Object> e: conditionFilter.toFlat().entrySet()) {
				Filter f = Filter.fromKey(e.getKey());
				if (f == null) {
					Log.i(TAG, "Invalid key '" + e.getKey() + "' found in condition filter");
					continue;
				}
				Object val = e.getValue();
				if (val instanceof Boolean && ((Boolean) val)) {
					this.conditionFilter.add(f);
				}
			}
		}
	}
	
	public static Configuration getDefault(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		ResourceManager resMan = new ResourceManager(context);
		InputStream is = resMan.getRaw(DEFAULT_CONDITION_FILTER);
		String json = Files.readAll(is);
		Log.v(TAG, "Default condition filter = " + json);
		// Missing or unparsable JSON leaves the condition filter null instead of empty.
		Tree conditionFilter = (json != null ? Tree.fromJSON(json) : null);
		return new Configuration(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, conditionFilter);
	}
	
	public static boolean isLevelAtLeast(String level, String ref) {
		int levelNo = -1;
		int refNo = -1;
		// An earlier index in Protocol.MC.LEVELS counts as at least as high. An unknown or null
		// level throws.
		for (int i = 0; i < Protocol.MC.LEVELS.length; i++) {
			if (Protocol.MC.LEVELS[i].equals(level)) levelNo = i;
			if (Protocol.MC.LEVELS[i].equals(ref)) refNo = i; 
		}
		if (levelNo < 0 || refNo < 0) throw new IllegalArgumentException("Invalid logging level.");
		return levelNo <= refNo;
	}
	
	public Tree filterMessage(String group, Tree data) {
		if (data == null) {
			throw new IllegalArgumentException("Message data shall not be null.");
		}
		
		// Returning null drops the message. The emulator check runs before level filtering, and
		// only the LOG group is filtered by level.
		if (!logEmulator && Garbero.getClient().isOnEmulator()) {
			Log.v(TAG, "Message dropped -- running on emulator.");
			return null;
		}
		
		if (logLevel != null) {
			if (group.equals("LOG")) {
				// A non-String level throws ClassCastException; a missing level lets the log
				// through.
				String level = (String) data.getValue("level");
				if (level != null && !isLevelAtLeast(level, logLevel)) {
					Log.v(TAG, "Log dropped -- too low level (" + level + " vs " + logLevel + ")");
					return null;
				}
			}
		}
		
		return data;
	}
}
