/*
 * Keeps SDK-wide state in static fields and routes ad-lifecycle reports to a host-supplied
 * ReportProxy. Initialization records the context, mid and channel id on the calling thread. It
 * then, on BackgroundExecutor, saves the mid, reloads config when the saved copy is stale,
 * registers a screen receiver and starts InternalService. Most report methods build their map
 * through buildBaseParams, which yields posid, adTypeName and loadTime, and buildReportParams,
 * which also adds a non-empty errorcode. Each then merges its own extras, and every method that
 * calls the proxy does nothing until setReportProxy supplies one.
 */
package com.cmcm.orion.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.cmcm.orion.adsdk.Const.Event;
import com.cmcm.orion.picks.internal.loader.AdCacheManager;
import com.cmcm.orion.picks.internal.loader.ConfigManager;
import com.cmcm.orion.utils.BackgroundExecutor;
import com.cmcm.orion.utils.LogUtils;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.internal.InternalService;
import com.cmcm.orion.utils.internal.ReceiverUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Declared abstract with only static members, so it is used through static calls rather than
 * instances.
 */
public abstract class OrionSdk {
    /**
     * Assigned only by the three-argument applicationInit; it stays null until then, and both
     * getMid and the background config reload read it.
     */
    private static String mid;
    private static String channelId;
    private static ReportProxy reportProxy;
    /**
     * Package-private; set by both applicationInit paths and read by the background receiver
     * registration and by doQRcmdReport.
     */
    static Context mContext;
    private static String lon;
    private static String lat;

    private static ImageDownloadListener imageDownloadListener;
    private static boolean testDataModel = false;

    /**
     * Volatile so a write from one thread is seen by readers on other threads; defaults to true
     * until setDelayOpenLandingPage changes it.
     */
    public static volatile boolean mDelayOpenLandingPage = true;

    /**
     * Restarts from the mid that AdCacheManager saved earlier. mContext is stored even when this
     * returns false, for example when no mid has been saved yet; mid and channelId then keep their
     * previous values.
     */
    public static boolean applicationInit(Context context) {
        mContext = context;
        // This local shadows the static mid field, so the check uses the saved value, not what
        // getMid would return.
        String mid = AdCacheManager.getMid();
        if (mContext != null && !TextUtils.isEmpty(mid)) {
            applicationInit(context, mid);
            return true;
        }
        return false;
    }

    /**
     * Delegates with an empty channel id, so getChannelId returns "" after this path.
     */
    public static void applicationInit(final Context context, String mid) {
        applicationInit(context, mid, "");
    }

    /**
     * A Hashtable rejects null keys and values; setTestAppid filters out null and empty strings,
     * and getTestAppId needs a non-null midStr or Hashtable.get throws NullPointerException.
     */
    private static Map testAppIds = new Hashtable();

