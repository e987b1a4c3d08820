/*
 * Captures where an error happened: the top frame's file, line and qualified method, plus the
 * whole stack as newline-separated text. The factory methods build it from a raw string, a
 * StackTraceElement array or a Throwable, formatting each frame with one shared helper. toTree
 * converts the result to a Tree. It is Parcelable, and writeToParcel and readFromParcel share one
 * field order.
 */
package com.garbero.android.common;

import android.os.Parcel;
import android.os.Parcelable;

public class DebugInfo implements Parcelable {
    /**
     * Empty strings and 0 remain wherever a factory or constructor supplies no frame data.
     */
    private String stacktrace = ""; // all stacktrace (newline-separated)
    private String file = ""; // MainActivity.java
    private int line = 0; // 50
    private String function = ""; // com.example.MainActivity.onCreate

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

    /**
     * The result has the keys stacktrace, file, line (as a boxed int) and function, each at the
     * top level.
     */
    public Tree toTree() {
        Tree di = new Tree();
        di.setValue("stacktrace", this.stacktrace);
        di.setValue("file", this.file);
        di.setValue("line", this.line);
        di.setValue("function", this.function);
        return di;
    }

    public DebugInfo() {
    }

    public DebugInfo(Parcel src) {
        readFromParcel(src);
    }

    public DebugInfo(String file) {
        this.file = file;
    }

    public DebugInfo(String file, int line) {
        this.file = file;
        this.line = line;
    }

    public DebugInfo(String file, int line, String function) {
        this.file = file;
        this.line = line;
        this.function = function;
    }

    public DebugInfo(String file, int line, String function, String stacktrace) {
        this.file = file;
        this.line = line;
        this.function = function;
        this.stacktrace = stacktrace;
    }

    /**
     * Only the text is set; file and function stay empty and line stays 0.
     */
    public static DebugInfo fromStacktrace(String stacktrace) {
        DebugInfo di = new DebugInfo();
        di.stacktrace = stacktrace;
        return di;
    }

    public static DebugInfo fromStacktrace(StackTraceElement[] stacktrace) {
        if (stacktrace == null) {
            return null;
        }
        if (stacktrace.length == 0) {
            return fromStacktrace("(empty)");
        }
        StackTraceElement tip = stacktrace[0];
        String file = tip.getFileName();
        int line = tip.getLineNumber();
        String function = tip.getClassName() + "." + tip.getMethodName();
        return new DebugInfo(file, line, function, stacktraceToString(stacktrace));
    }

    /**
     * Walks the frames of ex. When a frame equals the first frame of the current cause, it inserts
     * a "--- caused by Type (message)" line before that frame and moves on to that cause's own
     * cause. So a cause whose top frame is the third frame of ex appears as a marker line between
     * the second and third frame lines. Expects non-empty stack traces on ex and on each cause it
     * compares.
     */
    public static DebugInfo fromThrowable(Throwable ex) {
        StackTraceElement tip = ex.getStackTrace()[0];

        String file = tip.getFileName();
        int line = tip.getLineNumber();
        String function = tip.getClassName() + "." + tip.getMethodName();
        StringBuilder stacktrace = new StringBuilder();

        Throwable cause = ex.getCause();

        for (StackTraceElement ste : ex.getStackTrace()) {
            if (cause != null) {
                StackTraceElement causeTip = cause.getStackTrace()[0];
                if (ste.equals(causeTip)) { // cause at this level
                    stacktrace.append("--- caused by " + cause.getClass().getName() + " (" + cause.getMessage() + ")" + "\n");
                    cause = cause.getCause();
                }
            }
            stacktrace.append(stacktraceElementToString(ste));
        }

        return new DebugInfo(file, line, function, stacktrace.toString());
    }

    private static String stacktraceToString(StackTraceElement[] stacktrace) {
        if (stacktrace == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (StackTraceElement ste : stacktrace) {
            sb.append(stacktraceElementToString(ste));
        }
        return sb.toString();
    }

    /**
     * Formats one frame as "Class.method (File:line)" plus a newline; a missing file name prints
     * as "null" through string concatenation.
     */
    private static String stacktraceElementToString(StackTraceElement ste) {
        StringBuilder sb = new StringBuilder();
        sb.append(ste.getClassName() + "." + ste.getMethodName());
        sb.append(" (" + ste.getFileName() + ":" + ste.getLineNumber() + ")");
        sb.append("\n");
        return sb.toString();
    }

    /* Parcelable */

    public static final Parcelable.Creator<DebugInfo> CREATOR = new Parcelable.Creator<DebugInfo>() {

        @Override
        public DebugInfo[] newArray(int size) {
            return new DebugInfo[size];
        }

        @Override
        public DebugInfo createFromParcel(Parcel source) {
            return new DebugInfo(source);
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match readFromParcel exactly.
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
