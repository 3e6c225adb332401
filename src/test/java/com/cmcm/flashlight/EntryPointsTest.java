/*
 * Robolectric tests of the ways into the light other than the main switch: the home-screen widget,
 * the one-tap launcher icon, the ongoing notification, the service's reference count and the ad
 * preload receiver. Each test starts from a fresh process with a flashed camera and the permission
 * granted. Light state is read from the controller, torch mode from the shadow, service commands
 * from the key_command extra of started services, and reports from the events recorded by the
 * rule's server.
 */
package com.cmcm.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.extend.LightWidget;
import com.cmcm.flashlight.onetap.OneTapActivity;
import com.cmcm.flashlight.preload.AdPreloadReceiver;
import com.cmcm.util.FlashlightController;
import com.cmcm.util.FlashlightController.LightState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

/**
 * WidgetHostShadow is installed as an extra Robolectric shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class EntryPointsTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private Application app;
    private CameraManager cameras;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        app = RuntimeEnvironment.getApplication();
        cameras = Device.withFlash(true);
    }

    private FlashlightController controller() {
        return FlashlightController.getInstance(app);
    }

    /**
     * Pops the next started service from the shadow's queue, so each call consumes one; it throws
     * NullPointerException when none is queued.
     */
    private String nextServiceCommand() {
        return shadowOf(app).getNextStartedService().getStringExtra("key_command");
    }

    private void idle() {
        // Runs everything already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the resource id that the widget icon's drawable was created from, taken from the
     * view the widget manager built for id.
     */
    private int widgetIcon(ShadowAppWidgetManager widgets, int id) {
        ImageView icon = (ImageView) widgets.getViewFor(id).findViewById(R.id.btn_widget_light);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private Notification shownNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 100; the result is null when none is showing.
        return shadowOf(notifications).getNotification(100);
    }

    @Test
    public void widgetClickTogglesTheLightAndRedrawsItsIcon() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LightWidget.class, R.layout.light_widget);
        assertEquals(R.drawable.widget_light_off, widgetIcon(widgets, id));

        // Clicks battery_widget_big_bg, then idles so the work the click posts on the main looper
        // runs before the checks.
        widgets.getViewFor(id).findViewById(R.id.battery_widget_big_bg).performClick();
        idle();
        assertEquals(LightState.LIGHT_STATE_ON_ALWAY, controller().getLightState());
        assertTrue(Device.torchOn(cameras));
        // Turning the light on from the widget starts the service with add_ref; turning it off
        // later sends release_ref.
        assertEquals("add_ref", nextServiceCommand());
        assertEquals(R.drawable.widget_light_on, widgetIcon(widgets, id));

        // The home screen builds the widget anew from the last update, which keeps the click.
        widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        widgets.getViewFor(id).findViewById(R.id.battery_widget_big_bg).performClick();
        idle();
        assertEquals(LightState.LIGHT_STATE_OFF, controller().getLightState());
        assertFalse(Device.torchOn(cameras));
        assertEquals("release_ref", nextServiceCommand());
        assertEquals(R.drawable.widget_light_off, widgetIcon(widgets, id));
    }

    @Test
    public void widgetIsRedrawnWhenTheMainScreenChangesTheLight() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(LightWidget.class, R.layout.light_widget);
        // The screen is built without the splash; the widget must still follow a change made by
        // the main screen's own switch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.light_switch).performClick();
        assertEquals(R.drawable.widget_light_on, widgetIcon(widgets, id));
        assertNull("the app UI shows no notification", shownNotification());
    }

    @Test
    public void widgetAndOneTapOnADeviceWithoutFlashOpenTheMainScreen() {
        // Turns the flash feature back off after withFlash, then sends the widget's click action
        // directly as a broadcast.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_FLASH, false);
        app.sendBroadcast(new Intent("com.cmcm.extend.LightWidget.ACTION_LIGHT_CLICKED").setClass(app, LightWidget.class));
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(LightState.LIGHT_STATE_OFF, controller().getLightState());

        Robolectric.buildActivity(OneTapActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Neither entry started the service, since the light never turned on.
        assertNull("no reference released that was never added", shadowOf(app).getNextStartedService());
    }

    @Test
    public void theScreenInFrontFollowsTheWidget() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View widget = widgets.getViewFor(widgets.createWidget(LightWidget.class, R.layout.light_widget));
        // The first main screen is set up, then paused and stopped as if something else came in
        // front, before the widget turns the light on.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        widget.findViewById(R.id.battery_widget_big_bg).performClick();
        idle();
        // Tapping the notification opens a second main screen, built from the intent the tap
        // started.
        shownNotification().contentIntent.send();
        idle();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        TextView secondSwitch = second.get().findViewById(R.id.light_switch);
        assertEquals(app.getString(R.string.light_on), secondSwitch.getText().toString());
        // While the second screen is in front, its switch text must follow the widget's clicks.
        widget.findViewById(R.id.battery_widget_big_bg).performClick();
        idle();
        assertEquals(app.getString(R.string.light_off), secondSwitch.getText().toString());

        widget.findViewById(R.id.battery_widget_big_bg).performClick();
        idle();
        // Brings the first screen back to the front and destroys the second. The first screen was
        // stopped while the light changed, so it must show the current state on return and then
        // keep following the widget.
        second.pause();
        first.restart().resume();
        second.stop().destroy();
        TextView firstSwitch = first.get().findViewById(R.id.light_switch);
        assertEquals(app.getString(R.string.light_on), firstSwitch.getText().toString());
        widget.findViewById(R.id.battery_widget_big_bg).performClick();
        idle();
        assertEquals(app.getString(R.string.light_off), firstSwitch.getText().toString());
    }

    @Test
    public void oneTapTurnsTheLightOnThenOpensTheMainScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Finds the launcher entry for OneTapActivity among the package's launcher activities, so
        // its label and class come from the manifest.
        ResolveInfo icon = app.getPackageManager().queryIntentActivities(launcher, 0).stream()
                .filter(r -> OneTapActivity.class.getName().equals(r.activityInfo.name)).findFirst().get();
        assertEquals(app.getString(R.string.one_tap), icon.loadLabel(app.getPackageManager()).toString());
        OneTapActivity first = Robolectric.buildActivity(OneTapActivity.class,
                launcher.setClassName(app, icon.activityInfo.name)).setup().get();
        // A one-tap launch turns the torch on, finishes at once and starts the service with
        // add_ref.
        assertTrue(Device.torchOn(cameras));
        assertTrue(first.isFinishing());
        assertEquals(LightState.LIGHT_STATE_ON_ALWAY, controller().getLightState());
        assertEquals("add_ref", nextServiceCommand());
        // Waits for the tap to be reported; the first event carries target_state 1.
        Wait.until("the tap report", () -> !standIn.server.events.isEmpty());
        assertEquals("cmfl_onetab_cl", standIn.server.events.get(0).get("click"));
        assertEquals("1", standIn.server.events.get(0).get("target_state"));

        // A second one-tap while the light is on releases the reference and opens the main screen
        // instead of lighting again.
        Robolectric.buildActivity(OneTapActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("release_ref", nextServiceCommand());
    }

    @Test
    public void notificationShowsForOutsideChangesAndItsTapOpensTheMainScreen() throws Exception {
        // Turning the light on from outside the app's screens posts the notification, with the
        // notification_light layout and the noti_context ticker.
        Robolectric.buildActivity(OneTapActivity.class).setup();
        Notification shown = shownNotification();
        assertEquals(app.getString(R.string.noti_context), shown.tickerText.toString());
        assertEquals(R.layout.notification_light, shown.contentView.getLayoutId());

        shown.contentIntent.send();
        idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Wait.until("the notification tap report", () -> standIn.server.events.stream()
                .anyMatch(e -> "cmfl_nf".equals(e.get("click")) && "2".equals(e.get("type"))));

        // Turning the light off from the widget removes the notification.
        controller().setLightStatus(LightState.LIGHT_STATE_OFF, FlashlightController.FromType.FROM_TYPE_WIDGET, null);
        assertNull(shownNotification());
    }

    @Test
    public void serviceCountsItsReferencesAndRegistersThePreloadReceiver() throws Exception {
        Intent add = new Intent(app, FlashlightService.class).putExtra("key_command", "add_ref");
        // Two add_ref commands followed by one release_ref leave refCount at 1, which is read by
        // reflection.
        FlashlightService service = Robolectric.buildService(FlashlightService.class, add).create().startCommand(0, 1).get();
        service.onStartCommand(add, 0, 2);
        service.onStartCommand(new Intent(add).putExtra("key_command", "release_ref"), 0, 3);
        Field count = FlashlightService.class.getDeclaredField("refCount");
        count.setAccessible(true);
        assertEquals(1, count.getInt(service));
        // Creating and starting the service is enough to register the preload receiver.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof AdPreloadReceiver));
    }

    /**
     * True when the receiver has logged its start line since the last check; the log is then
     * cleared, so each call sees only new lines.
     */
    private boolean preloaded() {
        boolean seen = ShadowLog.getLogsForTag("AdPreLoadReceiver").stream().anyMatch(l -> l.msg.equals("start preloadBoxAd"));
        ShadowLog.clear();
        return seen;
    }

    @Test
    public void preloadRunsOnConnectivityAtMostOnceInThirtyMinutesAndOnItsAlarm() {
        // Registering twice must leave only one receiver registered.
        AdPreloadReceiver.register(app);
        AdPreloadReceiver.register(app);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof AdPreloadReceiver).count());

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(preloaded());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // A second connectivity change straight away falls inside the thirty-minute window, so no
        // preload runs.
        assertFalse(preloaded());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm is about three hours out; the check allows a minute of slack below 3
        // × 60 × 60 × 1000 = 10,800,000 ms.
        long firstAt = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime;
        assertTrue(firstAt - System.currentTimeMillis() > 3 * 60 * 60 * 1000 - 60_000);
        // Fires the alarm by broadcasting the intent saved in its pending intent.
        // getNextScheduledAlarm removes that alarm, so a count of one afterwards shows the
        // receiver scheduled a new one rather than doubling it.
        app.sendBroadcast(shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        idle();
        assertTrue(preloaded());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }
}
