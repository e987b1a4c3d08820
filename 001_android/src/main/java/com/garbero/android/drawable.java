/*
 * Three drawable resource ids, consecutive from 0x7f020000 in declaration order.
 */
package com.garbero.android;

public final class drawable {
        public static final int garbero_icon=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int screenshot_placeholder=0x7f020002;
    }
