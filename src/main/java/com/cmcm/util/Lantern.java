/*
 * Drives a torch and screen settings for one activity through chainable setters. Torch state lives
 * in torchOn, blinking is a self-reposting task on a Handler bound to the constructing thread, and
 * brightness calls go to ScreenBrightnessController. As a lifecycle observer it turns the torch
 * off, stops blinking and drops the activity on ON_DESTROY.
 */
package com.cmcm.util;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class Lantern implements LifecycleObserver {
    public TorchController torchController;
    private final CameraPermissionChecker checker;
    public boolean torchOn = false;
    private final ScreenController screenController;
    public WeakReference<Activity> activityRef;
    private long blinkIntervalMs = 1000;
    /**
     * Each run flips the torch and reschedules itself, so with the 1000 ms interval the light is
     * on for one second, then off for one second.
     */
    private final Runnable blinkTask = new Runnable() {
        @Override
        public final void run() {
            setTorch(!torchOn);
            handler.postDelayed(blinkTask, blinkIntervalMs);
        }
    };
    private final Handler handler;

    public Lantern(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        checker = new CameraPermissionChecker();
        handler = new Handler();
        screenController = new ScreenBrightnessController(activity);
    }

    public final Lantern keepScreenOn(boolean keepOn) {
        if (keepOn) {
            screenController.keepScreenOn();
        } else {
            screenController.clearKeepScreenOn();
        }
        return this;
    }

    public final Lantern setAutoBrightness(boolean auto) {
        if (auto) {
            screenController.setAutoBrightness();
        } else {
            screenController.dim();
        }
        return this;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void cleanup() {
        setTorch(false);
        handler.removeCallbacks(blinkTask);
        screenController.release();
        // From here on activityRef is null, so setTorch skips the permission check and calls
        // turnOff for any request.
        activityRef = null;
    }

    public final Lantern setTorch(boolean on) {
        // With an activity, switching on needs the torch off and camera permission; switching off
        // needs it on and permission, otherwise the call is ignored.
        if (activityRef != null) {
            if (on) {
                if (!torchOn && CameraPermissionChecker.hasCameraPermission(activityRef.get().getApplicationContext())) {
                    torchController.turnOn();
                    torchOn = true;
                }
                return this;
            }
            if (!torchOn || !CameraPermissionChecker.hasCameraPermission(activityRef.get().getApplicationContext())) {
                return this;
            }
        }
        // Reached when turning off is allowed or when there is no activity; in the latter case
        // both on and off requests turn the torch off.
        torchController.turnOff();
        torchOn = false;
        return this;
    }

    public final Lantern setFullBrightness(boolean full) {
        if (full) {
            screenController.setFullBrightness();
        } else {
            screenController.setDimBrightness();
        }
        return this;
    }

    public final Lantern setBlinking(boolean blink) {
        if (blink) {
            // A chain already under way is dropped first, so only one toggles the torch.
            handler.removeCallbacks(blinkTask);
            handler.postDelayed(blinkTask, blinkIntervalMs);
        } else {
            handler.removeCallbacks(blinkTask);
        }
        return this;
    }

}
