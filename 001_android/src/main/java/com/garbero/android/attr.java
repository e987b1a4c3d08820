/*
 * Declares no constants, so nothing can be read from this class.
 */
package com.garbero.android;

public final class attr {
    }
