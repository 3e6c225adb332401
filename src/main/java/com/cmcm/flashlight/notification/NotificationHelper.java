/*
 * Shows the flashlight's ongoing notification and reports usage events for it. The eagerly built
 * singleton takes the application context and NotificationManager when the class loads, so the
 * application object must already exist. showNotification posts a notification whose tap
 * broadcasts the close action, then reports event type 1; reportEvent sends events through
 * BackgroundThread.
 */
package com.cmcm.flashlight.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.R;
import com.cmcm.util.BackgroundThread;
import com.drarivik.kbatterydoctor.report.EventReporter;

import java.util.HashMap;
import java.util.Map;

public final class NotificationHelper {

    private static NotificationHelper instance = new NotificationHelper();
    private Context context;
    public NotificationManager notificationManager;


    public static NotificationHelper getInstance() {
        return instance;
    }

    private NotificationHelper() {
        context = MoSecurityApplication.getInstance().getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public final void showNotification() {
        Notification notice = new Notification(R.drawable.ic_launcher, "Hello,there!", System.currentTimeMillis());
        // FLAG_NO_CLEAR together with FLAG_ONGOING_EVENT keeps the notification from being swiped
        // or cleared away.
        notice.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notice.tickerText = context.getString(R.string.noti_context);
        // 通知栏显示所用到的布局文件
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_light);
        notice.contentView = rv;

        Intent intent = new Intent();
        intent.setAction("com.cmcm.flashlight.toCloseFlash.Actoin");

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, and
        // notifying under id 100 replaces the earlier notification instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notice.contentIntent = pendingIntent;
        notificationManager.notify(100, notice);

        reportEvent(1);
    }

    public static void reportEvent(final int type) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                // Builds a one-entry map, e.g. type 2 becomes {"type":"2"}, sent under the event
                // name cmfl_nf.
                Map<String, String> infoc = new HashMap<>();
                infoc.put("type", type+"");
                EventReporter.report(MoSecurityApplication.getInstance(), "cmfl_nf", infoc);
            }
        });
    }
}
