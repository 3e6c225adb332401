/*
 * Handles two intent actions on the IntentService worker thread. The report action pings an
 * optional URL on a separate thread and arms a one-minute alarm. That alarm later delivers the
 * crashinfo action back to this service, which hands the upload to CrashUploader, with forceReport
 * carried through.
 */
package com.ixvatra.security;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.crash.CrashUploader;

import java.net.HttpURLConnection;
import java.net.URL;

public class CrashReportService extends IntentService {
    public CrashReportService() {
        super("CrashReportService");
        Log.d("crash", "init");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Log.d("crash", "onHandleIntent");

        if (intent == null) {
            return;
        }
        // Read before branching so the report branch can forward it to the alarm intent and the
        // crashinfo branch can pass it to the uploader.
        boolean force = intent.getBooleanExtra("forceReport", false);
        if (("com.cleanmaster.crash.report").equals(intent.getAction())) {
            final String url = intent.getStringExtra("extra_url");
            if (!TextUtils.isEmpty(url)) {
                // The ping runs on its own thread so the alarm is scheduled without waiting up to
                // 30 seconds each for the connect and read timeouts.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        Log.d("crash", "report " + url);

                        HttpURLConnection connection = null;
                        try {
                            URL realUrl = new URL(url);
                            connection = (HttpURLConnection) realUrl.openConnection();
                            connection.setConnectTimeout(30*1000);
                            connection.setReadTimeout(30*1000);
                            if (connection != null) {
                                // Reading the response code sends the request; the body is never
                                // read.
                                connection.getResponseCode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (null != connection) {
                                connection.disconnect();
                            }
                        }
                    }
                }).start();
            }

            // schedule the crash info upload one minute later
            Intent serviceIntent = new Intent("com.cleanmaster.crash.report_crashinfo");
            serviceIntent.setClass(this, CrashReportService.class);
            serviceIntent.putExtra("forceReport", force);
            // Request code 0 and flags 0 reuse a matching existing PendingIntent, and
            // AlarmManager.set replaces its earlier alarm, so repeated reports within a minute
            // push the single upload later.
            PendingIntent pi = PendingIntent.getService(this, 0, serviceIntent, 0);
            AlarmManager alarm = (AlarmManager) MoSecurityApplication.getInstance().getSystemService(Context.ALARM_SERVICE);
            long triggerTime = System.currentTimeMillis() + 60 * 1000;
            alarm.set(AlarmManager.RTC, triggerTime, pi);

        } else if (("com.cleanmaster.crash.report_crashinfo").equals(intent.getAction())) {
            CrashUploader.getInstance().upload(force);
        }
    }

    /**
     * Sets no forceReport extra, so the alarm intent forwards false.
     */
    public static void startReport(final String url) {
        Context ctx = MoSecurityApplication.getInstance();
        Intent intent = new Intent();
        intent.setClass(ctx, CrashReportService.class);
        intent.setAction("com.cleanmaster.crash.report");
        intent.putExtra("extra_url", url);
        ctx.startService(intent);
    }
}
