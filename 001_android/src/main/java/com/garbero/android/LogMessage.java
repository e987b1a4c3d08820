package com.garbero.android;

import com.garbero.android.common.DebugInfo;

/**
 * Immutable snapshot of one log call, held in Garbero's cache until a session can log. The
 * timestamp is the time of the call.
 */
final class LogMessage {

	public double getTimestamp() {
		return timestamp;
	}

	public String getLevel() {
		return level;
	}

	public String getTag() {
		return tag;
	}

	public String getMessage() {
		return message;
	}

	public DebugInfo getDebugInfo() {
		return debugInfo;
	}

	private double timestamp;
	private String level;
	private String tag;
	private String message;
	private DebugInfo debugInfo;

	public LogMessage(double timestamp, String level, String tag,
			String message, DebugInfo debugInfo) {
		super();
		this.timestamp = timestamp;
		this.level = level;
		this.tag = tag;
		this.message = message;
		this.debugInfo = debugInfo;
	}
}
