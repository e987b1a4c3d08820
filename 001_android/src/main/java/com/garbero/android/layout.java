package com.garbero.android;

/**
 * Layout resource ids for the login, problem, test and update screens.
 */
public final class layout {
        public static final int login=0x7f030000;
        public static final int problem=0x7f030001;
        public static final int test=0x7f030002;
        public static final int update=0x7f030003;
    }
