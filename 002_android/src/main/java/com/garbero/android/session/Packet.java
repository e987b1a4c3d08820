/*
 * Pairs a messages file with an index file; the constructor sets only messages.
 */
package com.garbero.android.session;

import java.io.File;

public class Packet {

    public Packet(File res) {
        this.messages = res;
    }

    public File messages;
    public File index;

}
