/*
 * Keeps the mid and save timestamps in the private orion_cache preferences, which ConfigManager
 * also writes the config into. A key counts as expired once more than 24 hours have passed since
 * saveTime stored it, and always while on is true.
 */
package com.cmcm.orion.picks.internal.loader;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.orion.adsdk.OrionSdk;

/**
 * The SDK's saved state: the publisher id and the times its caches were saved.
 */
public final class AdCacheManager {
    /** Test environment (OrionSdk.setTestEnv): every cache counts as expired. */
    public static boolean on = false;

    static final long EXPIRY_MS = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs() {
        return OrionSdk.getContext().getSharedPreferences("orion_cache", Context.MODE_PRIVATE);
    }

    public static String getMid() {
        // Returns null rather than failing when the SDK has no context yet; the other methods need
        // one.
        return OrionSdk.getContext() == null ? null : prefs().getString("mid", null);
    }

    public static void saveMid(String mid) {
        prefs().edit().putString("mid", mid).apply();
    }

    /** True when nothing was saved under key in the last day. */
    public static boolean isExpired(String key) {
        // A key never saved reads as 0, so it is expired. A key saved 25 hours ago gives 90000000
        // ms, above EXPIRY_MS of 86400000.
        return on || System.currentTimeMillis() - prefs().getLong(key, 0) > EXPIRY_MS;
    }

    static void saveTime(String key) {
        prefs().edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
