/*
 * Log message in the "LOG" group whose type must be "DEBUG" or "METHOD". The level must be one of
 * Protocol.MC.LEVELS. asDataTree() adds tag and level to the data built by Message.
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

public class LogMessage extends Message {

    @Override
    public String getGroup() {
        return "LOG";
    }

    private String tag;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    private String level;

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        // The level is checked only here; until it is set, asDataTree() writes a null level.
        if (!Common.contains(Protocol.MC.LEVELS, level))
            throw new IllegalArgumentException("Invalid log message level");

        this.level = level;
    }

    /**
     * Message's constructor runs first, so a null or empty type is rejected there before the
     * equals checks.
     */
    public LogMessage(String type) {
        super(type);

        if (!type.equals("DEBUG")
                && !type.equals("METHOD"))
            throw new IllegalArgumentException("Invalid log message type");
    }

    @Override
    public Tree asDataTree() {
        Tree data = super.asDataTree();

        data.setValue("tag", this.tag);
        data.setValue("level", this.level);

        return data;
    }

}
