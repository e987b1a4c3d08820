/*
 * Typed message with text and optional debug info, still abstract because getGroup() is left to
 * subclasses. The type is fixed by the constructor and has no setter. asDataTree() builds the
 * "data" part that BaseMessage.asTree() nests.
 */
package com.garbero.android.messages;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.common.Tree;

public abstract class Message extends BaseMessage {

    private String type;

    public String getType() {
        return type;
    }

    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private DebugInfo debugInfo = null;

    public DebugInfo getDebugInfo() {
        return debugInfo;
    }

    public void setDebugInfo(DebugInfo debugInfo) {
        this.debugInfo = debugInfo;
    }

    public Message(String type) {
        if (type == null || type.length() == 0)
            throw new IllegalArgumentException("Message type must be provided");

        this.type = type;
    }

    @Override
    public Tree asDataTree() {
        Tree data = new Tree();

        data.setValue("type", this.type);
        data.setValue("message", this.message);

        // "debug_info" is written only when debug info was set; otherwise the key is absent
        // instead of null.
        if (this.debugInfo != null)
            data.attachTree("debug_info", this.debugInfo.toTree());

        return data;
    }

}
