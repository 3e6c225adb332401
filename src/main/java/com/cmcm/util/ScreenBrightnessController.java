/*
 * Applies screen settings for one weakly held activity: the keep-screen-on flag, the system
 * brightness mode and a window brightness override. Every method catches its exceptions, so a
 * failed write, missing permission or released activity never reaches the caller. Settings writes
 * first pass canWriteSettings, which on Android 6.0 and later asks Settings.System.canWrite and
 * below that assumes write access.
 */
package com.cmcm.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

final class ScreenBrightnessController implements ScreenController {
    private WeakReference<Activity> activityRef;

    public ScreenBrightnessController(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
    }

    private boolean canWriteSettings() {
        boolean result;
        // On M and later, any exception during the check, e.g. from a cleared reference, counts as
        // no permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = false;
            try {
                result = Settings.System.canWrite(activityRef.get().getApplicationContext());
            } catch (Exception e) {
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public final void release() {
        // After release, calls that use the reference throw inside their try blocks and change
        // nothing.
        activityRef = null;
    }

    @Override
    public final void clearKeepScreenOn() {
        // A released controller skips the call here; a cleared reference still throws and is
        // caught below.
        if (activityRef != null) {
            try {
                Activity activity = activityRef.get();
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void dim() {
        setDimBrightness();
    }

    @Override
    public final void setDimBrightness() {
        if (canWriteSettings()) {
            try {
                // The system setting is written first, so if that write throws, the window is left
                // unchanged.
                Settings.System.putInt(activityRef.get().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Activity activity = activityRef.get();
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                // Window brightness runs from 0 to 1, so 0.1f sets this window to a tenth of full
                // brightness.
                layoutParams.screenBrightness = 0.1f;
                activity.getWindow().setAttributes(layoutParams);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void keepScreenOn() {
        try {
            Activity activity = activityRef.get();
            // FLAG_KEEP_SCREEN_ON holds the display on only while this window is visible.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }
    }

    @Override
    public final void setAutoBrightness() {
        if (canWriteSettings()) {
            try {
                // Any window brightness override set earlier stays in place.
                Settings.System.putInt(activityRef.get().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void setFullBrightness() {
        if (!canWriteSettings()) {
            return;
        }
        try {
            Settings.System.putInt(activityRef.get().getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Activity activity = activityRef.get();
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // 1.0f is the top of the 0 to 1 window range, overriding the system level for this
            // window; as in setDimBrightness, the mode is switched to manual first.
            layoutParams.screenBrightness = 1.0f;
            activity.getWindow().setAttributes(layoutParams);
        } catch (Exception e) {
        }
    }

}
