package com.garbero.android.common;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbero.android.Garbero;
import com.garbero.android.ui.resources.ResourceManager;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Protocol;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores information about user's preferences concerning e.g. what data to
 * record. Accessor methods return 'null' value, if given attribute has not been
 * set explicitly (by assigning some value to it).
 * 
 */
public class Configuration implements Parcelable {

	public static final String TAG = Configuration.class.getSimpleName();

	private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
	private static final boolean DEFAULT_LOG_EMULATOR = false;
	private static final String DEFAULT_LOG_LEVEL = "INFO";

	/**
	 * An empty configuration allows logging on emulators, while getDefault() uses
	 * DEFAULT_LOG_EMULATOR, which is false.
	 */
	private boolean logEmulatorOrDebugger = true;
	private Set<Filter> conditionFilter;
	private String logLevel = null;

	public enum Filter {
		Screen("screen"), Power("power"), Location("location"), Network(
				"networking"), Telephony("telephony"), System("system"), Custom(
				"custom");

		public String getKey() {
			return jsonKey;
		}

		private String jsonKey;

		private Filter(String jsonKey) {
			this.jsonKey = jsonKey;
		}

		/**
		 * Matches on the JSON key, not the enum name: "networking" gives Network and "Network"
		 * gives null. A null key throws instead of returning null.
		 */
		public static Filter fromKey(String jsonKey) {
			if (jsonKey == null)
				throw new IllegalArgumentException(
						"No key for condition filter provided.");
			for (Filter f : values())
				if (f.getKey().equals(jsonKey))
					return f;
			return null;
		}
	}

	/**
	 * Checks whether to log/send log messages while running on an emulator or
	 * with a debugger attached.
	 * 
	 * Default value if this attribute was not explicitly set is @code{true}.
	 */
	public boolean canLogOnEmulatorOrDebugger() {
		return logEmulatorOrDebugger;
	}

	/**
	 * Retrieves information about minimal logging level - this is minimal level
	 * of LOG message to be sent (if user has enabled logging). If user has not
	 * enabled logging, @code{null} is returned. You must be very careful how to
	 * interpret this value. You obviously MUST NOT send log messages with
	 * levels less than returned.
	 * 
	 * @return Specific level, @code{null} means "no log-filtering" (the level
	 *         can be chosen according to you needs/taste).
	 */
	public String getMinLogLevel() {
		return logLevel;
	}

	/**
	 * Set of user's choices on what kind of context information should be
	 * gathered for every bug report.
	 */
	public Set<Filter> getConditionFilter() {
		return conditionFilter;
	}

	/**
	 * Any missing or mistyped field yields null for the whole configuration, never a partial one.
	 */
	public static Configuration fromJSONObject(JSONObject jsonConf) {
		boolean logEmulator;
		String logLevel;
		Tree condFilter;

		try {
			logEmulator = jsonConf.getBoolean("log_emulator");
			logLevel = jsonConf.getString("logging_level");
			condFilter = Tree.fromJSONObject(jsonConf
					.getJSONObject("condition_filter"));
		} catch (JSONException ex) {
			return null; // TODO: throw exception?
		}

		LibLog.v(
				TAG,
				"Conf: emulator=" + Boolean.toString(logEmulator) + ", level="
						+ logLevel);
		LibLog.v(TAG, "Conf: condition_filter=" + condFilter);

		return new Configuration(logEmulator, logLevel, condFilter);
	}

	/**
	 * Creates empty configuration.
	 */
	public Configuration() {
	}

	public Configuration(boolean logEmulator, String logLevel,
			Tree conditionFilter) {
		this.logEmulatorOrDebugger = logEmulator;
		this.logLevel = logLevel;

		// A null tree leaves conditionFilter null, so getConditionFilter() returns null rather
		// than an empty set.
		if (conditionFilter != null) {
			this.conditionFilter = new LinkedHashSet<Filter>();
			// Only entries whose key matches a Filter JSON key and whose value is Boolean true are
			// kept. For example, "screen": false or "screen": "yes" adds nothing. The set keeps
			// the iteration order of the flat map.
			for (Map.Entry<String, Object> e : conditionFilter.toFlat().entrySet()) {
				Filter f = Filter.fromKey(e.getKey());
				if (f == null) {
					LibLog.i(
							TAG,
							"Invalid key '" + e.getKey()
									+ "' found in condition filter");
					continue;
				}
				Object val = e.getValue();
				if (val instanceof Boolean && (Boolean) val)
					this.conditionFilter.add(f);
			}

		}
	}

