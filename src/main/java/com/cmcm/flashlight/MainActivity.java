/*
 * Main screen that wires the light switch, SOS button, strobe dial, compass and battery time to
 * the shared FlashlightController. Every light change goes through setLight, which pairs
 * FlashlightService references with turning on and off. switchCallback and the FROM_TYPE_APP_UI
 * callback redraw the switch afterwards. A tap on the dial starts a DialStepTask timer and queues
 * applyStrobe, which waits until that timer is cleared. onCreate registers what onDestroy removes,
 * and onResume registers what onPause removes.
 */
package com.cmcm.flashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cmcm.extend.RatingDialog;
import com.cmcm.flashlight.notification.CallbackRegistry;
import com.cmcm.util.CompassSensor;
import com.cmcm.util.FlashStartListener;
import com.cmcm.util.FlashlightController;
import com.cmcm.util.FlashlightController.FromType;
import com.cmcm.util.FlashlightController.LightState;
import com.drarivik.battery.BatteryTimePrefs;
import com.drarivik.kbatterydoctor.receiver.BatteryChangeReceiver;
import com.drarivik.kbatterydoctor.util.AppPreferences;

import java.util.Timer;

/**
 * The app's main screen: the light switch, SOS, the strobe dial with the compass in its centre,
 * and the battery time left, over the shared FlashlightController.
 */
public class MainActivity extends Activity {

    /** Period of the dial's move from one light to the next. */
    static final int DIAL_STEP_MS = 30;

    private FlashlightController controller;

    private Button lightSwitch;

    private SosLightView sosView;

    private SosLightArrowView arrowView;

    private CompassSensor compassSensor;

    private TextView batteryTime;

    private final BatteryChangeReceiver batteryReceiver = new BatteryChangeReceiver();

