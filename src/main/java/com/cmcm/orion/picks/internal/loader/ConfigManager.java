/*
 * Builds the ad server's URLs and provides the SDK's one HTTP GET helper, used by the banner
 * controller and the trackers. loadConfig fetches a config and stores it with its save time
 * through AdCacheManager, so isExpired can tell when to fetch again. get blocks on the network, so
 * the shown callers run it through BackgroundExecutor.
 */
package com.cmcm.orion.picks.internal.loader;

import android.content.Context;
import android.net.Uri;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads the SDK's config from the ad server and keeps it with the time it was saved.
 */
public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    /** Asks the ad server for mid's config; a config that arrives is saved with its time. */
    public void loadConfig(String mid) {
        // A failed request leaves the earlier config and its save time untouched.
        String config = get(serverUrl("config?mid=" + Uri.encode(mid)));
        if (config != null) {
            OrionSdk.getContext().getSharedPreferences("orion_cache", Context.MODE_PRIVATE).edit().putString("config", config).apply();
            AdCacheManager.saveTime("config_last_save_time");
        }
    }

    /** The ad server's URL for path: Const.BASE_URL, or the setting flashlight.server. */
    public static String serverUrl(String path) {
        String base = System.getProperty("flashlight.server");
        // A property value gets a slash added, so a value V with the path config gives V/config;
        // Const.BASE_URL is used as given.
        return (base == null ? Const.BASE_URL : base + "/") + path;
    }

    /** The body of a GET that answers 200, or null. */
    public static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each time out after 10 seconds, and the resulting exception
            // becomes a null result.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream, then decodes the body as
            // UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnects on every path, including the non-200 return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
