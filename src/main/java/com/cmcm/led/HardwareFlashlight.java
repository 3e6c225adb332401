/*
 * Switches the flash through the system "hardware" service, which is looked up by reflection on
 * android.os.ServiceManager and wrapped in IHardwareService. isAvailable both finds the service
 * and switches the flash off, and the other methods use the service it stored.
 */
package com.cmcm.led;

import android.os.IBinder;
import android.os.IHardwareService;
import android.os.RemoteException;

public final class HardwareFlashlight extends FlashlightController {

    boolean flashOn = false;

    IHardwareService hardwareService;

    @Override
	public final boolean isAvailable() {
        try {
            hardwareService = IHardwareService.Stub.asInterface((IBinder) (Class
                            .forName("android.os.ServiceManager")
                            .getMethod("getService", String.class).invoke(null,
                                    "hardware")));
            hardwareService.setFlashlightEnabled(false);
            hardwareService.setFlashlightEnabled(false);
            flashOn = false;
        } catch (Exception ex) {
            return false;
        } catch (NoClassDefFoundError ex) {
            return false;
        }
        return true;
    }

    private void turnOff() {
        try {
            hardwareService.setFlashlightEnabled(false);
            flashOn = false;
        } catch (RemoteException e) {
        }
    }

    public final boolean toggle(ToggleCallback callback) {
        if (flashOn) {
            turnOff();
            if(callback != null){
                callback.onComplete();
            }
        } else {
            try {
                // If switching on fails, flashOn stays false, but the callback still gets
                // onComplete; toggle returns false either way.
                hardwareService.setFlashlightEnabled(true);
                flashOn = true;
            } catch (RemoteException e) {
            }
            if(callback != null){
                callback.onComplete();
            }
        }
        return false;
    }

    public final boolean isEnabled() {
        // Delegates to isAvailable, so each call also switches the flash off.
        return isAvailable();
    }

    @Override
	public boolean setTorch(boolean open) {
        if (this.hardwareService == null) {
            return false;
        }
        try {
            hardwareService.setFlashlightEnabled(open);
            flashOn = open;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
	public final boolean release() {
        try {
            // With no service found, turnOff throws, and the exception is caught here so release
            // returns false.
            turnOff();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
}
