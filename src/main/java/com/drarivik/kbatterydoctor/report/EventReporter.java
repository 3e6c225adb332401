/*
 * Builds user-event reports, such as button clicks and color views, into string maps and hands
 * them to ReportInfo for upload. Every report shares one callback that stores the last upload
 * message in lastMessage, which InstallReporter appends to REPORT_ACTIVE, and counts failed
 * uploads.
 */
package com.drarivik.kbatterydoctor.report;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.kbatterydoctor.util.AppPreferences;

import java.util.HashMap;
import java.util.Map;

public final class EventReporter {
	public static String lastMessage = "";

	private static Context appContext;
	/**
	 * After 25 counted failures, the 26th failure writes the current time to report_active_time_v5
	 * and restarts the count. Successes leave the count as it is. The callback relies on
	 * appContext, which report sets before any upload is sent.
	 */
	private static ReportCallback callback = new ReportCallback() {
		private int failCount = 0;

		public final void onResult(boolean success, String message) {
			if (!success) {
				if (failCount < 25) {
					failCount += 1;
				} else {
					try {
						AppPreferences appPreferences = AppPreferences.getInstance(appContext);
						long now = appPreferences.timestamp = System.currentTimeMillis();
						SharedPreferences.Editor editor = appPreferences.defaultPrefs.edit();
						editor.putLong("report_active_time_v5", now);
						editor.commit();
						failCount = 0;
					} catch (Exception e) {
					}
				}
			}
			if (message != null) {
				lastMessage = message;
			}
		}
	};

	public static void reportButtonClick(Context context, int buttonIndex, int curLight, int nextLight, int delays) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("button_click_type", String.valueOf(buttonIndex));
		params.put("light_status_last", String.valueOf(curLight));
		params.put("light_status_current", String.valueOf(nextLight));
		params.put("light_show_second", String.valueOf(delays));
		report(context, "cmfl_button_click", params);
	}

	public static void reportColorShow(Context context, int selectedColorIndex, int initTime) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("light_show_second", String.valueOf(initTime));
		params.put("color_view_index", String.valueOf(selectedColorIndex));
		report(context, "cmfl_color_show", params);
	}

	/**
	 * Adds click and busi_type to the caller's map in place. The map must be a HashMap, since
	 * ReportInfo.send casts it; any other type ends in onResult(false, Exception_occur).
	 */
	public static void report(Context context, String message, Map<String, String> params) {
		appContext = context.getApplicationContext();
		if (message != null) {
			params.put("click", message);
		}
		params.put("busi_type", "2");
		ReportInfo.getInstance(appContext).send(params, callback);
	}
}
