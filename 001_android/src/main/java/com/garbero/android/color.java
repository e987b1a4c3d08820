/*
 * Four color resource ids whose value order differs from declaration order: text_primary is
 * 0x7f070001.
 */
package com.garbero.android;

public final class color {
        public static final int background_primary=0x7f070000;
        public static final int background_secondary=0x7f070002;
        public static final int text_primary=0x7f070001;
        public static final int text_secondary=0x7f070003;
    }
