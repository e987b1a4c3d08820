/*
 * Four animation resource ids with consecutive values, 0x7f040000 to 0x7f040003, in declaration
 * order.
 */
package com.garbero.android;

public final class anim {
    public static final int slide_from_left=0x7f040000;
        public static final int slide_from_right=0x7f040001;
        public static final int slide_out_to_left=0x7f040002;
        public static final int slide_out_to_right=0x7f040003;
    }
