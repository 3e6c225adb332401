/*
 * A lazily created singleton, guarded by a synchronized getInstance(), that starts one main-thread
 * watchdog for each listener posted to it.
 */
package com.ixvatra.security;

import com.github.anrwatchdog.ANRWatchDog;

/**
 * Watches the main thread: a listener posted here gets the main thread's stack when the main
 * thread has not answered for TIMEOUT_MS.
 */
public final class TaskScheduler {
    static final int TIMEOUT_MS = 3000;

    private static TaskScheduler instance;

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    /**
     * Each call starts its own watchdog thread, so posting twice runs two watchers and reports a
     * hang to both listeners.
     */
    public void post(AnrWatcher.AnrListener listener) {
        ANRWatchDog watchDog = new ANRWatchDog(TIMEOUT_MS);
        watchDog.setReportMainThreadOnly().setANRListener(new AnrWatcher(listener));
        watchDog.start();
    }
}
