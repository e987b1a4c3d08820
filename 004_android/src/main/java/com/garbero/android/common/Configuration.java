/*
 * Holds per-application reporting settings: whether to report on an emulator or under a debugger,
 * a minimum log level, and a set of enabled condition filters. Instances come from JSON through
 * fromJSONObject or from a bundled raw resource through getDefault. Both paths end in the
 * three-argument constructor, which turns a Tree of booleans into the Filter set. filterMessage
 * then applies the emulator and log-level rules to each outgoing message, and the Parcel write and
 * read must keep the same field order.
 */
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
 * Configuration for current application.
 * <p/>
 * Contains filters for conditions and send and log rules.
 */
@SuppressWarnings("boxing")
public class Configuration implements Parcelable {

    /**
     * Maps each condition category to the key it uses in condition filter JSON; note that Network
     * uses the key "networking".
     */
    public enum Filter {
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

        private Filter(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        /**
         * Scans the constants in a loop. A null key throws, while an unknown key returns null so
         * the caller can skip it.
         */
        public static Filter fromKey(String jsonKey) {
            if (jsonKey == null) {
                throw new IllegalArgumentException("No key for condition filter provided.");
            }
            for (Filter f : Filter.values()) {
                if (f.getKey().equals(jsonKey)) {
                    return f;
                }
            }
            return null;
        }
    }

    public static final String TAG = Configuration.class.getSimpleName();
    private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";
    private static final boolean DEFAULT_LOG_EMULATOR = false;
    private static final String DEFAULT_LOG_LEVEL = "INFO";

    /**
     * The no-arg constructor leaves this true, logLevel null and conditionFilter null.
     */
    private boolean logEmulatorOrDebugger = true;
    private String logLevel = null; // minimum log level
    private Set<Filter> conditionFilter;

    public boolean canLogOnEmulatorOrDebugger() {
        return logEmulatorOrDebugger;
    }

    public String getMinLogLevel() {
        return logLevel;
    }

    public Set<Filter> getConditionFilter() {
        return conditionFilter;
    }

    /**
     * Requires all three keys; a missing or mistyped one makes the method return null rather than
     * a partial configuration.
     */
    public static Configuration fromJSONObject(JSONObject jsonConf) {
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

        return new Configuration(logEmulator, logLevel, condFilter);
    }

    public Configuration() {
    }

    public Configuration(boolean logEmulator, String logLevel, Tree conditionFilter) {
        this.logEmulatorOrDebugger = logEmulator;
        this.logLevel = logLevel;
        // A null tree leaves conditionFilter null. Otherwise the tree is flattened to slash-joined
        // paths, so only top-level keys can match a Filter, and a nested entry such as "screen/on"
        // is logged as invalid. Only values that are Boolean true enable a filter; for example,
        // {"power": true, "screen": false} yields {Power}. Insertion order follows the HashMap
        // iteration of toFlat, not the JSON order.
        if (conditionFilter != null) {
            this.conditionFilter = new LinkedHashSet<Filter>();
            for (Map.Entry<String, Object> e : conditionFilter.toFlat().entrySet()) {
                Filter f = Filter.fromKey(e.getKey());
                if (f == null) {
                    LibLog.i(TAG, "Invalid key '" + e.getKey() + "' found in condition filter");
                } else {
                    Object val = e.getValue(); // Expected Boolean
                    if (val instanceof Boolean && ((Boolean) val)) {
                        this.conditionFilter.add(f);
                    }
                }
            }
        }
    }

    public Configuration(Parcel src) {
        readFromParcel(src);
    }

    public static Configuration getDefault(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Load condition filter
        ResourceManager resMan = new ResourceManager(context);

        // If the resource text comes back null, the filter Tree is null, and the resulting
        // configuration has no filter set at all.
        InputStream is = resMan.getRaw(DEFAULT_CONDITION_FILTER);
        String json = Files.readAll(is);

        LibLog.v(TAG, "Default condition filter = " + json);

        Tree conditionFilter = (json == null ? null : Tree.fromJSON(json));

        return new Configuration(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, conditionFilter);
    }

    /**
     * Compares positions in Protocol.MC.LEVELS and returns true when level's index is less than or
     * equal to ref's; two equal names give true. If either name is absent from the array it
     * throws. If a name appears twice, its last index is used.
     */
    public static boolean isLevelAtLeast(String level, String ref) {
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
     * Filter message before sending.
     * Returns data set or null (if message is to be discarded).
     *
     * @param group
     * @param data
     * @return data - message or <code>null</code> if it's to be discarded.
     */
    public Tree filterMessage(String group, Tree data) {
        // Global constraints
        if (data == null) {
            throw new IllegalArgumentException("Message data shall not be null.");
        }
        // Messages are dropped on an emulator or under a debugger unless the configuration allows
        // them, but group "ISSUE" always passes this check.
        boolean dontLogDueToEmuOrDebug = (!logEmulatorOrDebugger && Garbero.getClient().isOnEmulatorOrDebugged());
        if (dontLogDueToEmuOrDebug && !group.equals("ISSUE")) {
            LibLog.v(TAG, "Message dropped -- running on emulator or with debugger.");
            return null;
        }

        // Only group "LOG" is checked against the minimum level. A message without a "level" value
        // passes, and a level name not in LEVELS makes isLevelAtLeast throw.
        if (logLevel != null && group.equals("LOG")) {
            String level = (String) data.getValue("level");
            if (level != null && !Configuration.isLevelAtLeast(level, logLevel)) {
                LibLog.v(TAG, "Log dropped -- too low level (" + level + " vs " + logLevel + ")");
                return null;
            }
        }

        return data;
    }

    /* Parcelable */

    public static final Parcelable.Creator<Configuration> CREATOR = new Parcelable.Creator<Configuration>() {

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }

        @Override
        public Configuration createFromParcel(Parcel source) {
            return new Configuration(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Filters are written by enum constant name, and readFromParcel turns them back with
        // Filter.valueOf, so the names must match on both sides. A null filter set is written as
        // an empty list, so it comes back as an empty set rather than null.
        dest.writeValue(logEmulatorOrDebugger);
        dest.writeString(logLevel);
        List<String> filters = new ArrayList<String>();
        if (conditionFilter != null) {
            for (Filter f : conditionFilter) {
                filters.add(f.toString());
            }
        }
        dest.writeStringList(filters);
    }

    public final void readFromParcel(Parcel src) {
        // Reads in write order; the flag was written with writeValue, hence the Boolean unboxing.
        this.logEmulatorOrDebugger = (Boolean) src.readValue(null);
        this.logLevel = src.readString();
        List<String> filters = new ArrayList<String>();
        src.readStringList(filters);
        Set<Filter> filterSet = new LinkedHashSet<Filter>();
        for (String f : filters) {
            filterSet.add(Filter.valueOf(f));
        }
        this.conditionFilter = filterSet;
    }
}
