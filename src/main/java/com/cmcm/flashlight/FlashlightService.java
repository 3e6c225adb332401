/*
 * Keeps a reference count across callers and holds the app in the foreground while it is positive.
 * The static addRef and releaseRef send an "add_ref" or "release_ref" command through
 * startService, and onStartCommand adjusts refCount and then starts or stops foreground mode to
 * match. Foreground mode starts, with an empty Notification, only below KitKat. Every step
 * swallows its exceptions, and the service is sticky and cannot be bound.
 */
package com.cmcm.flashlight;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.cmcm.flashlight.preload.AdPreloadReceiver;

public class FlashlightService extends Service {
    private int refCount = 0;

    /**
     * Each call should be paired with releaseRef; a failed start is silently dropped, which leaves
     * the count short by one.
     */
    public static void addRef() {
        try {
            Context context = MoSecurityApplication.getInstance();
            Intent baseService = new Intent(context, FlashlightService.class);
            baseService.putExtra("key_command", "add_ref");
            context.startService(baseService);
        } catch (Exception e) {
        }
    }

    public static void releaseRef() {
        try {
            Context context = MoSecurityApplication.getInstance();
            Intent baseService = new Intent(context, FlashlightService.class);
            baseService.putExtra("key_command", "release_ref");
            context.startService(baseService);
        } catch (Exception e) {
        }
    }

    /**
     * 作为sticky service
     */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // A sticky restart delivers a null Intent; the new instance's refCount starts again at 0.
        if (i == null) {
            // restart
            return START_STICKY;
        }
        try {
            String command = i.getStringExtra("key_command");
            if (!TextUtils.isEmpty(command)) {
                if (command.equals("add_ref")) {
                    this.refCount++;
                } else if (command.equals("release_ref")) {
                    // The count is not clamped: one extra release makes it -1, and the next
                    // add_ref brings it only to 0, which stays out of the foreground.
                    this.refCount--;
                }
            }
            if (this.refCount > 0) {
                if (!foregroundStarted) {
                    // On KitKat and later foregroundStarted stays false, so the stopForeground
                    // branch never runs there.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        startForeground(1000, new Notification());
                        foregroundStarted = true;
                    }
                }
            } else {
                if (foregroundStarted) {
                    stopForeground(true);
                    foregroundStarted = false;
                }
            }
        } catch (Exception e) {
        }
        return START_STICKY;
    }

    /**
     * Tracks whether startForeground was called, so stopForeground runs only once per start.
     */
    private boolean foregroundStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            AdPreloadReceiver.register(this);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null refuses binding; clients talk to the service only through start commands.
        return null;
    }

}
