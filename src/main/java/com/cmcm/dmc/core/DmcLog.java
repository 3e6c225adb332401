/*
 * Debug-only logging. Each of the three methods returns without output when the text is empty or
 * DmcEnvironment.debugEnabled is false. Each also swallows any exception, such as one from a
 * format string whose placeholders do not match params. logFormat and logTagged write at info
 * level under the fixed tag DMC, while logMessage uses the caller's tag.
 */
package com.cmcm.dmc.core;

import android.text.TextUtils;
import android.util.Log;

/**
 * 仅在调试开关打开时输出日志。
 */
public final class DmcLog {
    private static final String TAG = "DMC";

    public static void logFormat(final String format, final Object... params) {
        if (TextUtils.isEmpty(format)) {
            return;
        }
        if (!DmcEnvironment.debugEnabled) {
            return;
        }
        try {
            Log.i(TAG, String.format(format, params));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void logTagged(final String tag, final String format, Object... params) {
        if (TextUtils.isEmpty(format)) {
            return;
        }
        if (!DmcEnvironment.debugEnabled) {
            return;
        }
        try {
            // The tag goes into the message text: tag net with format "%d ok" and param 3 logs as
            // "[net] 3 ok".
            Log.i(TAG, String.format("[%s] %s", tag, String.format(format, params)));
        } catch (Exception e) {
            // ignore
        }
    }

    public static void logMessage(final String tag, final String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (!DmcEnvironment.debugEnabled) {
            return;
        }
        try {
            Log.i(tag, message);
        } catch (Exception e) {
        }
    }
}
