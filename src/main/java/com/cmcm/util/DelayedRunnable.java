/*
 * Re-posts its task to the thread that constructed it, which therefore needs a Looper for new
 * Handler() to succeed.
 */
package com.cmcm.util;

import android.os.Handler;

final class DelayedRunnable implements Runnable {
    private Runnable task;
    private Handler handler;

    public DelayedRunnable(Runnable runnable) {
        handler = new Handler();
        task = runnable;
    }

    @Override
    public final void run() {
        handler.post(task);
    }

}
