/*
 * Adapts the watchdog library's listener to the app's own AnrListener, turning the ANRError into
 * its printed stack-trace string.
 */
package com.ixvatra.security;

import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

/**
 * Hands the watchdog's report on to an AnrListener as the main thread's stack.
 */
public final class AnrWatcher implements ANRWatchDog.ANRListener {

    public interface AnrListener {
        void onAnr(String trace);
    }

    private final AnrListener listener;

    /**
     * The constructor is package-private, so only code in this package, such as TaskScheduler,
     * creates one.
     */
    AnrWatcher(AnrListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAppNotResponding(ANRError error) {
        listener.onAnr(Log.getStackTraceString(error));
    }
}
