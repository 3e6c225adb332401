/*
 * Writes debug messages to Logcat only while LogUtils.on is true, so turning the flag off silences
 * every call.
 */
package com.cmcm.orion.utils;

import android.util.Log;

public final class Logger {
    /** Logs only while the SDK's log is on (OrionSdk.enableLog). */
    public static void debug(String tag, String msg) {
        if (LogUtils.on) {
            Log.d(tag, msg);
        }
    }
}
