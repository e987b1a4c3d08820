/*
 * Forwards logs and crashes reported from native code to the Garbero client. Each method first
 * builds a DebugInfo, then returns without reporting when no client exists, for example before
 * init or while Garbero is disabled. Logs are queued under "DEBUG" with the given level, and
 * crashes as "PROBLEM" issues.
 */
package com.garbero.android;

import com.garbero.android.common.DebugInfo;
import com.garbero.android.logic.Client;
import com.garbero.android.util.Common;

/**
 * Entry points for logs and crashes reported from native code.
 */
public class NativeLog {

    public static void nativeLog(String level, String fileName, int line, String method, String tag, String message, String stackTrace) {
        DebugInfo debugInfo = new DebugInfo(fileName, line, method, stackTrace);

        Client client = Garbero.getClient();
        if (client == null) {
            return;
        }

        client.putLog(Common.getCurrentTimestamp(), "DEBUG", level, message, tag, debugInfo);
    }

    public static void nativeCrash(String tag, String message, String stackTrace) {
        DebugInfo debugInfo = DebugInfo.fromStacktrace(stackTrace);

        Client client = Garbero.getClient();
        if (client == null) {
            return;
        }

        client.putIssue(Common.getCurrentTimestamp(), "PROBLEM", message, debugInfo);
    }
}
