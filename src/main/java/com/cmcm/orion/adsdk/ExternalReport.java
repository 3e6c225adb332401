/*
 * Forwards ad events to AdEventReporter. The shorter report overloads fill in null extras, null
 * status and error strings, and sid 0. All of them end in the nine-argument form, which wraps
 * showType and adTypeName in a fresh AdData.
 */
package com.cmcm.orion.adsdk;

import com.cmcm.orion.picks.internal.loader.AdData;
import com.cmcm.orion.picks.internal.AdEventReporter;

import java.util.Map;

public class ExternalReport {
    public static void report(String posid, String adTypeName, int showType, String errorcode, String event) {
        report(posid, adTypeName, showType, errorcode, event, null);
    }

    public static void report(String posid, String adTypeName, int showType, String errorcode, String event, Map param) {
        report(posid, adTypeName, showType, errorcode, event, param, null, null, 0);
    }

    public static void report(String posid, String adTypeName, int showType, String errorcode, String event, Map extendParam, String instlstatus, String resourceerrcode, int sid) {
        // The new AdData gets an empty session id and carries only showType and adTypeName; posid
        // and the remaining values go to AdEventReporter as separate arguments.
        AdData mADdata = new AdData();
        mADdata.setSessionId("");
        mADdata.setShowType(showType);
        mADdata.setAdTypeName(adTypeName);
        AdEventReporter.report(posid, mADdata, errorcode, event, extendParam, instlstatus, resourceerrcode, sid);
    }
}