	public Configuration(Parcel src) {
		readFromParcel(src);
	}

	public static Configuration getDefault(Context context) {
		if (context == null)
			throw new IllegalArgumentException("Context must not be null");
		ResourceManager resMan = new ResourceManager(context, null);
		InputStream is = resMan.getRaw(DEFAULT_CONDITION_FILTER);
		String json = Files.readAll(is);
		LibLog.v(TAG, "Default condition filter = " + json);

		Tree conditionFilter = (json == null) ? null : Tree.fromJSON(json);
		return new Configuration(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL,
				conditionFilter);
	}

	/**
	 * Returns true if 'level' parameter specifies that level is at least equal
	 * to reference level. E.g. isLevelAtLeast("ERROR", "WARN") -> true. Throws
	 * IllegalArgumentException if any of the levels is not not on the list of
	 * allowed levels.
	 * 
	 * @param level
	 *            - level in question
	 * @param ref
	 *            - reference level
	 * @return true, if level is at least as high as reference level
	 */
	public static boolean isLevelAtLeast(String level, String ref) {
		// A lower index in LEVELS means a higher level, since levelNo <= refNo returns true. With
		// ("ERROR", "WARN") that gives true. If a name appears twice, the last index wins.
		int levelNo = -1, refNo = -1;
		for (int i = 0; i < Protocol.MC.LEVELS.length; i++) {
			if (Protocol.MC.LEVELS[i].equals(level))
				levelNo = i;
			if (Protocol.MC.LEVELS[i].equals(ref))
				refNo = i;
		}
		if (levelNo >= 0 && refNo >= 0)
			return (levelNo <= refNo);
		else
			throw new IllegalArgumentException("Invalid logging level.");
	}

	/**
	 * Runs the message through the filter - if the message should be passed it
	 * returns similar tree (if some fields are removed in the future so be it),
	 * otherwise it returns @code{null}.
	 * 
	 * Message might not pass through if user has limited minimal logging level
	 * while sending "LOG" messages.
	 * 
	 * @throws IllegalArgumentException
	 *             if data is @code{null}
	 */
	public Tree filterMessage(String group, Tree data) {
		if (data == null)
			throw new IllegalArgumentException("Message data shall not be null.");

		// ISSUE messages always pass. Every other group is dropped when emulator logging is off
		// and the client reports an emulator or a debugger.
		boolean dontLogDueToEmuOrDebug = !logEmulatorOrDebugger
				&& Garbero.getClient().isOnEmulatorOrDebugged();
		if (dontLogDueToEmuOrDebug && !group.equals("ISSUE")) {
			LibLog.v(TAG, "Message dropped -- running on emulator or with debugger.");
			return null;
		}

		// Only LOG messages are filtered by level. A message without "level" passes. An unknown
		// level makes isLevelAtLeast throw IllegalArgumentException.
		if (logLevel != null && group.equals("LOG")) {
			String level = (String) data.getValue("level");
			if (level != null && !isLevelAtLeast(level, logLevel)) {
				LibLog.v(TAG, "Log dropped -- too low level (" + level
						+ " vs " + logLevel + ")");
				return null;
			}
		}

		return data;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written with writeValue so that readValue gives back a Boolean. The field order here
		// must match readFromParcel.
		dest.writeValue(logEmulatorOrDebugger);
		dest.writeString(logLevel);
		List<String> filters = new ArrayList<String>();
		if (conditionFilter != null)
			for (Filter f : conditionFilter)
				filters.add(f.toString());
		dest.writeStringList(filters);
	}

	public final void readFromParcel(Parcel src) {
		logEmulatorOrDebugger = (Boolean) src.readValue(null);
		logLevel = src.readString();
		List<String> filters = new ArrayList<String>();
		src.readStringList(filters);
		Set<Filter> filterSet = new LinkedHashSet<Filter>();
		for (String f : filters)
			filterSet.add(Filter.valueOf(f));
		conditionFilter = filterSet;
	}

	public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {

		@Override
		public Configuration[] newArray(int size) {
			return new Configuration[size];
		}

		@Override
		public Configuration createFromParcel(Parcel source) {
			return new Configuration(source);
		}
	};

}
