/*
 * Holds the fixed server, timing and cache settings plus a set of switchable flags that the client
 * logic reads when it acts.
 */
package com.garbero.android.logic;

public final class Constants {
    private Constants() {
	}

    /**
     * These flags are public and not final, so they can be changed at runtime; Client reads
     * ALLOW_FEEDBACK and ANONYMOUS_MODE on each login, and LoginHandler reads IGNORE_UPDATES for
     * each result.
     */
    public final static class Config {

        public static boolean GARBERO_DISABLED = false;
        public static boolean CLIENT_LOGGING = false;
        public static boolean ANONYMOUS_MODE = false;
        public static boolean ALLOW_FEEDBACK = true;
        public static boolean IGNORE_UPDATES = false;
        public static boolean ANDROID_RESOURCES = false;

    }

    public static final String SERVER = "garbero-com.appspot.com";
    public static final boolean USE_SSL = true; // default: true

    public static final String LOGIN_TARGET = "device/login";
    public static final String MESSAGES_TARGET = "device/messages";
    public static final long LOGIN_DELAY = 6;

    public static final String ANONYMOUS_EMAIL = "anonymous@garbero.com";
    public static final String DEFAULT_EMAIL = "";
    public static final String DEFAULT_PASSWORD = "";

    public static final long MESSAGE_POST_INTERVAL = 60;
    public static final long MAX_MESSAGES_SIZE = 1024 * 400;

    /**
     * Name of the private SharedPreferences file behind Client.cacheValue and uncacheValue; the
     * PREF_ keys below are stored in it.
     */
    public static final String CACHE_FILE = "garbero";
    public static final String PREF_ENABLED = "enabled";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_PASSWORD = "password";
}
