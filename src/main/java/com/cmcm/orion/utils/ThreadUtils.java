/*
 * Moves work between threads: a shared main-looper Handler carries tasks to the UI thread, and
 * execute hands them to BackgroundThread.
 */
package com.cmcm.orion.utils;

import android.os.Handler;
import android.os.Looper;

import com.cmcm.util.BackgroundThread;

public final class ThreadUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Runs at once on the UI thread, or posts there from another thread. */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is already on the UI thread. Running inline
        // there means the task completes before the call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Always posts, so it runs after the current UI work. */
    public static void postOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs off the UI thread. */
    public static void execute(Runnable runnable) {
        BackgroundThread.post(runnable);
    }
}
