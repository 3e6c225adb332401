/*
 * Triggers ad preloading on two signals: connectivity changes, limited to once per 30 minutes, and
 * an alarm every 3 hours. register installs one receiver for the process and arms the first alarm;
 * each alarm broadcast preloads and arms the next, forming a chain. preloadBoxAd only writes a log
 * line.
 */
package com.cmcm.flashlight.preload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.drarivik.kbatterydoctor.util.AppInfo;

public final class AdPreloadReceiver extends BroadcastReceiver {
    private static final String TAG = "AdPreLoadReceiver";
    private static final String ACTION_PRELOAD = "com.cmcm.utils.NetworkUtil.PRELOAD";

    private static AdPreloadReceiver instance;
    /**
     * Starts at 0, so the first connectivity broadcast after process start always passes the
     * 30-minute check.
     */
    private static long lastLoadTime = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.e(TAG, "action:   "+action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean available = AppInfo.isNetworkAvailable(context);
            // 1800000 ms is 30 minutes; e.g. a change 20 minutes after the last stamp gives
            // canLoad false.
            boolean canLoad = (System.currentTimeMillis() - lastLoadTime) > 1800000L;

            if (canLoad) {
                // The stamp is taken whenever the window is open, even with the network down, so
                // an offline change still starts a new 30-minute wait.
                lastLoadTime = System.currentTimeMillis();
            }
            Log.e(TAG, "net change,net available:" + available+",canLoad:"+canLoad);
            if (available && canLoad) {
                preloadBoxAd();
                Log.e(TAG, "start preloadBrandSplashAd");
            }
        }else if (ACTION_PRELOAD.equals(action)) {
            Log.e(TAG, "receiver action preload");
            preloadBoxAd();
            scheduleNextAlarm(context);
        }
    }

    private static void preloadBoxAd() {
        Log.e(TAG,"start preloadBoxAd");
    }

    public static void register(Context context) {
        if (instance == null) {
            instance = new AdPreloadReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(ACTION_PRELOAD);
            context.registerReceiver(instance, filter);
            scheduleNextAlarm(context);
            Log.e(TAG,"start receiver ...........");
        }
    }

    private static void scheduleNextAlarm(Context context) {
        if (context == null) {
            return;
        }
        Intent preloadIntent = new Intent(ACTION_PRELOAD);
        // FLAG_ONE_SHOT lets the PendingIntent fire once; a fresh one is built for every alarm.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, preloadIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        Log.e(TAG,"startNextTimer");
        // RTC does not wake a sleeping device; 3 * 60 * 60 * 1000 is 10,800,000 ms, three hours
        // from now.
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 3 * 60 * 60 * 1000, pi);
    }
}
