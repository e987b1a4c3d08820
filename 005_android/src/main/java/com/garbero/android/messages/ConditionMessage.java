package com.garbero.android.messages;

import com.garbero.android.common.Tree;
import com.garbero.android.util.Protocol;

/**
 * A change of the device's condition; the data is the changed condition tree.
 */
public class ConditionMessage extends BaseMessage {

	private Tree condition;

	@Override
	public String getGroup() {
		return Protocol.MC.GROUP_CONDITION;
	}

	@Override
	public Tree asDataTree() {
		return condition;
	}

	public ConditionMessage(Tree condition) {
		this.condition = condition;
	}
}
