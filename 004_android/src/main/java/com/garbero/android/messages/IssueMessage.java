package com.garbero.android.messages;

import com.garbero.android.util.Common;
import com.garbero.android.util.Protocol;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Accepts only types listed in Protocol.MC.TYPES and holds at most one file per attachment type.
 */
public class IssueMessage extends Message {

	private Map<String, File> attachments;

	@Override
	public String getGroup() {
		return "ISSUE";
	}

	/**
	 * A repeated type throws instead of replacing the earlier file.
	 */
	public void addAttachment(String attachmentType, File attachment) {
		if (attachments.containsKey(attachmentType)) {
			throw new IllegalArgumentException("Attachment of this type already exists");
		}
		attachments.put(attachmentType, attachment);
	}

	public int getAttachmentCount() {
		return attachments.size();
	}

	public Map<String, File> getAttachments() {
		// Read-only view, so files can be added only through addAttachment.
		return Collections.unmodifiableMap(attachments);
	}

	public IssueMessage(String type) {
		super(type);
		if (!Common.contains(Protocol.MC.TYPES, type)) {
			throw new IllegalArgumentException("Invalid issue type");
		}
		attachments = new HashMap<String, File>();
	}

}
