/*
 * Holds the shared context field and the query-string builder that report senders use to turn a
 * parameter map into key=value pairs joined by &.
 */
package com.drarivik.kbatterydoctor.report;

import android.content.Context;
import android.text.TextUtils;

import com.drarivik.kbatterydoctor.util.DebugLog;

import java.util.HashMap;
import java.util.Iterator;

public abstract class ReportBase {
	protected Context context = null;

	/**
	 * Appends values unencoded, in the map's iteration order. After the first pair, entries with
	 * an empty key or value are skipped. An OutOfMemoryError while looping yields null, which the
	 * sender reports as out_of_memory_.
	 */
	protected static String buildQuery(HashMap<String, String> paramsMap) {
		StringBuffer query = new StringBuffer();
		Iterator<String> keys = paramsMap.keySet().iterator();
		String key = keys.next();
		String value = paramsMap.get(key);
		query.append(key);
		query.append("=");
		query.append(value);
		try {
			while (keys.hasNext()) {
				key = keys.next();
				value = paramsMap.get(key);
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					query.append("&");
					query.append(key);
					query.append("=");
					query.append(value);
				}
			}
		} catch (OutOfMemoryError e) {
			DebugLog.print("data too large: " + paramsMap.toString());
			System.gc();
			return null;
		}
		return query.toString();
	}
}
