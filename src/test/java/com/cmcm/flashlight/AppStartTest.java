/*
 * Robolectric tests of the path from launch to the main screen. They cover the splash's wait or
 * its ad, the camera permission granted or denied, a device without a flash, and the light switch
 * driving the torch. splashToMain is shared with other tests that need a main screen reached the
 * real way.
 */
package com.cmcm.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.view.View;
import android.widget.TextView;

import com.cmcm.adsdk.adapter.splash.SplashAdLoaderListener;
import com.cmcm.adsdk.adapter.splash.SplashLoader;
import com.cmcm.util.FlashlightController;
import com.cmcm.util.FlashlightController.LightState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
    }

    /** Runs the splash through its wait and returns the screen it starts. */
    static Intent splashToMain() {
        // Builds a new splash through create, start and resume before running it out.
        return splashToMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /**
     * Works on a splash already built, so callers can act on it first, for example by answering
     * its permission request. Fails the test unless the splash finished and started MainActivity.
     */
    static Intent splashToMain(SplashActivity splash) {
        // The ad slot fails after 4 s; the splash then waits out the rest of its 3 s, measured
        // on the wall clock.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void launcherReachesMainScreenWhoseSwitchDrivesTheTorch() {
        // Checks that the manifest's application class is MoSecurityApplication before the test
        // relies on it.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MoSecurityApplication);
        CameraManager cameras = Device.withFlash(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, splashToMain()).setup().get();
        FlashlightController controller = FlashlightController.getInstance(main);

        main.findViewById(R.id.light_switch).performClick();
        assertEquals(LightState.LIGHT_STATE_ON_ALWAY, controller.getLightState());
        assertTrue(Device.torchOn(cameras));

        main.findViewById(R.id.light_switch).performClick();
        assertEquals(LightState.LIGHT_STATE_OFF, controller.getLightState());
        assertFalse(Device.torchOn(cameras));
    }

    @Test
    public void deviceWithoutFlashStillReachesMainScreen() {
        // The camera permission is granted, but withFlash is not called, so neither the flash
        // feature nor a camera is added.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, splashToMain()).setup().get();
        main.findViewById(R.id.light_switch).performClick();
        assertFalse(FlashlightController.getInstance(main).isFlashAvailable());
        assertEquals(LightState.LIGHT_STATE_OFF, FlashlightController.getInstance(main).getLightState());
        assertEquals(main.getString(R.string.light_off), ((TextView) main.findViewById(R.id.light_switch)).getText().toString());
        // With no flash, the click must not start the service, so no reference is added.
        assertNull("no service reference", shadowOf(main.getApplication()).getNextStartedService());
    }

    @Test
    public void splashAdStaysOnScreenUntilItEnds() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Reads the splash's private splashLoader and then that loader's mListener, so the ad
        // callbacks can be driven by hand.
        SplashAdLoaderListener ad = (SplashAdLoaderListener) field(field(splash, "splashLoader"), "mListener");
        // A loaded ad holds the splash: it neither finishes nor starts MainActivity until the ad
        // reports that it has ended.
        ad.adLoadSuccess(new View(splash), SplashLoader.TYPE_IAB_SPLASH);
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        ad.finishAd();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Reads a field declared on the object's own class only; superclass fields are not searched
     * and raise NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void deniedCameraPermissionStillReachesMainScreen() {
        Device.withFlash(false);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash requests the camera permission with request code 100, and the test answers
        // that request by hand as denied.
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        splash.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denial must not stop the usual wait and the hand-over to the main screen.
        splashToMain(splash);
    }
}
