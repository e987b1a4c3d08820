package com.garbero.android;

/**
 * Raw resource ids of this library. loadConfigurationConstants does not use config here; it looks
 * up a resource named "garbero" in the host application.
 */
public final class raw {
        public static final int config=0x7f050000;
        public static final int default_condition_filter=0x7f050001;
    }
