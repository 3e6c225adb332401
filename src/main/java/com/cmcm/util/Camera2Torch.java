/*
 * Turns the torch on and off through the camera2 CameraManager, using the first camera id the
 * system lists. Both the constructor and the switch methods catch every exception and only print
 * it, so a failure never reaches the caller.
 */
package com.cmcm.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraManager;

public final class Camera2Torch implements TorchController {
    private final CameraManager cameraManager;

    private String cameraId;

    @TargetApi(23)
    public Camera2Torch(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameraManager != null) {
                // If the id list is empty, indexing it throws, the exception is caught, and
                // cameraId stays null for the later setTorchMode calls.
                cameraId = cameraManager.getCameraIdList()[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    @TargetApi(23)
    public final void turnOff() {
        try {
            if (cameraManager != null) {
                // setTorchMode switches only the flash unit and needs no open camera session.
                cameraManager.setTorchMode(cameraId, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    @TargetApi(23)
    public final void turnOn() {
        try {
            if (cameraManager != null) {
                cameraManager.setTorchMode(cameraId, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
