/*
 * Handles one shortcut tap and closes at once: it reads the flashlight state, toggles the light or
 * opens the main screen, reports the tap, then finishes. The transparent theme is set before the
 * layout, so the activity shows nothing of its own while it runs.
 */
package com.cmcm.flashlight.onetap;

import android.app.Activity;
import android.os.Bundle;

import com.cmcm.flashlight.FlashlightService;
import com.cmcm.flashlight.MainActivity;
import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.R;
import com.cmcm.util.BackgroundThread;
import com.cmcm.util.FlashlightController;
import com.drarivik.kbatterydoctor.report.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class OneTapActivity extends Activity {
    private FlashlightController.FromType sourceType = FlashlightController.FromType.FROM_TYPE_SHORTCUT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Theme_Transparent);
        setContentView(R.layout.one_tap);

        FlashlightController controller = FlashlightController.getInstance(MoSecurityApplication.getInstance());
        FlashlightController.LightState lightState = controller.getLightState();
        // While the light is on, a tap opens the main screen and drops a service reference
        // (target_state 2). Otherwise it adds a reference and forces always-on mode (target_state
        // 1). Without a flash it only opens the main screen, as the widget does.
        if (controller.isFlashAvailable()) {
            if(lightState != FlashlightController.LightState.LIGHT_STATE_OFF) {
                //点击弹出主界面
                MainActivity.launch();
                FlashlightService.releaseRef();
                reportTap("cmfl_onetab_cl", 2);
            }else{
                FlashlightService.addRef();
                reportTap("cmfl_onetab_cl", 1);
                // The state change is tagged as coming from the shortcut through sourceType, with
                // no extra argument.
                controller.setLightStatus(FlashlightController.LightState.LIGHT_STATE_ON_ALWAY, sourceType, null);
            }

        } else {
            MainActivity.launch();
        }
        // Called on every branch, so the activity leaves the task as soon as the tap is handled.
        finish();
    }

    /**
     * Posts the report to BackgroundThread, using tapSource as the event name and targetState as
     * the string value of target_state, e.g. 1 becomes "1".
     */
    public static void reportTap(final String tapSource, final int targetState) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> infoc = new HashMap<>();
                infoc.put("target_state", targetState+"");
                EventReporter.report(MoSecurityApplication.getInstance(), tapSource, infoc);
            }
        });
    }

}
