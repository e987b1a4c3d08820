/*
 * Base for messages turned into a Tree: asTree() puts the subclass's group and the timestamp at
 * the top and nests asDataTree() under "data". The timestamp is taken when the message is created
 * and can be replaced with setTimestamp().
 */
package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Common;

public abstract class BaseMessage {

	public double getTimestamp() {
		return timestamp;
	}

	public abstract String getGroup();

	public void setTimestamp(double timestamp) {
		this.timestamp = timestamp;
	}

	public abstract Tree asDataTree();

	private double timestamp = Common.getCurrentTimestamp();

	public final Tree asTree() {
		Tree result = new Tree();

		result.setValue("group", getGroup());
		result.setValue("timestamp", this.timestamp);

		result.attachTree("data", asDataTree());

		return result;
	}

}
