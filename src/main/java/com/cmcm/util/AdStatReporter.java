/*
 * Sends an ad-state event with its state, placement id and error code to EventReporter. The work
 * runs on BackgroundThread, so the caller is never blocked.
 */
package com.cmcm.util;

import com.cmcm.flashlight.MoSecurityApplication;
import com.drarivik.kbatterydoctor.report.EventReporter;

import java.util.HashMap;

public final class AdStatReporter {
    
    public static void reportAdState(final String eventName, final int state, final int errorCode, final String posId) {
        BackgroundThread.post(new Runnable() {
            @Override
            public void run() {

                try {
                    // The state and error code are stored as strings. Any exception from building
                    // or sending the map is swallowed, so a failed report is simply dropped.
                    HashMap infoc = new HashMap();
                    infoc.put("key_ad_state", "" + state);
                    infoc.put("key_ad_posid", posId);
                    infoc.put("key_ad_error_code", "" + errorCode);
                    
                    EventReporter.report(MoSecurityApplication.getInstance(), eventName, infoc);
                } catch (Exception e) {
                }
            }
        });
    }
}
