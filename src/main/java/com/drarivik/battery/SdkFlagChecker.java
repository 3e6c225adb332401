package com.drarivik.battery;

import android.os.Build;

public final class SdkFlagChecker {

	/**
	 * Checks whether the flag bit that applies to the running SDK version is set.
	 */
	public static boolean isSdkFlagSet(int flags) {
		// Below version 9, and for versions 11 to 13, targetFlag stays 0, so the result is always
		// false.
		int targetFlag = 0;

		if (Build.VERSION.SDK_INT >= 9 && Build.VERSION.SDK_INT <= 10) {
			targetFlag = 1073741824;
		} else if (Build.VERSION.SDK_INT >= 14) {
			targetFlag = 524288;
		}

		return (flags & targetFlag) != 0;
	}

}
