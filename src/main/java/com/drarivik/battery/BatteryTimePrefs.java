/*
 * Stores per-level discharge durations and sample counts in a private SharedPreferences file, with
 * static maps in front of it, along with the last level and an extend time. recordDuration folds
 * each accepted sample into a running mean. getDuration and getTotalDuration feed the estimator in
 * AvailableTimeUtil, which treats levels 0..9 as one summed band. getInstance keeps one instance
 * per process, bound to the context from the first call.
 */
package com.drarivik.battery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.drarivik.kbatterydoctor.util.AppInfo;

import java.util.HashMap;

public final class BatteryTimePrefs {

	public static String prefsName = "batteryLevle4Avalible";
	private static BatteryTimePrefs instance;
	public static SparseArray<Long> durationMap = new SparseArray<Long>();

	public Context context;
	public SharedPreferences prefs;
	/**
	 * getTotalDuration returns cachedTotal instead of recomputing only when this is 10 or more and
	 * the total is positive.
	 */
	public static int cachedLevel = -1;
	/**
	 * Keyed by the same strings as prefs; a cached entry takes precedence over the stored one.
	 */
	private static HashMap<String, Float> durationCache = new HashMap<String, Float>();
	private static HashMap<String, Float> countCache = new HashMap<String, Float>();
	
	static int lastSavedLevel = -1;
	private String durationKeyPrefix = "duration_";
	private String countKeyPrefix = "count_";
	private float cachedTotal = 0;
	private final String availableTimeKey = "battery_available_time";
	private final String extendTimeKey = "extend_time";
	private final String lastLevelKey = "last_level";

	private final String historyWeightKey = "history_weight";
	private final String historyDurationWeightKey = "history_duration_weight";
	final float[] weights = new float[] { 1, 1.5f, 3 };
	final float baseWeight = weights[0];

	private BatteryTimePrefs(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so concurrent first calls build a single instance; context arguments after the
	 * first are ignored.
	 */
	public synchronized static BatteryTimePrefs getInstance(Context context) {
		if (instance == null) {
			instance = new BatteryTimePrefs(context);
		}
		return instance;
	}

	/**
	 * Rejects outliers against the current mean, clamps the sample to a range chosen by screen
	 * size and level, then updates the stored mean and count.
	 */
	public final void recordDuration(int level, float newDuration) {
		if (level < 0 || newDuration < 0) {
			return;
		}
		//check avg duration, the time between last charge and current charge
		//can not too long or too short
		final float history = getDuration(level, 0);
		// With a mean of 100, samples from 100/3 up to 200 pass and 250 is dropped; with no mean
		// (0), every sample passes.
		final boolean outOfRange = history > 0 ? (newDuration > 2 * history || newDuration < history / 3)
				: false;
		if (outOfRange) {
			return;
		}
		// large screens use narrower bounds
		if (AppInfo.isLargeScreen(context)) {
		    if (level >= 10) {
                if (newDuration < 20)
                    newDuration = 20;
                if (newDuration > 360)
                    newDuration = 360;
            } else {
                if (newDuration > 20)
                    newDuration = 20;
                if (newDuration < 0)
                    newDuration = 0;
            }
		} else {
		    // Example: a sample of 700 at level 20 on a normal screen is stored as 600.
		    if (level >= 10) {
                if (newDuration < 90)
                    newDuration = 90;
                if (newDuration > 600)
                    newDuration = 600;
            } else {
                if (newDuration > 30)
                    newDuration = 30;
                if (newDuration < 0)
                    newDuration = 0;
            }
		}
		final float count = getCount(level);

		// Running mean: a mean of 100 over 3 samples plus a new 140 gives (300 + 140) / 4 = 110;
		// with mean and count both 0, the sample itself becomes the mean.
		float duration = (history * count + newDuration)
				/ (count + 1.0f);

		final SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(durationKeyPrefix + level, duration);
		durationCache.put(durationKeyPrefix + level, duration);
		boolean result = editor.commit();
		// The count is bumped only when the duration commit reports success.
		if (result) {

			float newCount = getCount(level) + 1;
			final SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putFloat(countKeyPrefix + level, newCount);
            countCache.put(countKeyPrefix + level, newCount);

			editor2.commit();

		}
	}

	/**
	 * The in-memory cache is read first, then prefs, so values recorded before a restart count; a
	 * level with no recorded value returns defaultValue. Negative values become 0.
	 */
	public final float getDuration(int level, float defaultValue) {
	    // read from the in-memory cache
		if (durationCache.get(durationKeyPrefix + level) != null) {
			defaultValue = durationCache.get(durationKeyPrefix + level);
		} else {
			defaultValue = prefs.getFloat(durationKeyPrefix + level, defaultValue);
		}

		if (defaultValue < 0) {
			defaultValue = 0;
		}
		return defaultValue;
	}

	/**
	 * Uses the same lookup order as getDuration; counts are stored as floats and default to 0.
	 */
	private float getCount(int level) {
	    float result = 0;
	    if (countCache.get(countKeyPrefix + level) != null) {
            result = countCache.get(countKeyPrefix + level);
        } else {
            result = prefs.getFloat(countKeyPrefix + level, 0);
        }
	    if (result < 0) {
            result = 0;
        }
	    return result;
	}

	/**
	 * The level argument only needs to be positive. Missing entries default to a two-hundredth of
	 * the base time, so a base of 1200 with no records gives 10 * 6 = 60.
	 */
	public final float getTotalDuration(final int level) {
		if (cachedLevel >= 10 && cachedTotal > 0) {
			return cachedTotal;
		}

		if (level > 0) {
			float defaultDuration = AvailableTimeUtil
					.loadBaseAvailableTime(context) / 100f / 2f;

			cachedTotal = 0;
			// sums the durations of levels 9 down to 0
			for (int k = 9; k >= 0; k--) {
				float duration = getDuration(k,
						defaultDuration);
				cachedTotal += duration;
			}
			return cachedTotal;
		}

		return 0;
	}

	/**
	 * lastSavedLevel is set before the commit, so in-memory readers see the level even if the
	 * commit fails. An ArrayIndexOutOfBoundsException from the commit is reported as false.
	 */
	public final boolean saveLastLevel(int level) {
		lastSavedLevel = level;
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(lastLevelKey, level);
		boolean result = false;
		try {
			result = editor.commit();
		} catch (ArrayIndexOutOfBoundsException e) {
			result = false;
		}
		return result;
	}

	float extendTime = 0;
	private float extraTime = 0;

	/**
	 * 0 means not loaded, so while the value is 0 every call rereads prefs.
	 */
	public final float getExtendTime() {
		if (extendTime == 0) {
			extendTime = prefs.getFloat(extendTimeKey, 0);
		}
		return extendTime;
	}
}
