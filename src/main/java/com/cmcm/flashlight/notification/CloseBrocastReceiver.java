/*
 * Handles taps on the ongoing flashlight notification: when its broadcast arrives and the light is
 * not off, it opens the main screen and reports notification event type 2.
 */
package com.cmcm.flashlight.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cmcm.flashlight.MainActivity;
import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.util.FlashlightController;

/**
 * 点击广播,关闭手电筒
 */
public class CloseBrocastReceiver extends BroadcastReceiver {
    private FlashlightController.FromType sourceType = FlashlightController.FromType.FROM_TYPE_NOTICE;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // The action string must match, letter for letter, the one NotificationHelper sets on the
        // notification's broadcast intent.
        if ("com.cmcm.flashlight.toCloseFlash.Actoin".equals(action)) {
            FlashlightController lightController = FlashlightController.getInstance(MoSecurityApplication.getInstance());
            FlashlightController.LightState lightState = lightController.getLightState();

            // When the light is already off the tap does nothing at all.
            if(lightState!= FlashlightController.LightState.LIGHT_STATE_OFF){
                MainActivity.launch();
                NotificationHelper.reportEvent(2);
            }
        }

    }
}
