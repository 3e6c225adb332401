package com.drarivik.kbatterydoctor.report;

import android.content.Context;

import java.util.HashMap;

/**
 * ReportSender.create returns this sender for every report.
 */
public final class InstallReporter extends ReportSender {
	public InstallReporter(Context context) {
		this.context = context;
	}

	@Override
	protected final void fillParams(HashMap<String, String> params, Context context) {
		// Appends the last callback message with an underscore. For example, a with lastMessage
		// rescd_200 becomes a_rescd_200.
		if (params.containsKey("REPORT_ACTIVE")) {
			String str = params.get("REPORT_ACTIVE");
			params.put("REPORT_ACTIVE", str + "_" + EventReporter.lastMessage);
		}
	}

	@Override
	protected final String getBaseUrl() {
		// Ends with ? so the built query can be appended directly. The setting flashlight.server
		// points it at another server.
		return System.getProperty("flashlight.server", "http://stats.example") + "/?";
	}
}
