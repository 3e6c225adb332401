/*
 * Reporting hooks the host app implements. Each ad format has one method taking an event and a
 * parameter map, and picks, network and QR-code reports take typed arguments instead. The Map
 * parameters are raw types, so the types of their keys and values are not checked at compile time.
 */
package com.cmcm.orion.adsdk;

import java.util.Map;

/**
 * The host app's reporting, handed in through OrionSdk.setReportProxy.
 */
public interface ReportProxy {
    void doNativeReport(Const.Event event, Map params);

    void doBannerReport(Const.Event event, Map params);

    void doVideoReport(Const.Event event, Map params);

    void doSplashReport(Const.Event event, Map params);

    void doBrandSplashReport(Const.Event event, Map params);

    void doBrandVideoCardReport(Const.Event event, Map params);

    void doSplashPreloadReport(Const.Event event, Map params);

    void doBoxReport(Const.Event event, Map params);

    void doBoxPreloadReport(Const.Event event, Map params);

    void doScreenCardReport(Const.Event event, Map params);

    void doPicksReport(String posid, int errorCode, long throughTime, int picksType);

    void doReportNetWorkingPicks(String posid, int responseCode, long apiLoadCost, String data, int lineType);

    void doNetworkingReport(Map params);

    void doQRcmdReport(String posid, byte userStatus, byte opt, String targetUrl, int duration, byte networkType);
}
