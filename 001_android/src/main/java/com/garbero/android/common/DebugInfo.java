/*
 * Records where an error happened (file, line and Class.method) together with a text stack trace.
 * It can be built from a plain string, a stack trace array or a Throwable, and it can be turned
 * into a Tree or a Parcel. The location fields always come from the first frame only. The trace
 * text holds one frame per line. Any field a constructor doesn't set keeps its default: an empty
 * string, or 0 for the line.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugInfo implements Parcelable {
	
	private String stacktrace = "";
	private String file = "";
	private int line = 0;
	private String function = "";

	public String getStacktrace() {
		return stacktrace;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public String getFunction() {
		return function;
	}
	
	public Tree toTree() {
		Tree di = new Tree();
		di.setValue("stacktrace", stacktrace);
		di.setValue("file", file);
		di.setValue("line", line);
		di.setValue("function", function);
		return di;
	}
	
	public DebugInfo() {
	}
	
	public DebugInfo(Parcel src) {
		readFromParcel(src);
	}

	public DebugInfo (String file) {
		this.file = file;
	}
	
	public DebugInfo (String file, int line) {
		this.file = file;
		this.line = line;
	}

	public DebugInfo (String file, int line, String function) {
		this.file = file;
		this.line = line;
		this.function = function;
	}
	
	public DebugInfo (String file, int line, String function, String stacktrace) {
		this.file = file;
		this.line = line;
		this.function = function;
		this.stacktrace = stacktrace;
	}

	public static DebugInfo fromStacktrace(String stacktrace) {
		DebugInfo di = new DebugInfo();
		di.stacktrace = stacktrace;
		return di;
	}
	
	public static DebugInfo fromStacktrace(StackTraceElement[] stacktrace) {
		if (stacktrace == null) return null;
		if (stacktrace.length == 0) return fromStacktrace("(empty)");
		// Element 0 is the innermost frame, where the trace was captured, so it supplies the
		// location.
		StackTraceElement tip = stacktrace[0];
		String file = tip.getFileName();
		int line = tip.getLineNumber();
		String function = tip.getClassName() + "." + tip.getMethodName(); 
		return new DebugInfo(file, line, function, stacktraceToString(stacktrace));
	}

	public static DebugInfo fromThrowable(Throwable ex) {
		// The location comes from the top frame of ex itself, never from any of its causes.
		StackTraceElement tip = ex.getStackTrace()[0];
		String file = tip.getFileName();
		int line = tip.getLineNumber();
		String function = tip.getClassName() + "." + tip.getMethodName();
		StringBuilder sb = new StringBuilder();
		// Walks the cause chain. For each throwable its frames are appended, then a "--- caused by
		// Name (message)" line introduces the next one. For example, a wrapper around an
		// IOException gives the wrapper's frames, then the caused-by line, then the IOException's
		// frames.
		for (Throwable e = ex; e != null; e = e.getCause()) {
			sb.append(stacktraceToString(e.getStackTrace()));
			if (e.getCause() != null) {
				Throwable cause = e.getCause();
				sb.append("--- caused by " + cause.getClass().getName() + " (" + cause.getMessage() + ")\n");		
			}
		}
		return new DebugInfo(file, line, function, sb.toString());
	}
	
	private static String stacktraceToString(StackTraceElement[] stacktrace) {
		if (stacktrace == null) return null;
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement ste: stacktrace) {
			// Each frame becomes "Class.method (File.java:42)" plus a newline; a missing file name
			// is printed as null.
			sb.append(ste.getClassName() + "." + ste.getMethodName());
			sb.append(" (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
			sb.append("\n");
		}
		return sb.toString();
	}
	
	// === PARCELABLE SUPPORT ===
	
	public static final Creator<DebugInfo> CREATOR = new Creator<DebugInfo>() {
		public DebugInfo[] newArray(int size) {
			return new DebugInfo[size];
		}

		public DebugInfo createFromParcel(Parcel source) {
			return new DebugInfo(source);
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match readFromParcel exactly.
		dest.writeString(stacktrace);
		dest.writeString(file);
		dest.writeInt(line);
		dest.writeString(function);
	}

	public final void readFromParcel(Parcel src) {
		stacktrace = src.readString();
		file = src.readString();
		line = src.readInt();
		function = src.readString();
	}
}
