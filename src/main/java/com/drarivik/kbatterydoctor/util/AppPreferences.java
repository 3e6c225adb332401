/*
 * One process-wide wrapper over the app's default SharedPreferences, built from the application
 * context on the first getInstance call. It gives long and boolean getters and setters, plus a
 * backup slot for the channel string that ChannelUtil reads under CHANNEL_SD_BACK_UP. A second
 * preferences file, "download_apps", is opened at construction.
 */
package com.drarivik.kbatterydoctor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public final class AppPreferences
{
    private static AppPreferences instance;
    public final SharedPreferences defaultPrefs;
    private final SharedPreferences downloadPrefs;
    public long timestamp;
    private static String cachedText;
    
    private AppPreferences(final Context context) {
        this.timestamp = 0L;
        this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.downloadPrefs = context.getApplicationContext().getSharedPreferences("download_apps", Context.MODE_PRIVATE);
    }
    
    public static synchronized AppPreferences getInstance(final Context context) {
        if (AppPreferences.instance == null) {
            // The application context is passed, so the singleton never keeps an Activity alive.
            AppPreferences.instance = new AppPreferences(context.getApplicationContext());
        }
        return AppPreferences.instance;
    }
    
    public final boolean saveChannelBackup(final String channel) {
        boolean commit = false;
        // A null or empty channel is not stored, and false is returned.
        if (!TextUtils.isEmpty(channel)) {
            final SharedPreferences.Editor edit = this.defaultPrefs.edit();
            edit.putString("CHANNEL_SD_BACK_UP", channel);
            commit = edit.commit();
        }
        return commit;
    }
    
    public final long getLong(final String key) {
        // A missing key reads as 0.
        return this.defaultPrefs.getLong(key, 0L);
    }
    
    public final void putLong(final String key, final long value) {
        // Each put commits synchronously on the caller's thread before returning.
        this.defaultPrefs.edit().putLong(key, value).commit();
    }
    
    public final boolean getBoolean(final String key, final boolean defaultValue) {
        return this.defaultPrefs.getBoolean(key, defaultValue);
    }
    
    public final void putBoolean(final String key, final boolean value) {
        this.defaultPrefs.edit().putBoolean(key, value).commit();
    }
}
