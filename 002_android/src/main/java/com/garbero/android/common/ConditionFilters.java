/*
 * Holds the logging rules from the configuration block of the bootstrap: whether to log on an
 * emulator or under a debugger, a minimum log level, and a set of enabled condition categories.
 * fromJSONObject, getDefault and the boolean constructor all pass through init, which keeps only
 * categories whose flattened value is Boolean true. filterMessage applies the emulator and level
 * rules to an outgoing message and returns either the message or null. The class is Parcelable,
 * with matched write and read orders.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.Garbero;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Protocol;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionFilters implements Parcelable {

	public static final String TAG = ConditionFilters.class.getSimpleName();

	public static enum Filter {
		Screen("screen"),
		Power("power"),
		Location("location"),
		Network("networking"),
		Telephony("telephony"),
		System("system"),
		Custom("custom");
		
		private String jsonKey;
		
		public String getKey() {
			return jsonKey;
		}
		
		private Filter(String key) {
			jsonKey = key;
		}

        /**
         * Matches on the JSON key, not the constant name, so "networking" gives Network. An
         * unknown key returns null and a null key throws.
         */
        public static Filter fromKey(String key) {
            if (key == null) throw new IllegalArgumentException("No key for condition filter provided.");
            for (Filter f : Filter.values()) {
                if (f.getKey().equals(key)) return f;
            }
            return null;
        }
	}

	// Corresponding to configuration -> log_emulator block in the bootstrap.json file.
	private boolean log_emulator = true;

	public boolean canLogOnEmulatorOrDebugger() {
		return log_emulator;
	}

	// Corresponding to configuration -> logging_level block in the bootstrap.json file.
	private String log_level = null;

	public String getMinLogLevel() {
		return log_level;
	}

	// Corresponding to configuration -> condition_filter block in the bootstrap.json file.
	private Set<Filter> condition_filter;

	public Set<Filter> getConditionFilter() {
		return condition_filter;
	}

    private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
    private static final boolean DEFAULT_LOG_EMULATOR = false;
	private static final String DEFAULT_LOG_LEVEL = "INFO";

    /**
     * All three entries are required. A missing entry or a wrong type makes this return null
     * rather than throw, and Bootstrap then keeps no configuration.
     */
    public static ConditionFilters fromJSONObject(JSONObject jsonConf) {

		boolean logEmulator;
		String logLevel;
        Tree condFilter;

		try {
			logEmulator = jsonConf.getBoolean("log_emulator");
			logLevel = jsonConf.getString("logging_level");

            condFilter = Tree.fromJSONObject(jsonConf.getJSONObject("condition_filter"));
		} catch (JSONException e) {
			return null;
		}

		LibLog.v(TAG, "Conf: emulator=" + Boolean.toString(logEmulator) + ", level=" + logLevel);
		LibLog.v(TAG, "Conf: condition_filter=" + condFilter);
		
		return new ConditionFilters(logEmulator, logLevel, condFilter);
	}
	
	/**
	 * With these defaults (emulator logging allowed, no minimum level, no filter set),
	 * filterMessage drops nothing and getConditionFilter returns null.
	 */
	public ConditionFilters() {}
	
	public ConditionFilters(boolean emu, String lvl, Tree conditions) {
		init(emu, lvl, conditions);
	}

	/**
	 * Only keys that name a Filter and map to Boolean true enter the set. False or non-Boolean
	 * values are skipped silently, and unknown keys are logged. A null tree leaves
	 * condition_filter null rather than empty. The LinkedHashSet keeps the order in which toFlat
	 * yields its entries.
	 */
	private void init(boolean emu, String lvl, Tree conditions) {
		log_emulator = emu;
		log_level = lvl;
		if (conditions != null) {
			condition_filter = new LinkedHashSet<Filter>();
			for (Map.Entry<String, Object> e : conditions.toFlat().entrySet()) {
				Filter f = Filter.fromKey(e.getKey());
				if (f != null) {
					Object val = e.getValue();
					if (val instanceof Boolean && (Boolean) val)
						condition_filter.add(f);
				}
				else {
					LibLog.i(TAG, "Invalid key '" + e.getKey() + "' found in condition filter");
				}
			}
		}
	}

    public ConditionFilters(Parcel src) {
		readFromParcel(src);
	}

    /**
     * @return default filters
     */
	public static ConditionFilters getDefault() {
        // Enables screen, location and networking, so the set becomes Screen, Location and
        // Network, with emulator logging off and a minimum level of INFO.
        Tree f = new Tree();
        f.setValue("screen", true);
        f.setValue("power", false);
        f.setValue("location", true);
        f.setValue("networking", true);
        f.setValue("telephony", false);
        f.setValue("system", false);
        f.setValue("custom", false);

        return new ConditionFilters(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, f);
	}
	
	public ConditionFilters(boolean emu, String lvl,
							boolean screen, boolean power, boolean location, boolean networking,
							boolean telephony, boolean system, boolean custom) {
        Tree f = new Tree();
        f.setValue("screen", screen);
        f.setValue("power", power);
        f.setValue("location", location);
        f.setValue("networking", networking);
        f.setValue("telephony", telephony);
        f.setValue("system", system);
        f.setValue("custom", custom);

        init(emu, lvl, f);
	}

	// NOTE: MC.LEVELS must be in increasing verbosity order
	public static boolean isLevelAtLeast(String level, String ref) {

		// Finds each name's index in Protocol.MC.LEVELS and accepts when level's index is not
		// greater than ref's, meaning level is no more verbose than ref. For example, level at
		// index 1 against ref at index 3 passes, while 4 against 3 fails. A name not in the array
		// throws.
		int levelNo = -1;
		int refNo = -1;

		for (int i = 0; i < Protocol.MC.LEVELS.length; ++i) {

			if (Protocol.MC.LEVELS[i].equals(level)) {
				levelNo = i;
			}
			if (Protocol.MC.LEVELS[i].equals(ref)) {
				refNo = i;
			}
		}

		if (levelNo < 0 || refNo < 0) {
			throw new IllegalArgumentException("Invalid logging level.");
		}
		
		return (levelNo <= refNo);
	}
	
	/**
	 * Returns the same data object when the message is kept and null when it is dropped. When
	 * log_emulator is false and the client is on an emulator or being debugged, every group except
	 * ISSUE is dropped. Only LOG messages are checked against the minimum level, and a LOG with no
	 * "level" entry passes.
	 */
	@SuppressWarnings("unchecked")
	public Tree filterMessage(String group, Tree data) {
		if (data == null) {
			throw new IllegalArgumentException("Message data shall not be null.");
		}

		boolean dontLogDueToEmuOrDebug = !log_emulator && Garbero.getClient().isOnEmulatorOrDebugged();
		if (dontLogDueToEmuOrDebug && !group.equals(Garbero.ISSUE)) { // always log issues
			LibLog.v(TAG, "Message dropped -- running on emulator or with debugger.");
			return null;
		}
		
		if (log_level != null && group.equals(Garbero.LOG)) { // requires group == LOG
			String level = (String) data.getValue("level");
			if (level != null && !isLevelAtLeast(level, log_level)) {
				LibLog.v(TAG, "Log dropped -- too low level (" + level + " vs " + log_level + ")");
				return null;
			}
		}

		return data;
	}

	public static final Parcelable.Creator<ConditionFilters> CREATOR = new Parcelable.Creator<ConditionFilters>() {

		public ConditionFilters[] newArray(int size) {
			return new ConditionFilters[size];
		}

		public ConditionFilters createFromParcel(Parcel source) {
			return new ConditionFilters(source);
		}
	};

	public int describeContents() {
		return 0;
	}

	/**
	 * Writes enum constant names, not JSON keys, because readFromParcel rebuilds them with
	 * Filter.valueOf. A null filter set is written as an empty list, so it comes back as an empty
	 * set.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(log_emulator);
		dest.writeString(log_level);
		List<String> filters = new ArrayList<String>();
		if (condition_filter != null) {
			for (Filter f : condition_filter) {
				filters.add(f.toString());
			}
		}
		dest.writeStringList(filters);
	}

	public final void readFromParcel(Parcel src) {
		// Fields are read in the order writeToParcel wrote them: emulator flag, level, then filter
		// names.
		log_emulator = (Boolean) src.readValue(null);
		log_level = src.readString();
		List<String> filters = new ArrayList<String>();
		src.readStringList(filters);
		Set<Filter> filterSet = new LinkedHashSet<ConditionFilters.Filter>();
		for (String f : filters) {
			filterSet.add(Filter.valueOf(f));
		}
		condition_filter = filterSet;
	}

}
