/*
 * Static helpers that reset static fields by reflection, set up the fake camera and its
 * permission, and read the torch state. Tests call freshProcess first in setUp and withFlash after
 * it, because the reset writes only the app's own statics and leaves Robolectric's shadows alone.
 */
package com.cmcm.flashlight;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.cmcm.util.BackgroundThread;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Test helper: the device the app runs on, and a fresh start of the app's process-wide state. */
public final class Device {
    /**
     * The id the fake camera is added under and the id its torch mode is read from.
     */
    public static final String CAMERA_ID = "0";

    /** Forgets the singletons a previous test's process left, as a new process would. */
    public static void freshProcess() throws Exception {
        // Work that an earlier test left on the app's background thread ends first, and the next
        // post starts a new thread, as in a new process. Work that ran into Robolectric's teardown
        // may have killed the old one: a receiver registered then finds no ActivityThread.
        Field thread = BackgroundThread.class.getDeclaredField("instance");
        thread.setAccessible(true);
        // Stops the old thread and waits until isAlive() is false, so that nulling instance and
        // handler cannot race with work still running on it.
        BackgroundThread old = (BackgroundThread) thread.get(null);
        if (old != null) {
            old.quitSafely();
            Wait.until("the old background thread", () -> !old.isAlive());
        }
        set(BackgroundThread.class, "instance", null);
        set(BackgroundThread.class, "handler", null);
        clear("com.cmcm.orion.picks.impl.VastReceiver", "instance");
        set(Class.forName("com.cmcm.orion.picks.impl.VastReceiver"), "userPresent", false);
        // The receivers list is emptied in place; its field is only read here, never reassigned.
        Field vastListeners = Class.forName("com.cmcm.orion.picks.impl.VastReceiver").getDeclaredField("receivers");
        vastListeners.setAccessible(true);
        ((List<?>) vastListeners.get(null)).clear();
        clear("com.cmcm.orion.utils.internal.ReceiverUtils", "instance");
        clear("com.cmcm.util.FlashlightController", "instance");
        clear("com.cmcm.led.FlashlightManager", "instance");
        clear("com.drarivik.kbatterydoctor.util.AppPreferences", "instance");
        clear("com.drarivik.kbatterydoctor.report.ReportInfo", "instance");
        clear("com.drarivik.kbatterydoctor.config.ReportConfig", "instance");
        clear("com.drarivik.kbatterydoctor.util.ChannelUtil", "channel");
        clear("com.drarivik.battery.BatteryTimePrefs", "instance");
        clear("com.drarivik.battery.DurationStore", "instance");
        // Both caches are static maps, emptied in place like the listener list.
        for (String cache : new String[] {"durationCache", "countCache"}) {
            Field f = Class.forName("com.drarivik.battery.BatteryTimePrefs").getDeclaredField(cache);
            f.setAccessible(true);
            ((java.util.Map<?, ?>) f.get(null)).clear();
        }
        Class<?> estimate = Class.forName("com.drarivik.battery.AvailableTimeUtil");
        // Writes -1 into three static fields of the estimator and -1f into availableTimeInXml, the
        // same values every time, so every test's first battery sample meets the same starting
        // state.
        for (String level : new String[] {"lastBatteryLevel", "lastLevelForXml", "mTimeBySysStatus"}) {
            set(estimate, level, -1);
        }
        set(estimate, "availableTimeInXml", -1f);
        set(Class.forName("com.drarivik.kbatterydoctor.report.ReportSender"), "firstRun", true);
        set(Class.forName("com.ixvatra.security.CrashHandler"), "dumpDirReady", false);
        // Zeroing lastLoadTime keeps one test's preload time from holding back the next test's
        // first preload.
        clear("com.cmcm.flashlight.preload.AdPreloadReceiver", "instance");
        set(Class.forName("com.cmcm.flashlight.preload.AdPreloadReceiver"), "lastLoadTime", 0L);
        // NotificationHelper is not nulled: it gets a new instance from its private no-argument
        // constructor, so its instance field is never left null.
        Class<?> helper = Class.forName("com.cmcm.flashlight.notification.NotificationHelper");
        Constructor<?> c = helper.getDeclaredConstructor();
        c.setAccessible(true);
        set(helper, "instance", c.newInstance());
    }

    /** Waits for the work on the app's background thread, so that none runs into the next test. */
    public static void backgroundWorkDone() throws InterruptedException {
        // Posts a count-down to the background thread and waits until the latch reaches zero.
        CountDownLatch idle = new CountDownLatch(1);
        BackgroundThread.post(idle::countDown);
        Wait.until("the background thread", () -> idle.getCount() == 0);
    }

    /** A back camera with a flash, and the camera permission given or not. */
    public static CameraManager withFlash(boolean cameraGranted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Adds camera 0 with the shadow's default characteristics, after the flash system feature
        // has been set to true.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cameras).addCamera(CAMERA_ID, characteristics);
        // Callers passing false get an explicit denial rather than whatever the default permission
        // state would be.
        if (cameraGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        return cameras;
    }

    /** The torch's mode; false until the app has set it. */
    public static boolean torchOn(CameraManager cameras) {
        // A torch never set makes the shadow's lookup throw NullPointerException, which is caught
        // here and read as off.
        try {
            return shadowOf(cameras).getTorchMode(CAMERA_ID);
        } catch (NullPointerException neverSet) {
            return false;
        }
    }

    /**
     * Looks the class up by name with Class.forName; a missing class or field ends freshProcess
     * with an exception.
     */
    private static void clear(String className, String field) throws Exception {
        set(Class.forName(className), field, null);
    }

    /**
     * Writes static fields only: Field.set with a null receiver throws NullPointerException for an
     * instance field.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
