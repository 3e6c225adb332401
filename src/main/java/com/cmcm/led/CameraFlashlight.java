/*
 * Drives the flash through the legacy android.hardware.Camera API by opening the camera, setting
 * its flash parameter and running a preview. toggle opens the camera and turns the flash on, or
 * hands off to applyFlash, which turns it off and releases the camera; setTorch works only while a
 * camera from toggle is held. A handler on the application's main Looper runs steps 100 ms later:
 * message 0 writes flash mode off, and message 1 restores the saved mode and releases the camera.
 * flashOn and camera are the shared state that these paths check and clear.
 */
package com.cmcm.led;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.util.DeviceUtil;

public final class CameraFlashlight extends FlashlightController implements Camera.AutoFocusCallback {
    private boolean flashOn = false;
    private Context context = null;
    Camera camera;
    /**
     * Starts as "off"; toggle stores the mode read back after setting "on", and message 1 writes
     * it back before release.
     */
    private String flashMode = "off";
    // 0: switch the flash mode off; 1: restore the saved flash mode and release the camera
    private Handler handler = new Handler(MoSecurityApplication.getInstance().getMainHandler().getLooper()) {

        public final void handleMessage(Message msg) {
            switch(msg.what){
            // Runs 100 ms after the GT-S5830i switch-off path; the null check covers a camera that
            // another path has already released.
            case 1:
                if (camera == null)
                    return;
                camera.autoFocus(CameraFlashlight.this);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
                camera.setErrorCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                flashOn = false;
                break;
            case 0:
                if (camera == null)
                    return;
                Camera.Parameters offParameters = camera.getParameters();
                offParameters.setFlashMode("off");
                camera.setParameters(offParameters);
                break;
            }
        }
    };

    public CameraFlashlight(Context c) {
        this.context = c;
    }

    public final void onAutoFocus(boolean b, Camera c) {
    }

    /**
     * Turns the flash off and gives up the camera, and does nothing when no camera is open. On a
     * GT-S5830i the flash is set on again around a preview restart, and release waits 100 ms for
     * message 1; other devices switch off and release here at once.
     */
    private void applyFlash() {
        if (camera == null) {
            return;
        }
        if(DeviceUtil.isGtS5830i()){
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode("on");
                camera.setParameters(parameters);
                camera.cancelAutoFocus();
                camera.stopPreview();
                camera.startPreview();
                parameters.setFlashMode("on");
                camera.setParameters(parameters);

                handler.sendEmptyMessageDelayed(1, 100L);
            }
        } else {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode("off");
            camera.setParameters(parameters);
            camera.cancelAutoFocus();
            camera.setErrorCallback(null);
            camera.stopPreview();
            camera.release();
            flashOn = false;
            camera = null;
        }
    }

    public final boolean toggle(ToggleCallback callback) {
        if(!flashOn) {
            try {
                if (callback != null) {
                    callback.onComplete();
                }
                if(!DeviceUtil.isGtP1000() && !DeviceUtil.isZteU985()){
                    // Camera.open() with no id returns null when there is no back-facing camera,
                    // so the null check skips the rest and flashOn stays false.
                    camera = Camera.open();
                    if(camera!=null) {
                        camera.setErrorCallback(new Camera.ErrorCallback() {
                            @Override
                            public void onError(int i, Camera camera) {
                                // The error is passed on only if it comes from the camera this
                                // object still holds, so errors from a camera already released are
                                // dropped.
                                if(errorListener != null && camera != null && camera.equals(CameraFlashlight.this.camera))
                                    errorListener.onError();
                            }
                        });
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode("on");
                        // The preview is started and stopped, the parameters are applied, and the
                        // preview is started again, so the new flash mode is in place before the
                        // preview that stays running.
                        camera.cancelAutoFocus();
                        camera.startPreview();
                        camera.stopPreview();
                        flashMode = parameters.getFlashMode();
                        camera.setParameters(parameters);
                        camera.startPreview();
                        camera.autoFocus(this);
                        // Message 0 sets the flash mode to off 100 ms after this switch-on.
                        handler.sendEmptyMessageDelayed(0, 100L);
                        flashOn = true;
                    }
                }else{
                    // GT-P1000 and ZTE U985 take the same steps, but without cancelAutoFocus, the
                    // saved flashMode or message 0.
                    camera = Camera.open();
                    if(camera!=null) {
                        camera.setErrorCallback(new Camera.ErrorCallback() {
                            @Override
                            public void onError(int i, Camera camera) {
                                if(errorListener != null && camera != null && camera.equals(CameraFlashlight.this.camera))
                                    errorListener.onError();
                            }
                        });
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setFlashMode("on");
                        camera.startPreview();
                        camera.stopPreview();
                        camera.setParameters(parameters);
                        camera.startPreview();
                        camera.autoFocus(this);
                        flashOn = true;
                    }
                }
            } catch (Exception e) {
                // A camera opened before the failure is let go, so the next open can take it.
                if (camera != null) {
                    camera.release();
                    camera = null;
                }
                if(callback != null){
                    callback.onComplete();
                }
            }
        } else {
            try {
                if(callback != null){
                    callback.onComplete();
                }
                // With the flash on, toggle turns it off; any exception from applyFlash is
                // swallowed, and toggle still returns true.
                applyFlash();
            } catch(Exception e) {
            }
        }
        return true;
    }

    public final boolean isEnabled() {
        return isAvailable();
    }

    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final boolean setTorch(boolean open) {
        // A camera is held only after toggle has switched the flash on, so the torch can be set
        // only between that call and release.
        if (this.camera == null) {
            return false;
        }
        try {
            if (open) {
                Camera.Parameters parameters = this.camera.getParameters();
                parameters.setFlashMode("torch");
                this.camera.setParameters(parameters);
            } else {
                Camera.Parameters parameters = this.camera.getParameters();
                parameters.setFlashMode("off");
                this.camera.setParameters(parameters);
            }


            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean release() {
        try {
            // applyFlash returns early when there is no camera, so release on an idle flashlight
            // returns true.
            this.applyFlash();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

}
