package com.cmcm.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.cmcm.util.FlashStartListener;
import com.cmcm.util.FlashlightController;
import com.cmcm.util.FlashlightController.FromType;
import com.cmcm.util.FlashlightController.LightState;

/**
 * The app's main screen: the light switch over the shared FlashlightController.
 */
public class MainActivity extends Activity {

    private FlashlightController controller;

    private Button lightSwitch;

    private final FlashlightController.LightCallback switchCallback = new FlashlightController.LightCallback() {
        @Override
        public void onStopped() {
            showLightState();
        }

        @Override
        public void onStatusSet() {
            showLightState();
        }
    };

    public static void launch() {
        Context context = MoSecurityApplication.getInstance();
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        controller = FlashlightController.getInstance(this);
        controller.lightDriver.setErrorListener(new FlashStartListener(controller));
        // Changes made from the widget, the notification or one-tap redraw the switch.
        controller.addCallback(FromType.FROM_TYPE_APP_UI, new FlashlightController.ContextCallback() {
            @Override
            public void onApply(Context ctx) {
                showLightState();
            }
        });
        lightSwitch = (Button) findViewById(R.id.light_switch);
        lightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLight(controller.isLightOff(true) ? LightState.LIGHT_STATE_ON_ALWAY : LightState.LIGHT_STATE_OFF);
            }
        });
        showLightState();
    }

    /**
     * Service references pair with the light the way LightWidget pairs them: addRef before on,
     * releaseRef after off.
     */
    void setLight(LightState state) {
        boolean wasOff = controller.isLightOff(true);
        if (wasOff && state != LightState.LIGHT_STATE_OFF) {
            FlashlightService.addRef();
        }
        controller.setLightStatus(state, FromType.FROM_TYPE_APP_UI, switchCallback);
        if (!wasOff && state == LightState.LIGHT_STATE_OFF) {
            FlashlightService.releaseRef();
        }
    }

    private void showLightState() {
        boolean on = !controller.isLightOff(true);
        lightSwitch.setSelected(on);
        lightSwitch.setText(on ? R.string.light_on : R.string.light_off);
    }

    @Override
    protected void onDestroy() {
        controller.callbacks.remove(FromType.FROM_TYPE_APP_UI);
        // An off from the app UI keeps the driver open: release it once the screen goes.
        if (controller.isLightOff(true)) {
            controller.turnOff();
        }
        super.onDestroy();
    }
}
