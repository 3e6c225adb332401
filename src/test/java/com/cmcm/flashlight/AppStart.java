/*
 * Runs one walk through the app from a fresh process, with a flashed camera and the permission
 * granted. After each step it prints the screen's class, the controller's light state and the
 * torch mode.
 */
package com.cmcm.flashlight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraManager;
import android.view.View;

import com.cmcm.util.FlashlightController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The app as a user starts it, under Robolectric as its host (the README's start command):
 * launcher, splash, main screen, the switch on and off. Prints each screen and the light's state,
 * and saves a PNG of each screen under target/ where native graphics can draw.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private CameraManager cameras;

    @Test
    public void start() throws Exception {
        Device.freshProcess();
        cameras = Device.withFlash(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show("1-splash", splash);
        // The main screen is built from the intent the splash started, as a real launch would
        // deliver it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, AppStartTest.splashToMain(splash)).setup().get();
        show("2-main", main);
        // Two clicks on the same switch: the first turns the light on and the second turns it off.
        main.findViewById(R.id.light_switch).performClick();
        show("3-main-light-on", main);
        main.findViewById(R.id.light_switch).performClick();
        show("4-main-light-off", main);
    }

    private void show(String name, Activity screen) throws Exception {
        System.out.println("screen: " + screen.getClass().getSimpleName()
                + ", light: " + FlashlightController.getInstance(screen).getLightState()
                + ", torch on: " + Device.torchOn(cameras));
        // Pictures are saved only when the robolectric.graphicsMode system property is NATIVE;
        // otherwise show() stops after the printed line.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            return;
        }
        View root = screen.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size, and the target directory must already
        // exist for FileOutputStream to open the file.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/" + name + ".png");
    }
}
