/*
 * Drives a flashlight through the LED brightness file under /sys/class/leds/flashlight, writing
 * "1" or "0". isAvailable probes the file and caches the answer in some cases, and isEnabled
 * returns the same probe. toggle, setTorch and release keep the on state in enabled instead of
 * reading it back from the file. Every write goes through flash(), which opens, writes and closes
 * the file on each call.
 */
package com.cmcm.led;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

public final class LedFileLight extends FlashlightController
{

    private FileWriter writer;

    private FlashlightController.ToggleCallback listener;

    boolean enabled;

    /**
     * null means not yet decided, so the next call to isAvailable probes the file again.
     */
    private Boolean available;

    public LedFileLight()
    {
        writer = null;
        enabled = false;
        listener = null;
        available = null;
    }

    @Override
    public final boolean isAvailable()
    {
        try {
            if (available != null)
                return available.booleanValue();
            // A missing file is cached as unavailable for the life of this object.
            File wd = new File("/sys/class/leds/flashlight/brightness");
            if (!wd.exists())
                return (available = Boolean.valueOf(false)).booleanValue();
            // An unwritable file is not cached, so it is checked again on the next call.
            if (!wd.canWrite())
                return false;
            FileInputStream is = new FileInputStream("/sys/class/leds/flashlight/brightness");
            int r;
            try {
                r = is.read();
            } finally {
                is.close();
            }
            // An empty read is not cached either; availability is only stored when a byte is
            // actually read.
            if (r == -1)
            {
                Log.d("LedLightBase", "LedLightWriteFileCM10 isAvailable false result == -1");
                available = null;
                return false;
            } else
            {
                return (available = Boolean.valueOf(true)).booleanValue();
            }
        } catch (Exception e) {
            Log.d("LedLightBase", Log.getStackTraceString(new Throwable()));
            Log.d("LedLightBase", "LedLightWriteFileCM10 isAvailable false");
            available = null;
            // Any exception during the probe leaves availability cached as false.
            return (available = Boolean.valueOf(false)).booleanValue();
        }
    }

    @Override
    public final boolean toggle(FlashlightController.ToggleCallback callback)
    {
        listener = callback;
        // enabled flips before the write; the callback runs and true is returned whatever flash()
        // reports.
        enabled = !enabled;
        flash(enabled);
        if (listener != null)
            listener.onComplete();
        return true;
    }

    @Override
    public final boolean isEnabled()
    {
        return isAvailable();
    }

    @Override
    public final boolean setTorch(boolean status)
    {
        try {
            // Writes the requested state; the result tells whether the write went through.
            enabled = status;
            return flash(status);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean release()
    {
        // Writes 0 and records the light as off, so the next toggle switches it on.
        enabled = false;
        flash(false);
        return true;
    }

    private boolean flash(boolean flag)
    {
        try {
            if (writer == null)
                writer = new FileWriter("/sys/class/leds/flashlight/brightness");
            // Writes the single character "1" or "0" with no newline, then flushes and closes so
            // the value reaches the file before the method returns.
            writer.write(String.valueOf(flag ? 1 : 0));
            writer.flush();
            writer.close();
            writer = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("LedLightBase", "LedLightWriteFileCM10 setFlashlightEnabled " + flag + " failed", e);
            // A writer that failed is closed and dropped, so the next call opens a new one.
            try {
                if (writer != null)
                    writer.close();
            } catch (Exception ignored) {
            }
            // Cleared on both paths, so writer is null on every return and each call opens the
            // file again.
            writer = null;
        }
        return false;
    }
}
