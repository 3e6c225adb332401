/*
 * Identifies a toggleable tracker by the id "3" and builds a one-field JSON payload that carries
 * the given enable type under the key "pcN".
 */
package com.cmcm.apprun.tracker;

import com.cmcm.dmc.core.DmcLog;

import org.json.JSONObject;

public class ReportPayload extends ToggleableTracker {
	@Override
	public final String getTrackerId() {
		return "3";
	}

	public static JSONObject buildPayload(String enableType) {

        try {
			JSONObject jo = new JSONObject();
			jo.put("pcN",enableType);

			return jo;
        } catch (Exception ex) {
            DmcLog.logMessage("ReceiverInstApp", ex.getMessage() + "");
        }
        // Null is returned only when building the JSON throws, after the message is logged, so
        // callers must handle a null payload.
        return null;
    }
}
