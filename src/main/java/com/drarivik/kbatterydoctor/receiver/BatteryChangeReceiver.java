/*
 * Handles battery-changed broadcasts: it records the latest level, refreshes the available-time
 * estimate and, while the device runs on battery outside airplane mode, timestamps each level
 * below 10 and each multiple of 10 in BatteryTimePrefs.durationMap. When a stamped level finds a
 * timestamp on its neighbour above (level + 1 below 10, level + 10 otherwise), the elapsed minutes
 * go to BatteryTimePrefs.recordDuration and DurationStore.addSample. BatteryTimePrefs.cachedLevel
 * stops repeated broadcasts for the same level from being processed again.
 */
package com.drarivik.kbatterydoctor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.cmcm.flashlight.MoSecurityApplication;
import com.drarivik.battery.AvailableTimeUtil;
import com.drarivik.battery.BatteryTimePrefs;
import com.drarivik.battery.DurationStore;
import com.drarivik.kbatterydoctor.util.DeviceUtil;

public final class BatteryChangeReceiver extends BroadcastReceiver {
    public static boolean isRegistered;
    public Context appContext = null;

    static int batteryLevel;
    private static boolean enabled = true;
    private static boolean running;

    public static int getBatteryLevel() {
        return batteryLevel;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try{
            // The context handed to onReceive is not used; the application context is looked up
            // once and kept.
            if(appContext == null)
                appContext = MoSecurityApplication.getInstance().getApplicationContext();
           
            if(Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Missing extras default to 0, which the range check below treats as a level that
                // is not sampled.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                // Stored before any filtering, so getBatteryLevel also reports levels seen while
                // charging or in airplane mode.
                batteryLevel = level;
                
                // Runs for every battery broadcast, including the charging and airplane-mode ones
                // that the sampling below skips.
                AvailableTimeUtil.getAvailableTime(BatteryTimePrefs.getInstance(appContext).context, level);
                
                BatteryTimePrefs timePrefs = BatteryTimePrefs.getInstance(appContext);
                boolean isAirplaneModeOn = DeviceUtil.isAirplaneModeOn(timePrefs.context.getContentResolver());
                
                // Out-of-range levels, airplane mode and any plugged state (AC, USB, wireless)
                // are not sampled. Plugging in clears the stored timestamps, so no sample ever
                // spans a charge.
                if (level <= 0 || level > 100 || isAirplaneModeOn || plugged != 0) {
                    if(plugged != 0){
                        BatteryTimePrefs.durationMap.clear();
                    }
                    return;
                }
                
                if (BatteryTimePrefs.cachedLevel == level) {
                    return;
                }
                
                DurationStore durationStore = DurationStore.getInstance(timePrefs.context);
                long currentTime = System.currentTimeMillis();
                // minutes elapsed since the previous recorded level
                float duration;
                Long cachedTime;
                // Example: 50% stamped at minute 0 and 40% reached at minute 72 gives a duration
                // of 72.0 for level 40. Below 10 every step counts, so 9% pairs with the 10%
                // stamp.
                if (level < 10) {
                    BatteryTimePrefs.durationMap.put(level, currentTime);
                    cachedTime = BatteryTimePrefs.durationMap.get(level + 1);

                    if(cachedTime != null && cachedTime != 0) {
                        duration = (currentTime - cachedTime) / 60000.0F;
                        timePrefs.recordDuration(level, duration);
                        durationStore.addSample(level, duration);
                    }
                } else if (level % 10 == 0) {
                    BatteryTimePrefs.durationMap.put(level, currentTime);
                    cachedTime = BatteryTimePrefs.durationMap.get(level + 10);

                    if(cachedTime != null && cachedTime != 0) {
                        duration = (currentTime - cachedTime) / 60000.0F;
                        timePrefs.recordDuration(level, duration);
                        durationStore.addSample(level, duration);
                    }
                }
                // Also set for levels that get no stamp, such as 47, so the next broadcast at 47
                // returns early.
                BatteryTimePrefs.cachedLevel = level;
            }
        } catch(Exception e){
            // Any exception is printed and dropped, so the broadcast still returns normally.
            e.printStackTrace();
        }
    }
}
