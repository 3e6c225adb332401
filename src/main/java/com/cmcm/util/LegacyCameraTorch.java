/*
 * Drives the torch through the old android.hardware.Camera API. Each turnOn closes any open
 * camera, opens the first back-facing one (or index 0), sets flash mode to torch and starts the
 * preview. turnOff sets the flash mode to off, stops the preview and releases the camera. Errors
 * are printed and never rethrown.
 */
package com.cmcm.util;

import android.hardware.Camera;

public final class LegacyCameraTorch implements TorchController {
    /**
     * Non-null only between a successful turnOn and the next turnOff.
     */
    private Camera camera;

    @Override
    public final void turnOff() {
        try {
            if (camera != null) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(p);
                // Releasing the camera and clearing the field lets the next turnOn open it again
                // and lets other apps use it.
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void turnOn() {
        try {
            // Closing first means a repeated turnOn never tries to open a camera this object
            // already holds.
            turnOff();
            if (camera == null) {
                try {
                    int cameraId;
                    int cameraCount = Camera.getNumberOfCameras();
                    int camIndex = 0;
                    // If no camera faces back, camIndex stays 0 and the first camera is used.
                    for (cameraId = 0; cameraId < cameraCount; cameraId++) {
                        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                        Camera.getCameraInfo(cameraId, cameraInfo);
                        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            camIndex = cameraId;
                            break;
                        }
                    }

                    camera = Camera.open(camIndex);
                } catch (RuntimeException e) {
                    // When open fails, camera stays null, and the torch setup below is skipped.
                    System.out.println("Runtime error while opening camera!");
                }
            }

            if (camera != null) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
                camera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