    /** Sets the strobe for the lit count once the dial has moved there. */
    private final Runnable applyStrobe = new Runnable() {
        @Override
        public void run() {
            // While DialStepTask is still stepping, the timer is non-null, so the runnable
            // re-posts itself every DIAL_STEP_MS and only picks a mode after the task has nulled
            // the timer at the target.
            if (sosView.timer != null) {
                sosView.postDelayed(this, DIAL_STEP_MS);
                return;
            }
            // litCount ends equal to the target, which moveDial makes either 0 or 3 to 27, so any
            // non-zero target picks the level flicker and 0 picks a steady light.
            setLight(SosLightView.litCount >= 3 ? LightState.LIGHT_STATE_ON_SOS_LEVEL_FLICKER : LightState.LIGHT_STATE_ON_ALWAY);
        }
    };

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
        // The application context is not an Activity, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        controller = FlashlightController.getInstance(this);
        controller.lightDriver.setErrorListener(new FlashStartListener(controller));
        lightSwitch = (Button) findViewById(R.id.light_switch);
        lightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Off turns to a steady light; any lit mode, SOS included, turns off.
                setLight(controller.isLightOff(true) ? LightState.LIGHT_STATE_ON_ALWAY : LightState.LIGHT_STATE_OFF);
            }
        });
        findViewById(R.id.sos_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SOS toggles between SOS flicker and a steady light and never goes straight to
                // off.
                setLight(controller.isSosFlicker() ? LightState.LIGHT_STATE_ON_ALWAY : LightState.LIGHT_STATE_ON_SOS_FLICKER);
            }
        });
        sosView = (SosLightView) findViewById(R.id.sos_dial);
        arrowView = (SosLightArrowView) findViewById(R.id.sos_arrow);
        sosView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger's lift moves the dial, using its offset from the view's centre;
                // returning true keeps the rest of the gesture coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    moveDial(event.getX() - v.getWidth() / 2f, event.getY() - v.getHeight() / 2f);
                }
                return true;
            }
        });
        CompassView compassView = (CompassView) findViewById(R.id.compass);
        compassSensor = new CompassSensor(this);
        compassSensor.compassView = compassView;
        // With no sensor, the compass view is disabled and onResume skips registering the
        // listener.
        if (compassSensor.sensor == null) {
            compassView.setCompassEnabled(false);
        }
        batteryTime = (TextView) findViewById(R.id.battery_time);
        CallbackRegistry.getInstance().callbacks.put(2, new CallbackRegistry.Callback() {
            @Override
            public void onTrigger() {
                showBatteryTime();
            }
        });
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BatteryChangeReceiver.isRegistered = true;
    }

    /**
     * Lights step 3 to 27 of the dial's arc, 6 degrees apart from its left end down and round to
     * its right end: the touch's angle from the centre gives the number lit.
     */
    private void moveDial(float dx, float dy) {
        // atan2(dy, -dx) measures from the left with y growing downward. A tap straight left of
        // centre gives 0 degrees, straight below gives 90 degrees, which is step 15, and straight
        // right gives 180 degrees, which is step 30.
        int target = (int) Math.round(Math.toDegrees(Math.atan2(dy, -dx)) / 6);
        // Steps below 3 turn every light off (0), including the negative steps from taps above the
        // centre; steps above 27 are held at 27.
        target = target < 3 ? 0 : Math.min(target, 27);
        if (sosView.timer != null) {
            sosView.timer.cancel();
        }
        // Any running move is cancelled and the new one starts from the current litCount, so
        // progress and litCount agree before the first tick.
        sosView.progress = SosLightView.litCount;
        sosView.timer = new Timer();
        // decreasing is chosen against the current litCount; a target equal to it stops on the
        // first tick.
        sosView.timer.schedule(new DialStepTask(sosView, this, target < SosLightView.litCount, target, arrowView), 0, DIAL_STEP_MS);
        // An applyStrobe still queued from an earlier tap is dropped, so only one waits for the
        // new move.
        sosView.removeCallbacks(applyStrobe);
        sosView.postDelayed(applyStrobe, DIAL_STEP_MS);
    }

    private void showBatteryTime() {
        // The stored float is truncated and then split by 60: 135.7 becomes 135 and is shown as 2
        // and 15. A missing value shows 0 and 0.
        int minutes = (int) BatteryTimePrefs.getInstance(this).prefs.getFloat("battery_available_time", 0);
        batteryTime.setText(getString(R.string.battery_time, minutes / 60, minutes % 60));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen in front redraws the switch on changes made from the widget, the
        // notification or one-tap.
        controller.addCallback(FromType.FROM_TYPE_APP_UI, new FlashlightController.ContextCallback() {
            @Override
            public void onApply(Context ctx) {
                showLightState();
            }
        });
        showLightState();
        if (compassSensor.sensor != null) {
            compassSensor.sensorManager.registerListener(compassSensor, compassSensor.sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    protected void onPause() {
        // Removing the FROM_TYPE_APP_UI entry undoes the addCallback in onResume, so a paused
        // screen gets no redraw calls.
        controller.callbacks.remove(FromType.FROM_TYPE_APP_UI);
        compassSensor.stop();
        super.onPause();
    }

    /**
     * The first time the user leaves with back, the rating prompt shows instead.
     */
    @Override
    public void onBackPressed() {
        if (!AppPreferences.getInstance(this).getBoolean("is_guide_shown", false)) {
            RatingDialog.showRating(this);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Service references pair with the light the way LightWidget pairs them: addRef before on,
     * releaseRef after off.
     */
    void setLight(LightState state) {
        // Like the widget and one-tap: with no light to switch, nothing is set.
        if (!controller.isFlashAvailable()) {
            return;
        }
        // wasOff is read before the change so that old and new states can be compared: off to any
        // lit mode adds a reference, lit to off releases one, and lit to lit changes neither.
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
        CallbackRegistry.getInstance().callbacks.remove(2);
        unregisterReceiver(batteryReceiver);
        BatteryChangeReceiver.isRegistered = false;
        // The timer is cancelled so no DialStepTask posts to the destroyed activity.
        if (sosView.timer != null) {
            sosView.timer.cancel();
        }
        // An off from the app UI keeps the driver open: release it once the screen goes.
        if (controller.isLightOff(true)) {
            controller.turnOff();
        }
        super.onDestroy();
    }
}
