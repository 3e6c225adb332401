package com.drarivik.battery;

import android.os.BatteryStats;
import android.os.Build;

public final class SdkFlagChecker {

	/**
	 * Checks whether the history states carry the battery-plugged bit, which moved between SDK
	 * versions.
	 */
	public static boolean isPluggedFlagSet(int flags) {
		// Below version 9, and for versions 11 to 13, targetFlag stays 0, so the result is always
		// false.
		int targetFlag = 0;

		if (Build.VERSION.SDK_INT >= 9 && Build.VERSION.SDK_INT <= 10) {
			targetFlag = 1073741824;
		} else if (Build.VERSION.SDK_INT >= 14) {
			targetFlag = BatteryStats.HistoryItem.STATE_BATTERY_PLUGGED_FLAG;
		}

		return (flags & targetFlag) != 0;
	}

}
