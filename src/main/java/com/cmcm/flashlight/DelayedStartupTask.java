/*
 * Deferred startup work. It records the first install time once, then creates the
 * BatteryHistoryReader with the application context and asks it for level durations.
 */
package com.cmcm.flashlight;

import android.content.SharedPreferences;

import com.drarivik.battery.BatteryHistoryReader;
import com.drarivik.kbatterydoctor.util.AppPreferences;

/**
 * Posted from MoSecurityApplication.onCreate with a 2-second delay, so it runs on the main thread.
 */
final class DelayedStartupTask implements Runnable {
    final MoSecurityApplication application;

    DelayedStartupTask(MoSecurityApplication application) {
        this.application = application;
    }

    @Override
    public final void run() {
        // The preferences come through the application singleton, not through the stored
        // application field.
        AppPreferences pref = AppPreferences
                .getInstance(MoSecurityApplication.getInstance());
        // Stamps the install time only when none is stored, or the stored value is 0. commit
        // writes synchronously.
        if (0 == pref.defaultPrefs.getLong("first_install_time", 0)) {
            SharedPreferences.Editor editor = pref.defaultPrefs.edit();
            editor.putLong("first_install_time",
                    System.currentTimeMillis());
            editor.commit();
        }

        // Called only for its side effect; the returned instance is discarded.
        BatteryHistoryReader
                .getInstance(application.getApplicationContext());

        // The result is discarded as well.
        BatteryHistoryReader.getLevelDurations();
    }
}
