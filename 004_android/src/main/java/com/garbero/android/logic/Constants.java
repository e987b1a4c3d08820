package com.garbero.android.logic;

/**
 * Holds compile-time constants; callers inline primitive and String values, so after a change
 * every user must be recompiled.
 */
public final class Constants {

    private Constants() {
        // Not instantiable.
    }

    public static final String SERVER = "app-server.example";
    public static final boolean USE_SSL = true;
    public static final String IDENTIFY_TARGET = "device/identify";
    public static final String LOGIN_TARGET = "device/login";
    public static final String MESSAGES_TARGET = "device/messages";

    public static final long LOGIN_DELAY = 6;

    public static final String ANONYMOUS_EMAIL = "anonymous@mail.example";
    public static final String DEFAULT_EMAIL = "";
    public static final String DEFAULT_PASSWORD = "";

    public static final long MESSAGE_POST_INTERVAL = 60;
    /**
     * 400 * 1024 = 409,600.
     */
    public static final long MAX_MESSAGES_SIZE = 400 * 1024;

    public static final String CACHE_FILE = "garbero";
    public static final String PREF_ENABLED = "enabled";
    public static final String PREF_EMAIL = "email";
    public static final String PREF_PASSWORD = "password";
}
