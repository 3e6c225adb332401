/*
 * Hands a task to BackgroundThread.post, so it runs off the UI thread.
 */
package com.cmcm.orion.utils;

import com.cmcm.util.BackgroundThread;

public final class BackgroundExecutor {
    public static void execute(Runnable runnable) {
        BackgroundThread.post(runnable);
    }
}
