package com.cmcm.util;

import static org.junit.Assert.assertEquals;

import android.hardware.camera2.CameraManager;
import android.os.Message;

import com.cmcm.flashlight.Device;
import com.cmcm.util.FlashlightController.FromType;
import com.cmcm.util.FlashlightController.LightState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class FlickerTest {
    private CameraManager cameras;
    private FlashlightController controller;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        cameras = Device.withFlash(true);
        controller = FlashlightController.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Sets the state, stops its timer, and plays the ticks by hand: the torch after each. */
    private String ticks(LightState state, int count) throws Exception {
        controller.setLightStatus(state, FromType.FROM_TYPE_APP_UI, null);
        // Stops the timer, lets a tick under way end, then rewinds the pattern with a dark torch.
        Method reset = FlashlightController.class.getDeclaredMethod("resetFlicker");
        reset.setAccessible(true);
        reset.invoke(controller);
        Thread.sleep(100);
        reset.invoke(controller);
        controller.lightDriver.setTorch(false);
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Message tick = new Message();
            tick.what = 1024;
            controller.handler.handleMessage(tick);
            seen.append(Device.torchOn(cameras) ? '#' : '.');
        }
        return seen.toString();
    }

    @Test
    public void sosPlaysItsPatternOfTicks() throws Exception {
        assertEquals("######....######....######............", ticks(LightState.LIGHT_STATE_ON_SOS_FLICKER, 38));
    }

    @Test
    public void strobeTogglesEveryTick() throws Exception {
        assertEquals("#.#.#", ticks(LightState.LIGHT_STATE_ON_SOS_LEVEL_FLICKER, 5));
    }
}
