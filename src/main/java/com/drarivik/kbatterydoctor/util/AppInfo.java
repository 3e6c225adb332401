/*
 * Static helpers that read and cache facts about the app and the device: the package version name
 * and code, a label combining both, the screen diagonal in inches with a large-screen test, and
 * whether a network is available. Each cache is a static field filled on the first successful
 * lookup. A failed lookup leaves its cache at the empty value, so the next call tries again.
 */
package com.drarivik.kbatterydoctor.util;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cmcm.flashlight.MoSecurityApplication;

public final class AppInfo {
	private static String cachedVersionName;
	
	private static String cachedVersion;

	private static int cachedVersionCode;

	public static double screenDiagonal;
	static {
		// -1 marks the version code as not yet read; getVersionCode queries again while it holds
		// this value.
		cachedVersionCode = -1;
	}

	public static String getVersionName(final Context context) {
		if (context == null) {
			return null;
		}
		if (AppInfo.cachedVersionName == null) {
			// The component's package is the context's own package, so this reads the running
			// app's PackageInfo.
			final ComponentName componentName = new ComponentName(context,
					context.getClass());
			try {
				AppInfo.cachedVersionName = context.getPackageManager()
						.getPackageInfo(componentName.getPackageName(), 0).versionName;
			} catch (Exception ex) {
				AppInfo.cachedVersionName = null;
			}
		}
		return AppInfo.cachedVersionName;
	}

	public static String getVersionLabel() {
		final MoSecurityApplication instance = MoSecurityApplication
				.getInstance();
		// Produces "name(code)", for example "2.1(34)". If a lookup fails, "null" or -1 appears in
		// its place.
		return loadVersionName(instance) + "(" + getVersionCode(instance) + ")";
	}

	public static boolean isLargeScreen(final Context context) {
		return getScreenDiagonal(context) > 6.0;
	}

	public static double getScreenDiagonal(final Context context) {
		// 0.0 means not computed yet; without a window service or a display the value stays 0.0
		// and is computed again on the next call.
		if (AppInfo.screenDiagonal != 0.0) {
			return AppInfo.screenDiagonal;
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			final Display defaultDisplay = windowManager.getDefaultDisplay();
			if (defaultDisplay != null) {
				defaultDisplay.getMetrics(displayMetrics);
				final int widthPixels = displayMetrics.widthPixels;
				final int heightPixels = displayMetrics.heightPixels;
				final int densityDpi = displayMetrics.densityDpi;
				// Width and height in inches. Example: 1080 x 1920 pixels at 480 dpi gives 2.25
				// and 4.0, and sqrt(5.0625 + 16) is about 4.59 inches, below the 6.0 threshold of
				// isLargeScreen.
				final float n = (float) widthPixels / densityDpi;
				final float n2 = (float) heightPixels / densityDpi;
				AppInfo.screenDiagonal = Math.sqrt(n * n + n2 * n2);
			}
		}
		return AppInfo.screenDiagonal;
	}

	private static String loadVersionName(final Context context) {
		// Uses a cache separate from getVersionName's, and an empty version name counts as unset,
		// so it is read again.
		if (!TextUtils.isEmpty(AppInfo.cachedVersion)) {
			return AppInfo.cachedVersion;
		}
		if (context == null) {
			return null;
		}
		final ComponentName componentName = new ComponentName(context,
				context.getClass());
		try {
			AppInfo.cachedVersion = context.getPackageManager()
					.getPackageInfo(componentName.getPackageName(), 0).versionName;
		} catch (Exception ex) {
			return null;
		}
		return AppInfo.cachedVersion;
	}

	public static int getVersionCode(final Context context) {
		if (AppInfo.cachedVersionCode == -1) {
			if (context == null) {
				AppInfo.cachedVersionCode = -1;
				return -1;
			}
			final ComponentName componentName = new ComponentName(context,
					context.getClass());
			try {
				AppInfo.cachedVersionCode = context.getPackageManager()
						.getPackageInfo(componentName.getPackageName(), 0).versionCode;
			} catch (Exception ex) {
				AppInfo.cachedVersionCode = -1;
				return -1;
			}
		}
		return AppInfo.cachedVersionCode;
	}

	public static boolean isNetworkAvailable(final Context context) {
		try {
			if (context != null) {
				final ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				// A null active network means no default network, which returns false; any
				// exception also returns false.
				return connectivityManager != null
						&& connectivityManager.getActiveNetworkInfo() != null
						&& connectivityManager.getActiveNetworkInfo()
								.isAvailable();
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}
}
