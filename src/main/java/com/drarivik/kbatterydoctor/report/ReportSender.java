/*
 * Schedules each report on the application's report Handler, so every queued upload runs on that
 * handler's thread. The posted task finishes the parameters (channel, one-time campaign values,
 * subclass extras), builds the query with buildQuery and performs one HTTP request, then hands a
 * status string to the callback. The static firstRun flag and ReportInfo.delayEnabled are shared
 * by all senders.
 */
package com.drarivik.kbatterydoctor.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.cmcm.flashlight.MoSecurityApplication;
import com.drarivik.kbatterydoctor.config.ReportConfig;
import com.drarivik.kbatterydoctor.util.ChannelUtil;
import com.drarivik.kbatterydoctor.util.DebugLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public abstract class ReportSender extends ReportBase {
	/**
	 * Read once when the class loads, so MoSecurityApplication.reportHandler must be set before
	 * any sender is used.
	 */
	private static final Handler handler;
	private static boolean firstRun = true;
	static {
		handler = MoSecurityApplication.reportHandler;
	}

	static void addChannel(Context applicationContext, HashMap<String, String> params) {
		params.put("channel", ChannelUtil.getChannel(applicationContext));
	}

	/**
	 * Every report is sent by a new InstallReporter, which fixes the base URL and the
	 * REPORT_ACTIVE suffix.
	 */
	public static ReportSender create(Context applicationContext) {
		return new InstallReporter(applicationContext);
	}

	protected abstract void fillParams(HashMap<String, String> param, Context context);

	protected abstract String getBaseUrl();

	public final void sendDelayed(final HashMap<String, String> params, final ReportCallback callback, final HashMap<String, String> inputParams, final long delay) {
		handler.postDelayed(new Runnable() {
			public final void run() {
				String name;
				// The first task to run after delayEnabled was set clears it. It adds the channel
				// only for a delayed report, since an undelayed one already got it in
				// ReportInfo.send.
				if (ReportInfo.delayEnabled) {
					ReportInfo.delayEnabled = false;
					if (delay > 0) {
						ReportSender.addChannel(ReportSender.this.context, params);
					}
				}
				// Runs once per process. The campaign prefs are added to this report and then reset
				// to empty, so each stored value is sent once, on the first run.
				if (firstRun) {
					firstRun = false;
					name = ReportConfig.getInstance(context).prefs.getString("new_campaign", "");
					if (!TextUtils.isEmpty(name)) {
						params.put("gp_nw", name);
						SharedPreferences.Editor editor = ReportConfig.getInstance(context).prefs.edit();
						editor.putString("new_campaign", "");
						editor.commit();
					}
					String channel = ReportConfig.getInstance(context).prefs.getString("debug_campaign", "");
					if (!TextUtils.isEmpty(channel)) {
						params.put("ch_null", channel);
						ReportConfig.getInstance(context).setDebugCampaign("");
					}
				}
				ReportSender.this.fillParams(params, context);
				String query = buildQuery(params);
				// Null means buildQuery ran out of memory, so the upload is skipped.
				if (query == null) {
					callback.onResult(false, "out_of_memory_");
					return;
				} else {
					ReportSender.this.upload(query, callback);
					return;
				}
			}
		}, delay);
	}

	private synchronized void upload(String query, ReportCallback callback) {
		String abbreviatedUrl = "";
		StringBuffer resultBuffer = new StringBuffer();
		StringBuffer logBuffer = new StringBuffer();
		HttpURLConnection connection = null;
		boolean success = false;
		if (TextUtils.isEmpty(query)) {
			logBuffer.append("The data to send is null");
		} else {
			try {
				// query is appended as-is to the base URL, so it must already be a query string.
				URL myURL = new URL(getBaseUrl() + query);
				connection = (HttpURLConnection) myURL.openConnection();
				// getResponseCode sends the request; only HTTP 200 counts as success.
				int responseCode = connection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					success = true;
				} else {
					// For a non-200 reply the final URL is cut to its first 50 characters.
					abbreviatedUrl = connection.getURL().toString();
					if (abbreviatedUrl == null) {
						abbreviatedUrl = "";
					} else if (abbreviatedUrl.length() > 50) {
						abbreviatedUrl = abbreviatedUrl.substring(0, 50);
					}
				}
				// The callback receives rescd_ plus the code, for example rescd_404 with success
				// false. After an exception the message stays empty.
				resultBuffer.append("rescd_").append(responseCode);
				logBuffer.append("rescd_").append(responseCode).append("The current URL is: ").append(abbreviatedUrl);
			} catch (OutOfMemoryError e) {
				logBuffer.append("Connection out of memory").append(e.getMessage());
			} catch (Exception e) {
				logBuffer.append("There is a exception: ").append(e.getMessage());
			} catch (Throwable e) {
				DebugLog.log(false, "OnlineUploader", Log.getStackTraceString(e));
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		// An empty query also reaches here, giving onResult(false, empty string).
		if (callback != null) {
			callback.onResult(success, resultBuffer.toString());
		}
	}
}
