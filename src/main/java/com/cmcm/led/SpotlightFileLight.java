/*
 * Drives a spotlight through its sysfs brightness file, writing "1\n" or "0\n". Unlike the LED
 * version, it keeps no on state of its own: toggle and release read the file's first byte to
 * decide what to write. Availability is cached as true after a successful read and as false when
 * the file is missing. An unwritable file, an empty read or a failed probe is not cached, so the
 * next call probes again.
 */
package com.cmcm.led;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public final class SpotlightFileLight extends FlashlightController
{

    /**
     * Static so that the static isOn and writeState helpers can use the same path.
     */
    private static String path = "/sys/class/leds/spotlight/brightness";
    private Boolean available;

    public SpotlightFileLight()
    {
        available = null;
    }

    @Override
    public final boolean isAvailable()
    {
        try {
            if (available != null)
                return available.booleanValue();
            File wd = new File(path);
            if (!wd.exists())
                return (available = Boolean.valueOf(false)).booleanValue();
            // Not cached, so a file that later becomes writable is found on the next call.
            if (!wd.canWrite())
                return false;
            FileInputStream is = new FileInputStream(path);
            int r;
            try {
                r = is.read();
            } finally {
                is.close();
            }
            if (r == -1)
            {
                Log.d("LedLightBase", "LedLightWriteFlashFile isAvailable false result == -1");
                available = null;
                return false;
            } else
            {
                return (available = Boolean.valueOf(true)).booleanValue();
            }
        } catch (Exception e) {
            Log.d("LedLightBase", "LedLightWriteFlashFile isAvailable false");
            // A failed probe is not cached here, so the next call probes again.
            available = null;
        }
        return false;
    }

    private static boolean isOn() {
        try {
            FileInputStream is = new FileInputStream(path);
            int c;
            try {
                c = is.read();
            } finally {
                is.close();
            }
            // Any first byte but the digit '0' counts as on, including -1 from an empty file. A
            // read failure counts as off.
            return c != '0';
        } catch (Exception e) {
            Log.d("LedLightBase", "LedLightWriteFlashFile isOn false");
            return false;
        }
    }

    @Override
    public final boolean toggle(FlashlightController.ToggleCallback callback)
    {
        // The callback is ignored; the result is whether the opposite state was written.
        if (isOn())
            return writeState(false);
        else
            return writeState(true);
    }

    @Override
    public final boolean isEnabled()
    {
        return isAvailable();
    }

    @Override
    public final boolean setTorch(boolean status)
    {
        // Writes the requested state; the result tells whether the write went through.
        try {
            return writeState(status);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public final boolean release()
    {
        try {
            // Writes off only when the file reads as on; a light that is already off returns false
            // without writing.
            if (isOn())
                return writeState(false);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean writeState(boolean flag) {
        FileOutputStream os = null;
        try {
            // Opening a FileOutputStream truncates the file, so each write replaces the previous
            // value.
            os = new FileOutputStream(path);
            // Writes the digit followed by a newline, e.g. "1\n" to switch on.
            byte[] command = new byte[] { (byte)(flag ? '1' : '0'), '\n' };
            os.write(command);
            os.close();
            return true;
        } catch(Exception e) {
            Log.d("LedLightBase", "LedLightWriteFlashFile setFlashlightEnabled " + flag + " failed", e);
            try {
                if (os != null)
                    os.close();
            } catch (Exception ignored) {
            }
        }
        return false;
    }

}
