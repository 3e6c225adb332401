package com.drarivik.kbatterydoctor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Singleton over the default preferences and the "download_apps" file.
 */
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
        this.downloadPrefs = context.getApplicationContext().getSharedPreferences("download_apps", 0);
    }
    
    /**
     * Built from the application context, and the first call fixes the instance.
     */
    public static synchronized AppPreferences getInstance(final Context context) {
        if (AppPreferences.instance == null) {
            AppPreferences.instance = new AppPreferences(context.getApplicationContext());
        }
        return AppPreferences.instance;
    }
    
    /**
     * An empty value is not stored and returns false. True only when the commit succeeds.
     */
    public final boolean saveChannelBackup(final String s) {
        final boolean empty = TextUtils.isEmpty(s);
        boolean commit = false;
        if (!empty) {
            final SharedPreferences.Editor edit = this.defaultPrefs.edit();
            edit.putString("CHANNEL_SD_BACK_UP", s);
            commit = edit.commit();
        }
        return commit;
    }
    
    /**
     * A missing key reads as 0.
     */
    public final long getLong(final String s) {
        return this.defaultPrefs.getLong(s, 0L);
    }
    
    /**
     * commit is synchronous and blocks the caller.
     */
    public final void putLong(final String s, final long l) {
        this.defaultPrefs.edit().putLong(s, l).commit();
    }
    
    public final boolean getBoolean(final String s, final boolean b) {
        return this.defaultPrefs.getBoolean(s, b);
    }
    
    public final void putBoolean(final String s, final boolean b) {
        this.defaultPrefs.edit().putBoolean(s, b).commit();
    }
}
