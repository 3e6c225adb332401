/*
 * Gates android.util.Log calls behind a boolean. The overloads without a flag read the static
 * enabled field, which starts false and has no setter here, so they stay silent. The overloads
 * that take a flag use the caller's flag instead and ignore enabled.
 */
package com.drarivik.kbatterydoctor.util;

import android.util.Log;

/**
 * Debug logging: quiet unless debugging is on, then android.util.Log. The calls that take a flag
 * log when that flag is set.
 */
public final class DebugLog
{
    private static final String TAG = "DebugLog";
    private static boolean enabled = false;

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the same value as isEnabled(), because both read the one field.
     */
    public static boolean isDebug() {
        return enabled;
    }

    public static void log(final String tag, final String msg) {
        debug(enabled, tag, msg);
    }

    public static void log(final boolean on, final String tag, final String msg) {
        debug(on, tag, msg);
    }

    public static void debug(final String tag, final String msg) {
        debug(enabled, tag, msg);
    }

    public static void debug(final boolean on, final String tag, final String msg) {
        if (on) {
            Log.d(tag, msg);
        }
    }

    public static void info(final boolean on, final String tag, final String msg) {
        if (on) {
            Log.i(tag, msg);
        }
    }

    public static void error(final boolean on, final String tag, final String msg) {
        if (on) {
            Log.e(tag, msg);
        }
    }

    /**
     * Logs under the fixed TAG, so callers without a tag of their own still pass through the
     * enabled gate.
     */
    public static void print(final String msg) {
        debug(enabled, TAG, msg);
    }
}
