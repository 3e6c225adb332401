/*
 * Robolectric tests of the main screen's controls and sensors: the SOS button, the touch dial that
 * sets a strobe rate, the compass, and the battery-time estimate fed by battery broadcasts. The
 * battery tests drive BatteryTimePrefs' static durationMap and cachedLevel directly and read its
 * preferences. For that reason setUp and restart() clear those two statics as well as calling
 * freshProcess.
 */
package com.cmcm.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cmcm.util.FlashlightController;
import com.cmcm.util.FlashlightController.LightState;
import com.drarivik.battery.BatteryTimePrefs;
import com.drarivik.kbatterydoctor.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Application app;
    private CameraManager cameras;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        cameras = Device.withFlash(true);
        // freshProcess leaves durationMap and cachedLevel alone, so they are cleared here for each
        // test.
        BatteryTimePrefs.durationMap.clear();
        BatteryTimePrefs.cachedLevel = -1;
    }

    private MainActivity launch() {
        // Reaches the main screen through the splash, as a launch would.
        return Robolectric.buildActivity(MainActivity.class, AppStartTest.splashToMain()).setup().get();
    }

    private FlashlightController controller() {
        return FlashlightController.getInstance(app);
    }

    @Test
    public void sosButtonPlaysSosThenGoesBackToSteady() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.sos_button).performClick();
        assertEquals(LightState.LIGHT_STATE_ON_SOS_FLICKER, controller().getLightState());
        // The flashing is observed by waiting for the torch to go on and then off, not by idling
        // the looper.
        Wait.until("the first SOS flash", () -> Device.torchOn(cameras));
        Wait.until("the SOS pause", () -> !Device.torchOn(cameras));

        // A second press ends SOS but leaves the light on and steady.
        main.findViewById(R.id.sos_button).performClick();
        assertEquals(LightState.LIGHT_STATE_ON_ALWAY, controller().getLightState());
        assertTrue(Device.torchOn(cameras));
    }

    @Test
    public void touchOnTheDialLightsThatManyAndStrobesAtItsRate() throws Exception {
        MainActivity main = launch();
        SosLightView dial = main.findViewById(R.id.sos_dial);
        // Straight below the centre is 90 degrees: step 15.
        float x = dial.getWidth() / 2f;
        float y = dial.getHeight() - 1;
        // Only ACTION_UP is sent; the test relies on a lone up event being enough for the dial to
        // pick a step.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Each poll advances the looper by one DIAL_STEP_MS until the controller reports the level
        // strobe.
        Wait.until("the dial's move", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(MainActivity.DIAL_STEP_MS));
            return controller().getLightState() == LightState.LIGHT_STATE_ON_SOS_LEVEL_FLICKER;
        });
        assertEquals(15, SosLightView.litCount);
        // With 15 lights lit the strobe period is 300 ms, matching the table in the next test.
        assertEquals(300, SosLightView.getSosTimeRateMillseSecond());
        Wait.until("a strobe flash", () -> Device.torchOn(cameras));
        Wait.until("a strobe gap", () -> !Device.torchOn(cameras));

        // Above the centre no light is lit: the light is steady.
        dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        Wait.until("the dial's move back", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(MainActivity.DIAL_STEP_MS));
            return controller().getLightState() == LightState.LIGHT_STATE_ON_ALWAY;
        });
        assertEquals(0, SosLightView.litCount);
    }

    @Test
    public void strobePeriodFollowsTheLitCountWithinItsBounds() {
        // Pairs of lit count and expected period in ms: 500 at 0 and 9, 400 at 10, 300 at 15, 200
        // at 20, and 100 at both 25 and 27.
        int[][] rates = {{0, 500}, {9, 500}, {10, 400}, {15, 300}, {20, 200}, {25, 100}, {27, 100}};
        for (int[] rate : rates) {
            SosLightView.litCount = rate[0];
            assertEquals("lit " + rate[0], rate[1], SosLightView.getSosTimeRateMillseSecond());
        }
    }

    @Test
    public void compassFollowsTheOrientationSensorWhileShown() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // Adds an orientation sensor before the screen is built, unlike the test below, which
        // builds the screen without one.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowSensors.addSensor(orientation);
        org.robolectric.android.controller.ActivityController<MainActivity> screen =
                Robolectric.buildActivity(MainActivity.class).setup();
        CompassView compass = screen.get().findViewById(R.id.compass);
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90f, 0f, 0f}).build());
        // A sensor azimuth of 90 shows as -90 on the compass, the sign reversed.
        assertEquals(-90f, compass.azimuth, 0f);

        // After pause no listener receives events, so the 45-degree event leaves the compass at
        // -90, and the sensor support has been saved as true.
        screen.pause();
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {45f, 0f, 0f}).build());
        assertEquals(-90f, compass.azimuth, 0f);
        assertTrue(AppPreferences.getInstance(app).getBoolean("last_compass_support", false));
    }

    @Test
    public void compassIsSwitchedOffWithoutAnOrientationSensor() {
        launch();
        // With no orientation sensor the saved flag is false; the default of true in the read
        // shows the flag was actually written.
        assertFalse(AppPreferences.getInstance(app).getBoolean("last_compass_support", true));
    }

    private Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    /**
     * Sent sticky, as the system sends battery changes, then idled so that registered receivers
     * run before the checks.
     */
    private void send(Intent battery) {
        app.sendStickyBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void batteryTimeLeftIsShownFromTheStickyBatteryBroadcast() {
        // Sent before launch, so the screen finds it as the sticky battery state when it
        // registers.
        app.sendStickyBroadcast(battery(80, 0));
        MainActivity main = launch();
        String shown = ((TextView) main.findViewById(R.id.battery_time)).getText().toString();
        int minutes = (int) BatteryTimePrefs.getInstance(app).prefs.getFloat("battery_available_time", 0);
        assertTrue(minutes > 0);
        // The shown text is the stored estimate split into minutes / 60 hours and minutes % 60
        // minutes; for example, 150 minutes becomes 2 and 30.
        assertEquals(main.getString(R.string.battery_time, minutes / 60, minutes % 60), shown);
    }

    @Test
    public void batteryReceiverTimesLevelDropsAndSkipsPluggedAirplaneAndRepeats() {
        launch();
        // The first drops set the cached level; the drop to 40 then counts one sample at count_40
        // and keeps a timestamp for 40 in durationMap.
        send(battery(50, 0));
        send(battery(45, 0));
        assertEquals(45, BatteryTimePrefs.cachedLevel);
        send(battery(40, 0));
        BatteryTimePrefs prefs = BatteryTimePrefs.getInstance(app);
        assertEquals(1f, prefs.prefs.getFloat("count_40", 0), 0f);
        assertTrue(BatteryTimePrefs.durationMap.get(40) != null);

        // A repeat of level 40 adds no sample.
        send(battery(40, 0));
        assertEquals(1f, prefs.prefs.getFloat("count_40", 0), 0f);

        // When plugged in, whether by AC here or wirelessly below, durationMap is emptied and the
        // cached level stays at the last unplugged reading.
        send(battery(39, BatteryManager.BATTERY_PLUGGED_AC));
        assertEquals(0, BatteryTimePrefs.durationMap.size());
        assertEquals(40, BatteryTimePrefs.cachedLevel);

        send(battery(30, 0));
        send(battery(29, BatteryManager.BATTERY_PLUGGED_WIRELESS));
        assertEquals(0, BatteryTimePrefs.durationMap.size());
        assertEquals(30, BatteryTimePrefs.cachedLevel);

        // In airplane mode the 20% reading is ignored entirely, neither cached nor timed.
        Settings.System.putInt(app.getContentResolver(), "airplane_mode_on", 1);
        send(battery(20, 0));
        assertEquals(30, BatteryTimePrefs.cachedLevel);
        assertEquals(null, BatteryTimePrefs.durationMap.get(20));
    }

    /** A new process: the app's statics are gone, its preferences stay. */
    private void restart() throws Exception {
        Device.freshProcess();
        BatteryTimePrefs.durationMap.clear();
        BatteryTimePrefs.cachedLevel = -1;
    }

    @Test
    public void batteryTimingsCarryOverARestartAndAFirstSampleIsItsOwnAverage() throws Exception {
        launch();
        // 50% an hour ago, then 40% now; twice, with a restart between.
        BatteryTimePrefs.durationMap.put(50, System.currentTimeMillis() - 60 * 60000L);
        send(battery(40, 0));
        restart();
        BatteryTimePrefs.durationMap.put(50, System.currentTimeMillis() - 60 * 60000L);
        send(battery(40, 0));
        // The count reaches 2 only if the first sample was written to preferences and survived the
        // restart.
        assertEquals(2f, BatteryTimePrefs.getInstance(app).prefs.getFloat("count_40", 0), 0f);
        // Each drop's hour is held to the 90 minutes that levels from 10 up take at least.
        assertEquals(90f, app.getSharedPreferences("batteryLevle4Avalible2", 0).getFloat("duration_40", 0), 0f);
    }

    @Test
    public void batteryTimeAtALevelDoesNotDependOnTheLevelSeenFirst() throws Exception {
        launch();
        // Seeing 100 and then 15 in one run, against seeing 15 first after a restart: the stored
        // estimate must be the same in both cases.
        send(battery(100, 0));
        send(battery(15, 0));
        float afterAFullBattery = BatteryTimePrefs.getInstance(app).prefs.getFloat("battery_available_time", 0);
        restart();
        send(battery(15, 0));
        assertEquals(afterAFullBattery, BatteryTimePrefs.getInstance(app).prefs.getFloat("battery_available_time", 0), 0f);
    }
}
