/*
 * Static helper that closes any Closeable without the caller having to check for null or handle
 * exceptions.
 */
package com.cmcm.dmc.core;

import java.io.Closeable;

public final class DeviceUtils {
    /**
     * Closes c, ignoring null and any error while closing.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception e) {
            // ignore
        }
    }
}
