/*
 * Flashlight backend that drives the camera torch through a TorchController created on first use.
 * Availability depends only on the camera-flash system feature. toggle always asks to light the
 * torch and reports the result through the callback, and release turns the torch off. Every torch
 * call goes through setTorch, which turns any exception into false.
 */
package com.cmcm.led;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cmcm.util.Camera2Torch;
import com.cmcm.util.LegacyCameraTorch;
import com.cmcm.util.TorchController;

/**
 * Generic backend over the camera torch: camera2 from API 23, the old Camera API below it.
 */
public final class ParamFlashlight extends FlashlightController {

    private final Context context;

    private TorchController torch;

    public ParamFlashlight(Context context) {
        this.context = context;
    }

    @Override
    public final boolean isAvailable() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Lights the torch, then reports onComplete, or onCancel when it could not be lit.
     */
    @Override
    public final boolean toggle(ToggleCallback callback) {
        boolean lit = setTorch(true);
        if (callback != null) {
            if (lit) {
                callback.onComplete();
            } else {
                callback.onCancel();
            }
        }
        return lit;
    }

    @Override
    public final boolean isEnabled() {
        return isAvailable();
    }

    @Override
    public final boolean setTorch(boolean flash) {
        try {
            if (torch == null) {
                // The choice is made once: from API 23 (M) a Camera2Torch over the context, and
                // below it a LegacyCameraTorch. Later calls reuse the same object.
                torch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Camera2Torch(context) : new LegacyCameraTorch();
            }
            if (flash) {
                torch.turnOn();
            } else {
                torch.turnOff();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean release() {
        return setTorch(false);
    }
}
