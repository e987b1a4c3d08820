/*
 * Holds the logging settings and the set of enabled condition filters, and decides whether an
 * outgoing message is kept. getDefault reads a JSON asset into a Tree, and the constructor
 * flattens that Tree, keeping only keys that name a known Filter and whose value is Boolean true.
 * filterMessage then drops the whole message when emulator logging is off and the client reports
 * an emulator or debugger, and drops "LOG" group messages whose level ranks below the configured
 * minimum, using isLevelAtLeast.
 */
package com.garbero.android.logic;

import android.content.Context;
import android.content.res.AssetManager;

import com.garbero.android.Garbero;
import com.garbero.android.common.Tree;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class represents basic settings and configuration of Garbero.
 * 
 */
public class Configuration {

    public static final String TAG = Configuration.class.getSimpleName();

    private static final String DEFAULT_CONDITION_FILTER = "default_condition_filter.json";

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

        Filter(String jsonKey) {
            this.jsonKey = jsonKey;
        }

        /**
         * A null key throws, while an unknown key returns null, which the constructor logs and
         * skips.
         */
        public static Filter fromKey(String jsonKey) {
            if (jsonKey == null) {
                throw new IllegalArgumentException("No key for condition filter provided.");
            }

            for (Filter f : values()) {
                if (f.getKey().equals(jsonKey)) {
                    return f;
                }
            }

            return null;
        }
    }

    private static final boolean DEFAULT_LOG_EMULATOR = false;
    private static final String DEFAULT_LOG_LEVEL = "INFO";

    /**
     * The no-argument constructor keeps this true, a null level and a null filter set, unlike
     * getDefault, which passes false and "INFO".
     */
    private boolean logEmulator = true;
    private String logLevel = null;
    private Set<Filter> conditionFilter;

    public boolean canLogOnEmulator() {
        return logEmulator;
    }

    public String getMinLogLevel() {
        return logLevel;
    }

    /**
     * Returns the set itself, or null when no filter tree was given.
     */
    public Set<Filter> getConditionFilter() {
        return conditionFilter;
    }

    public Configuration() {
    }

    public Configuration(boolean logEmulator, String logLevel, Tree conditionFilter) {
        this.logEmulator = logEmulator;
        this.logLevel = logLevel;
        if (conditionFilter != null) {
            // LinkedHashSet keeps the order in which the flattened map yields its keys, and
            // repeated filters collapse to one entry.
            this.conditionFilter = new LinkedHashSet<Filter>();
            Map<String, Object> filter = conditionFilter.toFlat();
            for (Map.Entry<String, Object> e : filter.entrySet()) {
                Filter f = Filter.fromKey(e.getKey());
                if (f == null) {
                    LibLog.i(TAG, "Invalid key '" + e.getKey() + "' found in condition filter");
                    continue;
                }

                Object val = e.getValue();
                // Any value other than Boolean true, such as false, a string or a number, leaves
                // the filter out.
                if (val instanceof Boolean && ((Boolean) val).booleanValue()) {
                    this.conditionFilter.add(f);
                }
            }
        }
    }

    public static Configuration getDefault(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        Tree conditionFilter = null;
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(DEFAULT_CONDITION_FILTER);
            String json = Files.readAll(is);
            LibLog.v(TAG, "Default condition filter = " + json);
            conditionFilter = Tree.fromJSON(json);
        } catch (IOException e) {
            // No readable default filter: leave the condition filter unset
        }

        return new Configuration(DEFAULT_LOG_EMULATOR, DEFAULT_LOG_LEVEL, conditionFilter);
    }

    /**
     * Lower index in LEVELS ranks higher: a level at index 1 against a reference at index 3 gives
     * 1 <= 3, so true. A name listed twice takes its last index, and a name not found throws.
     */
    public static boolean isLevelAtLeast(String level, String ref) {
        int levelNo = -1;
        int refNo = -1;

        for (int i=0; i<Protocol.MC.LEVELS.length; i++) {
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

        return levelNo <= refNo;
    }

    /**
     * Returns the data unchanged when kept and null when dropped.
     */
    public Tree filterMessage(String group, Tree data) {
        if (data == null) {
            throw new IllegalArgumentException("Message data shall not be null.");
        }

        if (!logEmulator && Garbero.getClient().isOnEmulatorOrDebugged()) {
            LibLog.v(TAG, "Message dropped -- running on emulator.");
            return null;
        }

        if (logLevel != null && group.equals("LOG")) {
            String level = (String) data.getValue("level");
            // A level string missing from LEVELS makes isLevelAtLeast throw here; a missing level
            // keeps the message.
            if (level != null && !isLevelAtLeast(level, logLevel)) {
                LibLog.v(TAG, "Log dropped -- too low level (" + level + " vs " + logLevel + ")");
                return null;
            }
        }

        return data;
    }
}
