/*
 * Collects device and app details common to every report, merges them into the event's parameters
 * and schedules the upload through a ReportSender. getInstance must run before send, because only
 * the constructor sets the static appContext that send and buildCommonParams use. When
 * delayEnabled is set, the upload waits 30 seconds and the sender adds the channel itself;
 * otherwise the channel is added here and the upload is posted at once.
 */
package com.drarivik.kbatterydoctor.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.drarivik.kbatterydoctor.util.AppInfo;
import com.drarivik.kbatterydoctor.util.AppPreferences;
import com.drarivik.kbatterydoctor.util.DeviceUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public final class ReportInfo {
	private static Context appContext;
	private static ReportInfo instance = null;
	private static boolean sending = true;
	public static boolean delayEnabled;

	private ReportInfo(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * Lazily creates the single instance; a later call's context is ignored, so appContext comes
	 * from the first caller.
	 */
	public synchronized static ReportInfo getInstance(Context context) {
		if (instance == null) {
			instance = new ReportInfo(context);
		}
		return instance;
	}

	public static void send(Object paramsMap, ReportCallback callback) {
		sending = true;
		HashMap<String, String> commonParams = buildCommonParams();
		try {
			HashMap<String, String> hashMap;
			ReportSender sender = ReportSender.create(appContext);

			if (paramsMap == null) {
				hashMap = new HashMap<String, String>();
			} else {
				hashMap = (HashMap<String, String>) paramsMap;
			}
			HashMap<String, String> inputParams = new HashMap<String, String>(hashMap);
			// Common values overwrite event values with the same key; for example, an event's own
			// brand entry is replaced.
			hashMap.putAll(commonParams);
			if (delayEnabled) {
				sender.sendDelayed(hashMap, callback, inputParams, 30000L);
			} else {
				ReportSender.addChannel(appContext, hashMap);
				sender.sendDelayed(hashMap, callback, inputParams, 0L);
			}
		} catch (Exception e) {
			// Any exception here, such as a map that is not a HashMap, is reported as a failed
			// upload.
			callback.onResult(false, "Exception_occur");
			return;
		}
	}

	// 得到通用的参数
	private static HashMap<String, String> buildCommonParams() {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		AppPreferences.getInstance(appContext);
		String androidId = DeviceUtil.getAndroidId();
		if (androidId == null) {
			androidId = "";
		}
		paramsMap.put("androidid", androidId);
		paramsMap.put("mcc", "" + DeviceUtil.getMobileCountryCode(appContext));
		paramsMap.put("mnc", "" + DeviceUtil.getMobileNetworkCode(appContext));
		paramsMap.put("kvercode", String.valueOf(AppInfo.getVersionCode(appContext)));
		String locale = Locale.getDefault().getLanguage();
		if (locale == null) {
			locale = "";
		}
		paramsMap.put("cl", locale);
		if (Build.BRAND != null) {
			paramsMap.put("brand", Build.BRAND);
		} else {
			paramsMap.put("brand", "");
		}
		String model = "";
		try {
			// Encoding errors, or a null model, leave mode as an empty string.
			model = URLEncoder.encode(Build.MODEL, "utf-8");
		} catch (Exception e) {

		}
		paramsMap.put("mode", model);
		// rom is 1 for a system app or an update of one.
		boolean isSystemApp = (appContext.getApplicationInfo().flags
				& (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
		paramsMap.put("rom", isSystemApp ? "1" : "0");
		paramsMap.put("kbdver", AppInfo.getVersionName(appContext));
		paramsMap.put("osver", "" + Build.VERSION.SDK_INT);
		return paramsMap;

	}
}
