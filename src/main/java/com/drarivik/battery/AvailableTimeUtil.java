/*
 * Estimates remaining battery minutes for a charge percentage. getAvailableTime starts from
 * per-band discharge durations read through BatteryTimePrefs and fills empty bands from a
 * per-model base time loaded from an asset. It then adds a signed adjustment derived from current
 * device settings and a stored extend time, and clamps the sum to 0..5760. Static fields cache the
 * asset base, the history-based figure and the settings adjustment per level, so repeat calls at
 * one level skip most of the work. Each call persists the result and the level, and triggers the
 * callback registered under key 2.
 */
package com.drarivik.battery;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cmcm.flashlight.MoSecurityApplication;
import com.cmcm.flashlight.notification.CallbackRegistry;
import com.drarivik.kbatterydoctor.util.AppInfo;
import com.drarivik.kbatterydoctor.util.DebugLog;
import com.drarivik.kbatterydoctor.util.DeviceUtil;
import com.drarivik.kbatterydoctor.util.FileLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public final class AvailableTimeUtil {

	public static final boolean debug = DebugLog.isDebug();
	/**
	 * When true, getAvailableTime appends trace lines to avitime_en.txt in the FileLogger log
	 * directory.
	 */
	public static boolean verbose = false;
	/**
	 * 0 means not loaded; once loadBaseAvailableTime stores a non-zero value, that value is
	 * returned without rereading the asset.
	 */
	private static float baseAvailableTime = 0;
	/**
	 * Stays -1 until seeded from the saved last_level, then is compared with each new level to
	 * decide whether the stored extend time is dropped.
	 */
	public static int lastBatteryLevel = -1;
	/**
	 * Level for which availableTimeInXml was computed; the cached figure is reused only when the
	 * level matches and the figure is positive.
	 */
	private static int lastLevelForXml = -1;
	private static int cachedMode = -1;
	private static float currentAvailableTime = -1;
	/**
	 * Settings adjustment in minutes; -1 marks not yet computed, and any negative value is
	 * recomputed on the next call.
	 */
	private static int mTimeBySysStatus = -1;
	// The level that mTimeBySysStatus was computed for.
	private static int mTimeBySysStatusLevel = -1;
	private static float availableTimeInXml = -1;

	private static float cachedTimeFactor = -1;

	/**
	 * Minutes attributed to the ringer volume (notification volume on MIUI),
	 * as the share of the maximum volume.
	 */
	private static int volumeDiffTime(AudioManager audiomanager,
			ContentResolver contentresolver, int batteryPercentage) {

		// Both stay 0 if a NullPointerException is caught, and a zero maximum makes the result 0.
		int volume = 0;
		int maxVolume = 0;
		try {
			// On MIUI the setting is turned on just long enough to read the notification stream and
			// then turned off again. If it was already on, it is left as it is.
			if (com.cmcm.util.DeviceUtil.isMiui()) {
				if (Settings.System.getInt(contentresolver,
						"notifications_use_ring_volume", 0) == 0) {
					Settings.System.putInt(contentresolver,
							"notifications_use_ring_volume", 1);
					volume = audiomanager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
					Settings.System.putInt(contentresolver,
							"notifications_use_ring_volume", 0);
				} else {
					volume = audiomanager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
					maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
				}
			} else {
				volume = audiomanager.getStreamVolume(AudioManager.STREAM_RING);
				maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_RING);
			}
		} catch (NullPointerException e) {
			DebugLog.error(debug, "AvailableTimeUtil", Log.getStackTraceString(e));
		}

		// Ratio of current to maximum volume times 50 minutes, scaled by charge: volume 7 of 14 at
		// 80% gives 0.5 * 50 * 0.8 = 20.
		int diffTime = maxVolume > 0 ? (int) ((volume / (maxVolume * 1.0f)) * 50f * (batteryPercentage / 100f)) : 0;
		return scaleByScreenSize(MoSecurityApplication.getInstance()
				.getApplicationContext(), diffTime);
	}

	/**
	 * Maps a setting type to its minutes at the given percentage. Most types scale a fixed
	 * per-100% figure linearly, truncate, and floor at 1, so 0% still yields 1. Types 7 and 10
	 * derive from screen brightness, and unknown types give 0. Every result passes through
	 * scaleByScreenSize.
	 */
	private static int getModeTimeAdjust(final int typePreference,
			final int batteryPercentage, Context context) {

		int mDuration = 0;

		switch (typePreference) {
		case 1:
			// Example for type 1 at 50%: 31 minutes; at 2% the product 1.24 truncates to 1.
			if (((int) (batteryPercentage * 62f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 62f / 100f);
			}
			break;

		case 2:
			if (((int) (batteryPercentage * 103f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 103f / 100f);
			}
			break;

		case 3:
			if (((int) (batteryPercentage * 197f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 197f / 100f);
			}
			break;

		case 4:
			if (((int) (batteryPercentage * 47f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 47f / 100f);
			}
			break;

		case 5:
			if (((int) (batteryPercentage * 72f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 72f / 100f);
			}
			break;

		// Brightness cost minus the type-4 baseline of 47 per 100%, each floored at 1 and the
		// difference also floored at 1.
		case 7: {
			float brightness = DeviceUtil.getScreenBrightness(context
					.getContentResolver()) * 156 / 255;

			int brightnessCost = (int) (brightness * batteryPercentage / 100f);
			int baseline = (int) (batteryPercentage * 47f / 100f);

			if (brightnessCost <= 1)
				brightnessCost = 1;
			if (baseline <= 1) {
				baseline = 1;
			}

			mDuration = brightnessCost - baseline;

			if (mDuration <= 0) {
				mDuration = 1;
			}
			break;
		}

		case 8:
			if (((int) (batteryPercentage * 62f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 62f / 100f);
			}
			break;

		case 9:

			if (((int) (batteryPercentage * 128f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 128f / 100f);
			}
			break;
		case 6:
			// Multiplying by 0 always leaves 1 here.
			if (((int) (batteryPercentage * 0f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 0f / 100f);
			}
			break;
		// Returns brightnessCost with manual brightness and the baseline with auto brightness.
		// Example at 40% with brightness 128: scaled 78, cost 31 (31.2 truncated), baseline 18
		// (18.8 truncated), so 31 with manual brightness or 18 with auto.
		case 10: {
			int brightness = DeviceUtil.getScreenBrightness(context.getContentResolver());
			boolean autoBrightness = DeviceUtil.isAutoBrightness(context.getContentResolver());

			// brightness * 156 / 255 is integer division before the float conversion. Example: a
			// brightness of 255 gives 156, or 78 at 50%.
			float scaled = brightness * 156 / 255;
			int brightnessCost = (int) (scaled * batteryPercentage / 100f);
			int baseline = (int) (batteryPercentage * 47f / 100f);

			if (brightnessCost <= 1) {
				brightnessCost = 1;
			}
			if (baseline <= 1) {
				baseline = 1;
			}
			// When the brightness part equals the baseline, baseline + 1 is used. This value only
			// matters with auto brightness.
			int autoCost = brightnessCost - baseline == 0 ? baseline + 1 : baseline;

			mDuration = autoBrightness ? autoCost : brightnessCost;
		}
			break;
		case 11: {

			if (((int) (batteryPercentage * 50f / 100f)) <= 1) {
				mDuration = 1;
			} else {
				mDuration = (int) (batteryPercentage * 50f / 100f);
			}

			break;
		}
		}

		// Unknown types, which leave 0 here, are also passed through the large-screen scaling.
		return scaleByScreenSize(context, mDuration);
	}

	/**
	 * On large screens multiplies minutes by 4 / diagonal and truncates, so 40 minutes at diagonal
	 * 8 become 20; other screens and a non-positive diagonal leave the value unchanged.
	 */
	private static int scaleByScreenSize(Context context, int minutes) {

		if (AppInfo.isLargeScreen(context)) {
			float diagonal = (float) AppInfo.getScreenDiagonal(context);
			if (diagonal > 0) {
				float scale = 4f / diagonal;
				scale *= minutes;
				minutes = (int) scale;
			}
		}

		return minutes;

	}

	/**
	 * Looks up the model name in the properties asset. It falls back to a built-in default when
	 * the key is missing or when opening, loading or parsing throws. On large screens it then
	 * scales by 16 / diagonal squared, so diagonal 8 gives a factor of 0.25. A value that ends up
	 * 0 does not count as cached, so the lookup repeats.
	 */
	static float loadBaseAvailableTime(final Context context) {
		if (baseAvailableTime != 0) {
			return baseAvailableTime;
		}

		InputStream is = null;
		AssetManager assetManager = null;

		if (context != null) {
			assetManager = context.getAssets();
		} else {
			// A null context uses the application's assets instead.
			assetManager = MoSecurityApplication.getInstance().getAssets();
		}
		Properties properties = new Properties();
		try {
			is = assetManager.open("battery_available.properties");
			properties.load(is);
			// Locale.US keeps upper-casing independent of the device locale, so keys match the
			// same way on every device.
			String modelName = Build.MODEL.trim().toUpperCase(Locale.US);
			String strDefaultValue = "1217.68926";
			strDefaultValue = properties.getProperty(modelName,
							strDefaultValue);
			baseAvailableTime = Float.parseFloat(strDefaultValue);
		} catch (Exception e) {
			baseAvailableTime = 1217.6892f;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}

		// The scaling runs only on a fresh load, because a non-zero cached value returns early
		// above.
		if (AppInfo.isLargeScreen(context)) {
			float diagonal = (float) AppInfo.getScreenDiagonal(context);
			if (diagonal > 0) {
				baseAvailableTime *= 16 / (diagonal * diagonal);
			}
		}

		return baseAvailableTime;
	}

	/**
	 * Any int is accepted and clamped to 0..100 first. The order matters: the level change is
	 * detected against lastBatteryLevel before the extend time is read into the sum, and
	 * lastBatteryLevel and the saved level are updated only after the result is computed.
	 */
	public static float getAvailableTime(Context context, int batteryPercentage) {
		int batteryLevel;

		DebugLog.debug(debug, "AvailableTimeUtil", "null == targetMode: " + true);

		batteryLevel = batteryPercentage;

		if (batteryLevel > 100) {
			batteryLevel = 100;
		}

		if (batteryLevel < 0) {
			batteryLevel = 0;
		}

		BatteryTimePrefs pref = BatteryTimePrefs.getInstance(context);

		// lastBatteryLevel stays -1 until the last saved level has been read
		if (lastBatteryLevel == -1) {

			// lastSavedLevel is shared with BatteryTimePrefs and set by saveLastLevel, so prefs
			// are read only when nothing has been saved in this process.
			if (BatteryTimePrefs.lastSavedLevel == -1) {
			    BatteryTimePrefs.lastSavedLevel = pref.prefs.getInt("last_level", -1);
			}
			lastBatteryLevel = BatteryTimePrefs.lastSavedLevel;
		}

		//last read level is not equal current level
		if (lastBatteryLevel != batteryLevel) {

			// Both the stored key and the in-memory copy are cleared, so the extend-time term
			// added below is 0 until a new value is stored.
			SharedPreferences.Editor editor = pref.prefs.edit();
			// Clean up to reach target accumulated time
			editor.remove("extend_time");
			pref.extendTime = 0f;
			editor.commit();
		}

		// batteryLevel is already within 0..100 here, so destBattPct ends up equal to it.
		int destBattPct = 100;
		if (batteryLevel <= destBattPct) {
			destBattPct = batteryLevel;
		}

		if (destBattPct < 0) {
			destBattPct = 0;
		}

		float availableTime = 0.0f;
		float displayDuration = 0.0f;

		if (verbose) {
			FileLogger.writeLog(FileLogger.getLogDir(), "avitime_en.txt",
					"getAvailableTimeInXml,mLastLevelForXml:" + lastLevelForXml
							+ ",mAvailableTimeInXml:" + availableTimeInXml);
		}

		int percentage = destBattPct;
		// Reuses the history-based figure when the level has not changed since it was computed.
		if (lastLevelForXml == percentage && availableTimeInXml > 0) {
			displayDuration = availableTimeInXml;
		} else {
			BatteryTimePrefs timePrefs = BatteryTimePrefs
					.getInstance(context);
			// duration[k] holds minutes for the band from k*10 to k*10+10 percent. Band 0 is the
			// sum of the per-percent entries 0..9, and bands 1..9 come from the entries keyed
			// 10..90.
			float[] duration = new float[10];

			float durationLess10 = timePrefs.getTotalDuration(9);

			duration[0] = durationLess10;
			if (verbose) {
				FileLogger.writeLog(FileLogger.getLogDir(), "avitime_en.txt",
						"getDurationLess10:" + durationLess10);
			}

			if (debug)
				DebugLog.log("AvailableTimeUtil",
						"8: " + timePrefs.getTotalDuration(8));

			float deviation = 0;
			// A default of 0 makes unrecorded bands read 0, so the fallback below fills them.
			for (int level = 10; level <= 90; level = level + 10) {
				duration[level / 10] = timePrefs.getDuration(level,
						deviation);
			}

			int mdot = percentage % 10;
			int mi = percentage / 10;

			// Empty bands get a tenth of the base time, and band 0 gets half of that; a base of
			// 1200 gives 120 per band and 60 for band 0.
			for (int k = 0; k < 10; k++) {
				if (duration[k] <= 0){
					duration[k] = loadBaseAvailableTime(context) / 10f;
					if(k==0){
						duration[k]=duration[k]/2f;
					}
				}
				if (verbose) {
					FileLogger.writeLog(FileLogger.getLogDir(),
							"avitime_en.txt", "k:" + k + ",dur[k]:"
									+ duration[k]);
				}
			}

			// Each full band counts at least 60 minutes, but the partial band is not floored.
			// Example at 47% with all bands from a base of 1200: 60 + 3 * 120 = 420, plus 0.7 *
			// 120 = 84, giving 504.
			float MAXTIME0TO10 = 60f;
			for (int i = 0; i < mi; i++) {
				duration[i] = duration[i] < MAXTIME0TO10 ? MAXTIME0TO10
						: duration[i];
				displayDuration += duration[i];
			}

			// At 100% mi is 10 and mdot is 0, so this is skipped and no index past 9 is read.
			if (mdot != 0) {
				displayDuration += duration[mi] * (mdot / 10f);
			}

			// Caps the history part at 5760 minutes, which is 96 hours.
			if (displayDuration > 5760) {
				displayDuration = 5760;
			}

			if (displayDuration < 0) {
				displayDuration = 0;
			}

			lastLevelForXml = percentage;
			availableTimeInXml = displayDuration;
		}

		destBattPct = batteryLevel;
		DebugLog.info(debug, "AvailableTimeUtil", "mLastLevel:" + lastBatteryLevel
				+ "batteryLevel:" + destBattPct + "/availableTimeInXml:"
				+ displayDuration);

		percentage = destBattPct;
		// The status adjustment is computed once per level, since each mode's adjustment scales
		// with it; changes to the settings meanwhile are not reflected. Without an AudioManager, 0
		// is cached.
		if (mTimeBySysStatus < 0 || mTimeBySysStatusLevel != percentage) {
			// Airplane mode, a timeout of 60000 or less, and disabled mobile data, Wi-Fi,
			// Bluetooth, sync, vibration or GPS each add minutes; brightness and ringer volume
			// subtract.
			int minutes = 0;

			AudioManager audiomanager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			if (audiomanager != null) {
				ContentResolver contentresolver = context
						.getContentResolver();

				boolean isWifi = DeviceUtil.isWifiEnabled(context);
				boolean isGPS = DeviceUtil.isGpsEnabled(context);
				boolean isBluetooth = (DeviceUtil.isBluetoothAvailable()) && (DeviceUtil.isBluetoothEnabled());
				boolean isOffline = DeviceUtil.isAirplaneModeOn(contentresolver);
				boolean isAutomaticSync = DeviceUtil.isMasterSyncEnabled();
				boolean isVibrator = false;
				// Any vibrate setting other than off counts as vibration on.
				if (DeviceUtil.getVibrateMode(audiomanager) != AudioManager.VIBRATE_SETTING_OFF) {
					isVibrator = true;
				}
				boolean isGPRS = DeviceUtil.isMobileDataOn(context);
				int destTimeout = DeviceUtil.getScreenOffTimeout(contentresolver);
				// Type 10 gives the brightness cost, which is subtracted from the total below.
				int diffBrightness = getModeTimeAdjust(10, percentage,
						context);

				DebugLog.debug(debug, "AvailableTimeUtil", "live calculate!!!");
				DebugLog.debug(debug, "AvailableTimeUtil", "isWifi: " + isWifi
						+ " isBluetooth: " + isBluetooth + " isOffline: "
						+ isOffline + " isAutomaticSync: " + isAutomaticSync
						+ " isVibrator: " + isVibrator + " isGPRS: " + isGPRS
						+ " destTimeout: " + destTimeout
						+ " diffBrightness: " + diffBrightness);

				minutes = 0;
				if (isOffline) {
					minutes += getModeTimeAdjust(3, percentage, context);
				}
				minutes -= diffBrightness;
				if (destTimeout <= 60000) {
					minutes += getModeTimeAdjust(8, percentage, context);
				}
				if (!isGPRS) {
					minutes += getModeTimeAdjust(2, percentage, context);
				}
				if (!isWifi) {
					minutes += getModeTimeAdjust(1, percentage, context);
				}
				if (!isBluetooth) {
					minutes += getModeTimeAdjust(4, percentage, context);
				}
				if (!isAutomaticSync) {
					minutes += getModeTimeAdjust(5, percentage, context);
				}
				if (!isVibrator) {
					minutes += getModeTimeAdjust(11, percentage, context);
				}
				// GPS is off
				if (!isGPS) {
					minutes += getModeTimeAdjust(9, percentage, context);
				}
				minutes -= volumeDiffTime(audiomanager, contentresolver,
						percentage);
			}

			// Stored even when no AudioManager was available, in which case the adjustment is 0.
			mTimeBySysStatus = minutes;
			mTimeBySysStatusLevel = percentage;
		}
		DebugLog.debug(debug, "AvailableTimeUtil", "mTimeBySysStatus: "
				+ mTimeBySysStatus);

		// The settings adjustment and the extend time can push this sum outside 0..5760, hence the
		// clamp below.
		availableTime = displayDuration + mTimeBySysStatus
				+ pref.getExtendTime();

		if (verbose) {
			FileLogger.writeLog(FileLogger.getLogDir(), "avitime_en.txt",
					"availableTime:" + availableTime + "/batteryLevel:"
							+ batteryLevel + "/timeBySysStatus:"
							+ mTimeBySysStatus + "/pref.getExtendTime:"
							+ pref.getExtendTime() + "/mLastLevel:"
							+ lastBatteryLevel);
		}

		DebugLog.info(debug, "AvailableTimeUtil", "availableTime: "
				+ availableTime + " batteryLevel: " + batteryLevel
				+ " /timeBySysStatus: " + mTimeBySysStatus
				+ " /mAddTimeFromMemCln: " + pref.getExtendTime());

		int minAvailableTime = 0, maxAvailableTime = 5760;

		if (availableTime > maxAvailableTime) {
			availableTime = maxAvailableTime;
		}

		if (availableTime < minAvailableTime) {
			availableTime = minAvailableTime;
		}
		destBattPct = batteryLevel;
		DebugLog.info(debug, "AvailableTimeUtil", "CurrentAviableTime: "
				+ availableTime + " CurrentLevel: " + destBattPct);

		currentAvailableTime = availableTime;
		lastBatteryLevel = destBattPct;

		// Failures to persist are printed and ignored, so the computed value is still returned.
		try {
			SharedPreferences.Editor editor = pref.prefs.edit();
			editor.putFloat("battery_available_time", availableTime);
			editor.commit();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		// Any exception from the callback is swallowed, so it cannot change the result.
		try {
			CallbackRegistry.Callback callback = CallbackRegistry
					.getInstance().callbacks
					.get(2);
			if (callback != null) {
				callback.onTrigger();
			}
		} catch (Exception e) {
		}

		// Persists the level under last_level so a later process can seed lastBatteryLevel from
		// it.
		pref.saveLastLevel(destBattPct);
		return currentAvailableTime;
	}




}
