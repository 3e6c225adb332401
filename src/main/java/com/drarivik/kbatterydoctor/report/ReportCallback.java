/*
 * Receives the outcome of one report upload and a short status message.
 */
package com.drarivik.kbatterydoctor.report;

public interface ReportCallback {
	void onResult(boolean loggingSuccess, String message);
}
