/*
 * Sends messages to the error log under one fixed tag, but only after setDebug(true); until then
 * every message is dropped.
 */
package app.util;

import android.util.Log;

public class DebugLog {
    private static boolean debugEnabled = false;

    public static void setDebug(boolean enable) {
        debugEnabled = enable;
    }

    public static void log(String msg) {
        if (debugEnabled) {
            Log.e("screenF", msg);
        }
    }
}
