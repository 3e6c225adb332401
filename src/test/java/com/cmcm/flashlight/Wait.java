/*
 * Polls a condition every 20 ms for up to 10 seconds, idling the main looper between polls. A
 * condition that is already true returns at once, and a timeout fails the test with an
 * AssertionError.
 */
package com.cmcm.flashlight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Test helper: waits for work that the app does on its own threads. The main looper keeps running
 * meanwhile, since that work may wait on the main thread.
 */
public final class Wait {
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