    /**
     * Validates before changing any state, so an empty or null mid throws and leaves earlier
     * values intact. The fields are set on the calling thread, so getMid returns the new mid as
     * soon as this returns, while saving, config loading and service start run later on the
     * background thread.
     */
    public static void applicationInit(Context context, final String mid, String channelId) {
        if (TextUtils.isEmpty(mid)) {
            throw new IllegalArgumentException("PublisherID cannot be null or empty");
        }
        mContext = context;
        OrionSdk.mid = mid;
        OrionSdk.channelId = channelId;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public final void run() {
                if (!TextUtils.isEmpty(mid)) {
                    AdCacheManager.saveMid(mid);
                }
                // reload the config once the saved one is stale
                if (AdCacheManager.isExpired("config_last_save_time")) {
                    // Calls getMid() when the task runs rather than using the captured mid, so if
                    // another applicationInit ran in between, the newer mid is used.
                    ConfigManager.getInstance().loadConfig(getMid());
                }
                // Reads the static mContext at run time, not the context argument, so it sees the
                // latest value assigned.
                ReceiverUtils.registerScreenReceiver(OrionSdk.mContext);
                InternalService.getInstance().start();
            }
        });
    }

    public static Context getContext() {
        return mContext;
    }

    public static String getMid() {
        return mid;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static void enableLog() {
        LogUtils.on = true;
    }

    public static void setTestEnv() {
        setTestEnvWithReportUrl(null);
    }

    public static void setTestDataModel(boolean test) {
        testDataModel = test;
    }

    public static boolean isTestDataModel() {
        return testDataModel;
    }

    /**
     * Turns on logging and sets AdCacheManager.on; setTestEnv reaches the same effect by passing
     * null.
     */
    public static void setTestEnvWithReportUrl(String analyticsReportUrl) {
        enableLog();
        AdCacheManager.on = true;
    }

    /**
     * Both strings must be non-empty or the call does nothing; a second call for the same midStr
     * replaces the earlier test app id.
     */
    public static void setTestAppid(String midStr, String testAppidStr) {
        if (!TextUtils.isEmpty(midStr) && !TextUtils.isEmpty(testAppidStr)) {
            testAppIds.put(midStr, testAppidStr);
        }
    }

    /**
     * Returns null when no test app id was registered for midStr.
     */
    public static String getTestAppId(String midStr) {
        return (String) testAppIds.get(midStr);
    }

    public static void setDelayOpenLandingPage(boolean isActualImpressionEnabled) {
        mDelayOpenLandingPage = isActualImpressionEnabled;
    }

    public static boolean getDelayOpenLandingPage() {
        return mDelayOpenLandingPage;
    }

    /**
     * The argument order is longitude then latitude, the reverse of the order in which they are
     * stored.
     */
    public static void setLocation(String longitude, String latitude) {
        lat = latitude;
        lon = longitude;
    }

    public static String getLat() {
        return lat;
    }

    public static String getLon() {
        return lon;
    }

    public static void setImageDownloadListener(ImageDownloadListener listener) {
        imageDownloadListener = listener;
    }

    public static ImageDownloadListener getImageDownloadListener() {
        return imageDownloadListener;
    }

    /**
     * Replaces any earlier proxy; passing null turns the proxy-based report methods back into
     * no-ops.
     */
    public static void setReportProxy(ReportProxy proxy) {
        reportProxy = proxy;
    }

    /**
     * Unlike buildReportParams, this always sets errorcode, even to null or "". Config is merged
     * last, so a config entry such as posid = "x" overrides the posId argument.
     */
    public static void doNativeReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc, Map config) {
        if (reportProxy != null) {
            Map params = buildBaseParams(posId, adTypeName, loadCount);
            params.put("errorcode", errorDesc);
            if (config != null && config.size() > 0) {
                params.putAll(config);
            }
            reportProxy.doNativeReport(event, params);
        }
    }

    /**
     * Same errorcode rule as doNativeReport, with no extra entries merged.
     */
    public static void doBannerReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc) {
        if (reportProxy != null) {
            Map params = buildBaseParams(posId, adTypeName, loadCount);
            params.put("errorcode", errorDesc);
            reportProxy.doBannerReport(event, params);
        }
    }

    /**
     * When errorDesc is present, its numeric code becomes a string (e.g. 3 gives "3") plus
     * error_message; with null, both keys are absent. Config is merged afterwards and can override
     * them.
     */
    public static void doVideoReport(Event event, String posId, String adTypeName, long loadCount, InternalAdError errorDesc, Map config) {
        if (reportProxy != null) {
            Map params = buildBaseParams(posId, adTypeName, loadCount);
            if (errorDesc != null) {
                params.put("errorcode", String.valueOf(errorDesc.getErrorCode()));
                params.put("error_message", errorDesc.getErrorMessage());
            }
            if (config != null) {
                params.putAll(config);
            }
            reportProxy.doVideoReport(event, params);
        }
    }

    public static void doDownloadApkReport(Event event, String posId, String adTypeName, long loadCount, InternalAdError errorDesc, Map config) {
    }

    /**
     * errorcode is omitted when errorDesc is null or empty, as for the other buildReportParams
     * callers.
     */
    public static void doSplashReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc) {
        if (reportProxy != null) {
            reportProxy.doSplashReport(event, buildReportParams(posId, adTypeName, loadCount, errorDesc));
        }
    }

    /**
     * Extra params are merged after the base keys, so an entry named errorcode or posid replaces
     * the built one.
     */
    public static void doBrandSplashReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc, Map param) {
        if (reportProxy != null) {
            Map params = buildReportParams(posId, adTypeName, loadCount, errorDesc);
            if (param != null) {
                params.putAll(param);
            }
            reportProxy.doBrandSplashReport(event, params);
        }
    }

    /**
     * loadTime fills the loadCount slot and ends up under the "loadTime" key.
     */
    public static void doBrandVideoCardReport(Event event, String posid, String adTypeName, long loadTime, String errorcode, Map param) {
        if (reportProxy != null) {
            Map params = buildReportParams(posid, adTypeName, loadTime, errorcode);
            if (param != null) {
                params.putAll(param);
            }
            reportProxy.doBrandVideoCardReport(event, params);
        }
    }

    public static void doSplashPreloadReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc) {
        if (reportProxy != null) {
            reportProxy.doSplashPreloadReport(event, buildReportParams(posId, adTypeName, loadCount, errorDesc));
        }
    }

    public static void doBoxReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc) {
        if (reportProxy != null) {
            reportProxy.doBoxReport(event, buildReportParams(posId, adTypeName, loadCount, errorDesc));
        }
    }

    public static void doBoxPreloadReport(Event event, String posId, String adTypeName, long loadCount, String errorDesc) {
        if (reportProxy != null) {
            reportProxy.doBoxPreloadReport(event, buildReportParams(posId, adTypeName, loadCount, errorDesc));
        }
    }

    /**
     * With errorDesc "" the map holds three keys; with "100" it holds four, errorcode = "100"
     * included.
     */
    private static Map buildReportParams(String posId, String adTypeName, long loadCount, String errorDesc) {
        Map params = buildBaseParams(posId, adTypeName, loadCount);
        if (!TextUtils.isEmpty(errorDesc)) {
            params.put("errorcode", errorDesc);
        }
        return params;
    }

    /**
     * Makes a new HashMap on each call, so callers may add to it freely; loadCount is stored as a
     * decimal string, e.g. 1500 gives "1500".
     */
    private static Map buildBaseParams(String posId, String adTypeName, long loadCount) {
        Map params = new HashMap();
        params.put("posid", posId);
        params.put("adTypeName", adTypeName);
        params.put("loadTime", String.valueOf(loadCount));
        return params;
    }

    /**
     * Needs a non-empty posid as well as a proxy, or nothing is sent.
     */
    public static void doReportPicks(String posid, int errorCode, long throughTime, int picksType) {
        if (!TextUtils.isEmpty(posid) && reportProxy != null) {
            reportProxy.doPicksReport(posid, errorCode, throughTime, picksType);
        }
    }

    public static void doReportNetWorkingPicks(String posid, int responseCode, long apiLoadCost, String data, int lineType) {
        if (!TextUtils.isEmpty(posid) && reportProxy != null) {
            reportProxy.doReportNetWorkingPicks(posid, responseCode, apiLoadCost, data, lineType);
        }
    }

    /**
     * The map is filled even when no proxy is set, and is then simply dropped.
     */
    public static void doNetworkingReport(String pos, String source, String error) {
        HashMap params = new HashMap();
        params.put("pos", pos);
        params.put("source", source);
        params.put("error", error);
        if (reportProxy != null) {
            reportProxy.doNetworkingReport(params);
        }
    }

    /**
     * The int network type is cast to byte, so only its low 8 bits reach the proxy.
     */
    public static void doQRcmdReport(String posid, byte userStatus, byte opt, String targetUrl, int duration) {
        if (reportProxy != null) {
            reportProxy.doQRcmdReport(posid, userStatus, opt, targetUrl, duration, (byte) NetworkUtils.getNetworkType(mContext));
        }
    }

    /**
     * Builds the same map as doVideoReport, with the same errorcode, error_message and override
     * rules, but sends it to doScreenCardReport.
     */
    public static void doScreenCardReport(Event event, String posId, String adTypeName, long loadCount, InternalAdError errorDesc, Map config) {
        if (reportProxy != null) {
            Map params = buildBaseParams(posId, adTypeName, loadCount);
            if (errorDesc != null) {
                params.put("errorcode", String.valueOf(errorDesc.getErrorCode()));
                params.put("error_message", errorDesc.getErrorMessage());
            }
            if (config != null) {
                params.putAll(config);
            }
            reportProxy.doScreenCardReport(event, params);
        }
    }
}
