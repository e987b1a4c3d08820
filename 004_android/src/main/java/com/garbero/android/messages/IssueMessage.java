package com.garbero.android.messages;

import android.util.Pair;

import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accepts only types listed in Protocol.MC.TYPES. Attachments keep their order, and a type may
 * repeat (a screenshot and an overlay for every shot).
 */
public class IssueMessage extends Message {

	private List<Pair<String, File>> attachments;

	@Override
	public String getGroup() {
		return "ISSUE";
	}

	public void addAttachment(String attachmentType, File attachment) {
		attachments.add(Pair.create(attachmentType, attachment));
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	public List<Pair<String, File>> getAttachments() {
		// Read-only view, so files can be added only through addAttachment.
		return Collections.unmodifiableList(attachments);
	}

	public IssueMessage(String type) {
		super(type);
		if (!Common.contains(Protocol.MC.TYPES, type)) {
			throw new IllegalArgumentException("Invalid issue type");
		}
		attachments = new ArrayList<Pair<String, File>>();
	}

}
