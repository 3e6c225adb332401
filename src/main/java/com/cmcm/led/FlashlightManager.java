/*
 * Keeps one process-wide manager that picks a flash back end on first use and forwards calls to
 * it. The first available controller, tried in a fixed order, is cached in flashlight, and each
 * public method except release builds it if needed. A WakeLockHolder bound to the application
 * context is created with the manager, and release frees both of its locks after the controller.
 */
package com.cmcm.led;

import android.content.Context;
import android.os.Build;

import com.cmcm.util.DeviceUtil;

public final class FlashlightManager {
	
	private Context context;
	private final boolean enabled = false;
	private static FlashlightManager instance = null;
	
	public FlashlightController flashlight;
	public WakeLockHolder wakeLockHolder = null;
	
	private FlashlightManager(Context context) {
		flashlight = null;

		if(context == null)
			return;
		try {
	        // Only the application context is kept in the singleton. With a null context, both
	        // context and wakeLockHolder stay null, and setTorch returns false.
	        this.context = context.getApplicationContext();
	        wakeLockHolder = new WakeLockHolder(this.context);
	    } catch (Exception ex) {
	    }
	}
	
	/**
	 * Only the first call's context is used; later calls get the same instance and ignore c.
	 */
	public synchronized static FlashlightManager getInstance(Context c) {
        if (instance == null) {
            instance = new FlashlightManager(c);
        }
        return instance;
    }
	
	public FlashlightController getFlashlight() {
        if (flashlight == null)
            flashlight = createFlashlight(this.context);
        return flashlight;
    }

	private static FlashlightController createFlashlight(Context c) {
        FlashlightController flashlight = null;

        try {
            // Lower-casing lets a model such as "GT-S5830i" match the "gt-s5830" prefix. Any
            // exception here falls through to ParamFlashlight.
            String model = Build.MODEL.toLowerCase();
            if (model.startsWith("gt-s5830") || model.startsWith("gt-s5838") || DeviceUtil.isGtP1000() || DeviceUtil.isZteU985()){
                flashlight = new CameraFlashlight(c);
                if (flashlight.isAvailable())
                    return flashlight;
            }
        } catch (Exception ex) {
        }

        flashlight = new ParamFlashlight(c);
        if (flashlight.isAvailable())
            return flashlight;

        flashlight = new LedFileLight();
        if (flashlight.isAvailable())
            return flashlight;

        flashlight = new HardwareFlashlight();
        if (flashlight.isAvailable())
            return flashlight;

        flashlight = new SpotlightFileLight();
        if (flashlight.isAvailable())
            return flashlight;

        // Null when no back end is available, and the forwarding methods then return false.
        return null;
    }
	
	public boolean isAvailable() {
        getFlashlight();
        if(flashlight != null)
        	return flashlight.isAvailable();
        return false;
    }
	
	public void setErrorListener(FlashlightController.ErrorListener errorListener){
        getFlashlight();
        if(flashlight != null)
        	flashlight.errorListener = errorListener;
    }

	public boolean setTorch(boolean open) {
        getFlashlight();

        if (this.context == null)
            return false;

        if (flashlight == null)
            return false;

        return flashlight.setTorch(open);
    }
	
	public boolean release() {
		try {
			// release does not build the controller, so it returns false unless another method has
			// run first.
			if (flashlight == null)
				return false;
			flashlight.release();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		WakeLockHolder.releaseLock(wakeLockHolder.partialWakeLock);
		WakeLockHolder.releaseLock(wakeLockHolder.timeoutWakeLock);
		return true;
	}
	
	public boolean isEnabled() {
        getFlashlight();
        if(flashlight == null)
        	return false;
        return flashlight.isEnabled();
    }
}
