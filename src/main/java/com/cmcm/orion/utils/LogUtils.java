/*
 * Holds the global flag that Logger checks before writing debug output.
 */
package com.cmcm.orion.utils;

public final class LogUtils {
    /** Set by OrionSdk.enableLog. */
    public static boolean on = false;
}
