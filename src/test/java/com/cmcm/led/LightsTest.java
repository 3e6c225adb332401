/*
 * Robolectric tests for the flashlight back ends. The controller and the hardware-service light
 * drive a stub IHardwareService registered as the "hardware" binder service. The spotlight light
 * writes to a brightness file swapped in through reflection, and the lantern drives a camera
 * torch. setUp registers the stub for each test, and tearDown removes it again from the shadow's
 * service map.
 */
package com.cmcm.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.camera2.CameraManager;
import android.os.IBinder;
import android.os.IHardwareService;
import android.os.Looper;

import com.cmcm.flashlight.Device;
import com.cmcm.util.Camera2Torch;
import com.cmcm.util.FlashlightController.FromType;
import com.cmcm.util.FlashlightController.LightState;
import com.cmcm.util.Lantern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LightsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The platform's hardware service: it only holds the flash's state. */
    static final class HardwareService extends IHardwareService.Stub {
        /**
         * Holds the last value the light code passed to setFlashlightEnabled; it stays false until
         * the first call.
         */
        boolean on;

        @Override
        public void setFlashlightEnabled(boolean on) {
            this.on = on;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    private final HardwareService hardware = new HardwareService();

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        ShadowServiceManager.addBinderService("hardware", IHardwareService.class, hardware);
    }

    @After
    public void tearDown() throws Exception {
        // ShadowServiceManager keeps its services in a private static map, so the stub is removed
        // through reflection; left in place, it would serve later tests too.
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        ((Map<?, ?>) services.get(null)).remove("hardware");
    }

    @Test
    public void withoutACameraFlashTheHardwareServiceFollowsTheLightAfterSos() {
        com.cmcm.util.FlashlightController controller =
                com.cmcm.util.FlashlightController.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(controller.isFlashAvailable());
        controller.setLightStatus(LightState.LIGHT_STATE_ON_ALWAY, FromType.FROM_TYPE_APP_UI, null);
        assertTrue(hardware.on);
        // SOS sits between on and off, so the test checks that off still reaches the hardware
        // service after flickering.
        controller.setLightStatus(LightState.LIGHT_STATE_ON_SOS_FLICKER, FromType.FROM_TYPE_APP_UI, null);
        controller.setLightStatus(LightState.LIGHT_STATE_OFF, FromType.FROM_TYPE_APP_UI, null);
        assertFalse(hardware.on);
    }

    @Test
    public void hardwareToggleFollowsTheStateThatChecksAndSetTorchLeave() {
        HardwareFlashlight light = new HardwareFlashlight();
        assertTrue(light.isAvailable());
        light.toggle(null);
        assertTrue(light.isEnabled());
        light.toggle(null);
        assertTrue("the check switched it off; the toggle lights it", hardware.on);

        // Switching off and then on first means the next toggle must switch the flash off, leaving
        // hardware.on false.
        light.setTorch(false);
        light.setTorch(true);
        light.toggle(null);
        assertFalse(hardware.on);
    }

    @Test
    public void spotlightWritesTheRequestedState() throws Exception {
        File brightness = folder.newFile("brightness");
        Files.write(brightness.toPath(), "0\n".getBytes());
        // path is a private static field, so it is pointed at a temp file and restored in finally
        // to keep the device path for other tests.
        Field path = SpotlightFileLight.class.getDeclaredField("path");
        path.setAccessible(true);
        Object devicePath = path.get(null);
        path.set(null, brightness.getPath());
        try {
            SpotlightFileLight light = new SpotlightFileLight();
            assertTrue(light.isAvailable());
            assertTrue(light.setTorch(false));
            assertEquals("0\n", new String(Files.readAllBytes(brightness.toPath())));
            assertTrue(light.setTorch(true));
            // Two writes of true still leave a single "1\n", so each write replaces the file's
            // content rather than appending to it.
            assertTrue(light.setTorch(true));
            assertEquals("1\n", new String(Files.readAllBytes(brightness.toPath())));
        } finally {
            path.set(null, devicePath);
        }
    }

    @Test
    public void lanternLightsBlinksOnceAtATimeAndGoesDarkWithItsScreen() {
        CameraManager cameras = Device.withFlash(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Lantern lantern = new Lantern(activity);
        // Uses a Camera2 torch on the camera manager set up by Device.withFlash(true), so the
        // torch state can be read back from that manager.
        lantern.torchController = new Camera2Torch(activity);
        lantern.setTorch(true);
        assertTrue(Device.torchOn(cameras));
        lantern.setTorch(false);
        assertFalse(Device.torchOn(cameras));

        // Blinking is switched on twice; one second of main-looper time then lets a blink light
        // the torch.
        lantern.setBlinking(true).setBlinking(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("one blink lit the torch", Device.torchOn(cameras));
        lantern.cleanup();
        assertFalse(Device.torchOn(cameras));
        // A further second of looper time with the torch still off shows that cleanup stopped the
        // blinking, not only the light.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(Device.torchOn(cameras));
    }
}
