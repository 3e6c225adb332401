/*
 * Answers connectivity questions. Three methods delegate to AppInfo and DeviceUtil, while
 * getNetworkType asks ConnectivityManager for the active network itself.
 */
package com.cmcm.orion.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivik.kbatterydoctor.util.AppInfo;
import com.drarivik.kbatterydoctor.util.DeviceUtil;

public final class NetworkUtils {
    public static boolean isNetworkAvailable(Context context) {
        return AppInfo.isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return DeviceUtil.isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        return DeviceUtil.isWifiConnected(context);
    }

    /** The active network's ConnectivityManager type, or -1 with none. */
    public static int getNetworkType(Context context) {
        // Each missing step (no context, no manager, no active network) yields -1; otherwise the
        // result is a ConnectivityManager type constant such as TYPE_WIFI.
        if (context == null) {
            return -1;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
