/*
 * Loads splash ads for one placement, picks those that pass local filters and frequency limits,
 * downloads their material and builds a view to show. Public load or preload sets the shared
 * loadMode and listener, validateParams and startLoad send one AdRequest, and its callback filters
 * the results before loadMaterial tries the candidates one by one. In LOAD mode the first
 * candidate whose material loads and whose view sets up goes to the load listener. In PRELOAD mode
 * material is fetched until preloadCount succeed or the candidates run out. All failures go
 * through notifyFailure, which uses loadMode to pick the listener to call, and every stage reports
 * events through doReport.
 */
package com.cmcm.orion.picks.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.cmcm.orion.adsdk.AdStatus;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.InternalAdError;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.core.AdEventReporter;
import com.cmcm.orion.picks.core.AdRequest;
import com.cmcm.orion.picks.core.data.AdCacheManager;
import com.cmcm.orion.picks.core.data.AdData;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.BoxReportCodes;
import com.cmcm.orion.picks.impl.HtmlSplashView;
import com.cmcm.orion.picks.impl.ImageSplashView;
import com.cmcm.orion.picks.impl.MaterialInfo;
import com.cmcm.orion.picks.impl.MaterialLoader;
import com.cmcm.orion.picks.impl.ReportDispatcher;
import com.cmcm.orion.picks.impl.SplashView;
import com.cmcm.orion.picks.impl.VideoSplashView;
import com.cmcm.orion.picks.impl.init.AdInitializer;
import com.cmcm.orion.utils.AsyncTasks;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance handles one placement, and one request at a time is guarded by loadState. Setters
 * such as the forbidden flags, limits and preload count must be called before load or preload,
 * because the filtering reads them during the request callback.
 */
public class BrandSplashAd {
    static final String TAG = BrandSplashAd.class.getSimpleName();
    /**
     * Number of ads asked for in each AdRequest through setRequestCount; shared by all instances.
     */
    private static int maxAdCount = 20;
    Activity activity;
    /**
     * Start of the latest load call; BS_LOAD_SUCCESS and BS_LOAD_FAIL report their durations from
     * this value.
     */
    long loadStartTime;
    /**
     * Start of the latest preload call; durations for the BS_PRELOAD_* reports are measured from
     * here.
     */
    long preloadStartTime;
    /**
     * Set when startLoad sends the request; the LOAD_PICKS_AD_* reports measure their durations
     * from it.
     */
    long adRequestTime;
    BrandSplashAdLoadListener loadListener;
    BrandSplashAdPreloadListener preloadListener;
    Context mContext;
    BrandSplashAdListener listener;
    /**
     * View built by the latest LOAD-mode material success, or null when that view failed setup;
     * onPause, onResume and destroy are passed on to it.
     */
    SplashView currentView;
    /**
     * Assigned only when a view is ready, and a new load does not clear it. Every doReport call
     * passes it to ReportDispatcher, so reports made before a new view is ready carry the earlier
     * ad or null.
     */
    AdData currentAd;
    private String posId;
    private Runnable timeoutTask;
    private boolean pending = false;
    /**
     * Incremented on every material success, including LOAD-mode successes whose view then fails
     * setup. PRELOAD compares it with preloadCount and passes it to the listener.
     */
    int loadedCount = 0;
    /**
     * Number of material loads PRELOAD aims for before reporting success; setPreloadCount ignores
     * negative values.
     */
    int preloadCount = 2;
    /**
     * Passed to ImageSplashView through getAdShowTime; setAdShowTime ignores values that are not
     * positive.
     */
    private int adShowTime = 5;
    private boolean imageOnlyWifi = false;
    private boolean videoOnlyWifi = true;
    private boolean fullscreen = true;
    /**
     * Local cap on shows, used by isFrequencyLimited only when the server cap is not positive; 0
     * means no local cap.
     */
    private int maxShowNumber = 0;
    /**
     * Local cap on skips, with the same fallback rule as maxShowNumber; 0 means no local cap.
     */
    private int skipMaxNumber = 0;
    /**
     * Set by the latest load or preload call and read by the asynchronous callbacks when they run.
     * It decides both the listener that notifyFailure calls and the events it reports.
     */
    LoadMode loadMode = LoadMode.LOAD;
    LoadState loadState = LoadState.IDLE;
    /**
     * Makes the onAdLoaded filter drop show type 4009, the type that becomes an ImageSplashView.
     */
    boolean imageAdForbidden = false;
    /**
     * Makes the filter drop show type 50012, the type built as a VideoSplashView.
     */
    boolean videoAdForbidden = false;
    /**
     * Makes the filter drop show type 4011, the type built as an HtmlSplashView.
     */
    boolean imageVideoForbidden = false;

    /**
     * Receives the value of loadedCount at the moment the UI-thread runnable runs.
     */
    public interface BrandSplashAdPreloadListener extends ErrorCallback {
        void onLoadSuccess(int count);
    }

    /**
     * Receives the ready SplashView together with the show type of the ad behind it.
     */
    public interface BrandSplashAdLoadListener extends ErrorCallback {
        void onLoadSuccess(View view, int type);
    }

    /**
     * Shared supertype of both load listeners, so notifyFailure can call either one through a
     * single reference.
     */
    public interface ErrorCallback {
        void onFailed(int error);
    }

    /**
     * The user-facing events of a shown ad; loadMaterial wraps this listener so that each event is
     * reported before it is forwarded.
     */
    public interface BrandSplashAdListener {
        void onFinished();

        void onImpression();

        void onLearnMore();

        void onSkip();
    }

    /**
     * Chooses which listener gets the results and which report events are used.
     */
    enum LoadMode {
        LOAD,
        PRELOAD
    }

    /**
     * startLoad rejects a new load with 120 while the state is LOADING_AD or LOADING_MATERIAL.
     */
    enum LoadState {
        IDLE(0),
        LOADING_AD(1),
        AD_LOADED(2),
        LOADING_MATERIAL(3),
        MATERIAL_LOADED(4),
        READY(5),
        ERROR(6);

        private int mValue;

        private LoadState(int value) {
            mValue = value;
        }
    }

    /**
     * Registers a cache time of 3600 with AdCacheManager for this placement. If AdInitializer has
     * not yet run, it starts AdInitializer.init asynchronously and returns without waiting for it.
     */
    public BrandSplashAd(Context context, String posId, BrandSplashAdListener listener) {
        this.mContext = context;
        this.posId = posId;
        this.listener = listener;

        AdCacheManager.setCacheTime(posId, 3600L);
        if (!AdInitializer.initialized) {
            AsyncTasks.runAsync(new Runnable() {

                @Override
                public void run() {
                    AdInitializer.init(mContext);
                }
            });
        }
    }

    /**
     * The stored activity is preferred over mContext as the context for building splash views.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return this.activity;
    }

    /**
     * The mode and listener are set before the version check on purpose. notifyFailure picks its
     * callback by loadMode, so the 130 failure must already be routed to this listener. The
     * activity is stored only once the version check has passed.
     */
    public void load(android.app.Activity activity, BrandSplashAdLoadListener listener) {
        this.loadMode = LoadMode.LOAD;
        this.loadListener = listener;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyFailure(130);
            return;
        }

        this.activity = activity;

        loadStartTime = System.currentTimeMillis();

        // Reported before validation, so a BS_LOAD event is sent even when the load then fails in
        // validateParams or startLoad.
        doReport(Const.Event.BS_LOAD, 0, 0);
        if (validateParams()) {
            startLoad();
        }
    }

    /**
     * Works like load but stores no activity. Success here only counts the material loads and does
     * not set currentAd or currentView.
     */
    public void preload(BrandSplashAdPreloadListener listener) {
        this.loadMode = LoadMode.PRELOAD;
        this.preloadListener = listener;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            notifyFailure(130);
            return;
        }

        preloadStartTime = System.currentTimeMillis();
        doReport(Const.Event.BS_PRELOAD, 0, 0);
        if (validateParams()) {
            startLoad();
        }
    }

    /**
     * True only when a loaded ad exists and it is still available, the network is up and the ad is
     * not over its frequency limit. PRELOAD leaves currentAd unchanged, so only an earlier LOAD
     * can make this true.
     */
    public boolean canShow() {
        return currentAd != null && currentAd.isAvailAble() && NetworkUtils.isNetworkAvailable(mContext)
                && !isFrequencyLimited(currentAd);
    }

    /**
     * A value of 0 still fetches one material. The comparison with loadedCount runs only after a
     * success, and at that point 1 >= 0 ends the preload.
     */
    public void setPreloadCount(int count) {
        if (count >= 0) {
            preloadCount = count;
        }
    }

    /**
     * Only forwards to the current view; does nothing before a view exists.
     */
    public void onPause() {
        if (currentView != null) {
            currentView.onPause();
        }
    }

    public void onResume() {
        if (currentView != null) {
            currentView.onResume();
        }
    }

    /**
     * Fails with 138 when the placement id is empty or no context is set; callers go on to
     * startLoad only on true.
     */
    private boolean validateParams() {
        if (TextUtils.isEmpty(posId) || mContext == null) {
            notifyFailure(138);
            return false;
        }

        return true;
    }

    /**
     * Checks the network first, so while offline the state is not touched and 115 is reported.
     */
    private void startLoad() {
        if (!NetworkUtils.isNetworkAvailable(mContext)) {
            notifyFailure(115);
            return;
        }

        // a new load may only start while no ad request or material load is under way
        if (loadState == LoadState.LOADING_AD || loadState == LoadState.LOADING_MATERIAL) {
            notifyFailure(120);
            return;
        }
        // Set before the request is sent, so a second load or preload that arrives while this one
        // is running is rejected with 120.
        loadState = LoadState.LOADING_AD;

        adRequestTime = System.currentTimeMillis();
        doReport(Const.Event.LOAD_PICKS_AD_START, 0, 0);
        AdRequest request = new AdRequest(posId);
        // prepare runs before the count and preload flag are set on the request, and load is
        // called last, after the callback is attached.
        request.prepare();

        request.setRequestCount(maxAdCount);
        if (this.loadMode == LoadMode.PRELOAD) {
            request.setPreload(true);
        }

        request.setCallback(new AdLoader.AdLoadCallback() {
            @Override
            public void onAdLoaded(AdEventReporter result) {
                loadState = LoadState.AD_LOADED;

                List<AdData> list = result.getAdList();
                // A copy, so removing filtered ads does not change the list held by the reporter.
                ArrayList<AdData> validAds = new ArrayList<AdData>(list);
                // An empty response fails with 125 and leaves loadState at AD_LOADED. Because that
                // is neither loading state, a new load can start afterwards.
                if (validAds.isEmpty()) {
                    notifyFailure(125);
                    return;
                }

                // LOAD_PICKS_AD_SUCCESS means the server returned ads, even if the filter below
                // rejects all of them.
                doReport(Const.Event.LOAD_PICKS_AD_SUCCESS, 0, System.currentTimeMillis() - adRequestTime);
                // 过滤无效ad
                Iterator<AdData> iterator = validAds.iterator();
                while (iterator.hasNext()) {
                    AdData adData = iterator.next();
                    boolean value = true;
                    if (adData == null) {
                        value = false;
                    } else if (isFrequencyLimited(adData)) {
                        doReport(Const.Event.BS_LIMITE_FREQUENCY, 0, 0);
                        value = false;
                    } else {
                        // A kept ad needs its own content field to be non-empty and its forbidden
                        // flag to be off. Type 4009 needs an image URL, while 4011 and 50012 need
                        // HTML; any other show type is dropped. For example, a 4011 ad that has
                        // HTML is still dropped while imageVideoForbidden is true.
                        switch (adData.getAppShowType()) {
                            case 4009:
                                if (TextUtils.isEmpty(adData.getImageUrl()) || imageAdForbidden) {
                                    value = false;
                                }
                                break;
                            case 4011:
                                if (TextUtils.isEmpty(adData.getHtml()) || imageVideoForbidden) {
                                    value = false;
                                }
                                break;
                            case 50012:
                                if (TextUtils.isEmpty(adData.getHtml()) || videoAdForbidden) {
                                    value = false;
                                }
                                break;

                            default:
                                value = false;
                                break;
                        }
                    }

                    // Dropped ads, null entries aside, are reported as abandoned. They are removed
                    // through the iterator so the loop can keep going.
                    if (value == false) {
                        if (adData != null) {
                            abandonAd(adData);
                        }
                        iterator.remove();
                    }
                }

                // When the filter removes every ad, two reports follow: LOAD_PICKS_AD_FAIL with
                // 146 here, then BS_LOAD_FAIL or BS_PRELOAD_FAIL with 121 inside notifyFailure.
                if (validAds.isEmpty()) {
                    doReport(Const.Event.LOAD_PICKS_AD_FAIL, 146,
                            System.currentTimeMillis() - adRequestTime);
                    notifyFailure(121);
                } else {
                    loadMaterial(validAds);
                }
            }

            @Override
            public void onFailed(AdEventReporter result) {
                // The request's own error code is both reported and passed to the listener. The
                // ERROR state lets a later call start a new load.
                doReport(Const.Event.LOAD_PICKS_AD_FAIL, result.getErrorCode(), System.currentTimeMillis()
                        - adRequestTime);
                loadState = LoadState.ERROR;
                notifyFailure(result.getErrorCode());
            }
        });
        request.load();
    }

    /**
     * Takes the first remaining candidate and loads its material. Each callback path either ends
     * the load or calls this method again with the same, shorter list, so at most one material
     * load per instance is running at a time.
     */
    private void loadMaterial(final List<AdData> list) {
        loadState = LoadState.LOADING_MATERIAL;

        if (list != null && !list.isEmpty()) {
            // Removing the head on every call is what lets the retries end: each retry sees one
            // fewer candidate, and an empty list stops the chain.
            final AdData adData = list.remove(0);
            MaterialLoader.load(this, mContext, adData, new AdLoader.MaterialLoadCallback() {

                @Override
                public void onSuccess(final HashMap materials, final MaterialInfo material) {
                    // This material load is over; trying the next candidate starts another.
                    loadState = LoadState.MATERIAL_LOADED;
                    loadedCount++;

                    switch (loadMode) {
                        case LOAD:
                            // Each view event is reported with its BoxReportCodes value before it
                            // reaches the caller's listener. The null checks matter because
                            // destroy clears that listener.
                            BrandSplashAdListener listener = new BrandSplashAdListener() {

                                @Override
                                public void onImpression() {
                                    doReport(Const.Event.BS_IMPRESSION, BoxReportCodes.CODE_IMPRESSION, 0);
                                    if (BrandSplashAd.this.listener != null) {
                                        BrandSplashAd.this.listener.onImpression();
                                    }
                                }

                                @Override
                                public void onSkip() {
                                    doReport(Const.Event.BS_SKIP, BoxReportCodes.CODE_SKIP, 0);
                                    if (BrandSplashAd.this.listener != null) {
                                        BrandSplashAd.this.listener.onSkip();
                                    }
                                }

                                @Override
                                public void onLearnMore() {
                                    doReport(Const.Event.BS_LEARN_MORE, BoxReportCodes.CODE_LEARN_MORE, 0);
                                    if (BrandSplashAd.this.listener != null) {
                                        BrandSplashAd.this.listener.onLearnMore();
                                    }
                                }

                                @Override
                                public void onFinished() {
                                    doReport(Const.Event.BS_FINISHED, BoxReportCodes.CODE_FINISHED, 0);
                                    if (BrandSplashAd.this.listener != null) {
                                        BrandSplashAd.this.listener.onFinished();
                                    }
                                }
                            };

                            // prefer the activity as the view's context
                            Context context = activity != null ? activity : mContext;
                            SplashView splashView = null;
                            // A null context, ad or material map leaves splashView null, so the
                            // code moves on to the next candidate.
                            if (context != null && adData != null && materials != null) {
                                switch (adData.getAppShowType()) {
                                    case 4009: {
                                        ImageSplashView imageView = new ImageSplashView(context);
                                        splashView = imageView;
                                        imageView.setListener(listener);
                                        imageView.setShowTime(getAdShowTime());
                                        // A view whose setup returns false is thrown away in the
                                        // same way as an unknown show type.
                                        if (!imageView.setup(BrandSplashAd.this, getPosId(), adData, materials)) {
                                            splashView = null;
                                        }
                                        break;
                                    }
                                    case 4011: {
                                        HtmlSplashView htmlView = new HtmlSplashView(context);
                                        splashView = htmlView;
                                        htmlView.setListener(listener);
                                        if (!htmlView.setup(BrandSplashAd.this, getPosId(), adData, materials,
                                                material)) {
                                            splashView = null;
                                        }
                                        break;
                                    }
                                    case 50012: {
                                        VideoSplashView videoView = new VideoSplashView(context);
                                        splashView = videoView;
                                        videoView.setListener(listener);
                                        if (!videoView.setup(BrandSplashAd.this, getPosId(), adData, materials,
                                                material)) {
                                            splashView = null;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            final SplashView view = splashView;
                            // Overwritten even with null, so after a failed setup the lifecycle
                            // calls reach no view from an earlier load.
                            currentView = view;
                            if (view == null) {
                                // The next candidate is tried while any remain; once none are left
                                // the load fails with 125.
                                if (list.isEmpty()) {
                                    notifyFailure(125);
                                } else {
                                    loadMaterial(list);
                                }
                                return;
                            }

                            // 加载成功
                            // Set only once a view is ready, so canShow and later reports refer to
                            // the ad that will be shown.
                            currentAd = adData;
                            // Read here, before the runnable is posted, so the listener gets the
                            // show type of the ad that was set up.
                            final int showType = adData.getAppShowType();
                            doReport(Const.Event.BS_LOAD_SUCCESS, 0, System.currentTimeMillis()
                                    - loadStartTime);
                            if (loadListener != null) {
                                // Delivered on the UI thread. The listener is checked again inside
                                // the runnable because destroy may clear it before the runnable
                                // runs.
                                ThreadUtils.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (loadListener != null) {
                                            loadListener.onLoadSuccess(view, showType);
                                        }
                                    }
                                });
                            }
                            break;
                        case PRELOAD:
                            // With no candidates left, success is reported with however many loads
                            // succeeded, which here is at least this one.
                            if (list.isEmpty()) {
                                doReport(Const.Event.BS_PRELOAD_SUCCESS, 0, System.currentTimeMillis()
                                        - preloadStartTime);
                                if (preloadListener != null) {
                                    ThreadUtils.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (preloadListener != null) {
                                                preloadListener.onLoadSuccess(loadedCount);
                                            }

                                        }
                                    });
                                }
                            } else {
                                // For example, with preloadCount 2 and three candidates, the first
                                // success gives a count of 1, below 2, so the second candidate is
                                // loaded. Its success gives 2, which reports success and leaves
                                // the third candidate unloaded.
                                if (loadedCount >= preloadCount) {
                                    doReport(Const.Event.BS_PRELOAD_SUCCESS, 0,
                                            System.currentTimeMillis() - preloadStartTime);
                                    if (preloadListener != null) {
                                        ThreadUtils.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (preloadListener != null) {
                                                    preloadListener.onLoadSuccess(loadedCount);
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    loadMaterial(list);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onFailed(InternalAdError error) {
                    loadState = LoadState.ERROR;
                    if (NetworkUtils.isNetworkConnected(mContext)) {
                        abandonAd(adData);
                    }

                    switch (loadMode) {
                        case LOAD:
                            // LOAD fails only after every candidate has been tried, using the
                            // error code of the last material failure.
                            if (list.isEmpty()) {
                                loadState = LoadState.ERROR;
                                notifyFailure(error.getErrorCode());
                            } else {
                                loadMaterial(list);
                            }
                            break;
                        case PRELOAD:
                            if (list.isEmpty()) {
                                // A preload that ends on a failure still counts as a success if
                                // any earlier material load worked; only a run with no successes
                                // reports the failure.
                                if (loadedCount > 0) {
                                    doReport(Const.Event.BS_PRELOAD_SUCCESS, 0, System.currentTimeMillis()
                                            - preloadStartTime);
                                    if (preloadListener != null) {
                                        ThreadUtils.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (preloadListener != null) {
                                                    preloadListener.onLoadSuccess(loadedCount);
                                                }
                                            }
                                        });
                                    }
                                } else {

                                    notifyFailure(error.getErrorCode());
                                }
                            } else {
                                loadMaterial(list);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            notifyFailure(125);
        }
    }

    /**
     * Sends an ABANDON status for the ad's placement on a background thread, so the caller's
     * thread does not wait for the report.
     */
    final void abandonAd(final AdData adData) {
        AsyncTasks.runInBackground(new Runnable() {
            @Override
            public void run() {
                AdEventReporter.reportStatus(adData.getPosid(), adData, AdStatus.ABANDON);
            }
        });
    }

    public void setMaxShowNumber(int maxShowNumber) {
        this.maxShowNumber = maxShowNumber;
    }

    public void setSkipMaxNumber(int maxNumber) {
        this.skipMaxNumber = maxNumber;
    }

    /**
     * Limits from the server win when they are positive, otherwise the local settings apply, and a
     * cap of 0 disables that check. For example, with a server cap of 0, maxShowNumber 3 and 3
     * shows counted, the ad is limited; a server cap of 5 would let it through. Only ads whose
     * resource type is 80 are checked, and all others return false.
     */
    final boolean isFrequencyLimited(AdData adData) {
        String current_id = posId;
        int value = AdCacheManager.getShowCount(current_id, adData.getAppId(), System.currentTimeMillis());
        // limits from the server take precedence over the local settings
        int serverMax = AdCacheManager.getMaxShowCount(posId);
        int max = serverMax > 0 ? serverMax : maxShowNumber;
        int value_skip = AdCacheManager.getSkipCount(posId, adData.getAppId(), System.currentTimeMillis());
        int server_skipMax = AdCacheManager.getMaxSkipCount(posId);
        int skip_max = server_skipMax > 0 ? server_skipMax : skipMaxNumber;

        if (adData.getResType() == 80) {
            // The skip limit is checked before the show limit; reaching either one is enough to
            // block the ad.
            if ((skip_max > 0) && (value_skip >= skip_max)) {
                return true;
            }
            return ((max > 0) && (value >= max));
        }

        return false;
    }

    public void setImageAdForbidden(boolean forbidden) {
        this.imageAdForbidden = forbidden;
    }

    public void setVideoAdForbidden(boolean forbidden) {
        this.videoAdForbidden = forbidden;
    }

    public void setImageVideoForbidden(boolean forbidden) {
        this.imageVideoForbidden = forbidden;
    }

    public void setImageOnlyWifi(boolean onlyWifi) {
        this.imageOnlyWifi = onlyWifi;
    }

    public boolean getImageOnlyWifi() {
        return this.imageOnlyWifi;
    }

    public void setVideoOnlyWifi(boolean onlyWifi) {
        this.videoOnlyWifi = onlyWifi;
    }

    public boolean getVideoOnlyWifi() {
        return this.videoOnlyWifi;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean getFullscreen() {
        return this.fullscreen;
    }

    /**
     * The callback and report events depend on loadMode at the time of the call, and the duration
     * runs from the matching start time. This method does not change loadState, so each caller
     * sets that state itself where it matters.
     */
    final void notifyFailure(final int errorCode) {
        ErrorCallback callback = null;
        switch (loadMode) {
            case LOAD:
                callback = loadListener;
                doReport(Const.Event.BS_LOAD_FAIL, errorCode, System.currentTimeMillis() - loadStartTime);
                break;
            case PRELOAD:
                callback = preloadListener;
                doReport(Const.Event.BS_PRELOAD_FAIL, errorCode, System.currentTimeMillis() - preloadStartTime);
                break;
            default:
                break;
        }

        if (callback != null) {
            final ErrorCallback current_callback = callback;
            // The callback is captured before posting, so a destroy that runs after this point
            // still gets its failure delivered on the UI thread.
            ThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (current_callback != null) {
                        current_callback.onFailed(errorCode);
                    }
                }
            });
        }
    }

    public String getPosId() {
        return posId;
    }

    /**
     * Returns this so calls can be chained; values of 0 or below leave the current time unchanged.
     */
    public BrandSplashAd setAdShowTime(int adShowTime) {
        if (adShowTime > 0) {
            this.adShowTime = adShowTime;
        }
        return this;
    }

    /**
     * Sends each event both to ReportDispatcher, together with currentAd, and to OrionSdk under
     * the name "brand". Empty video fields keep the map keys the same as in the video overloads.
     */
    public void doReport(Const.Event event, int error, long time) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("video_length", "");
        map.put("video_url", "");
        ReportDispatcher.report(event, currentAd, posId, error, time, map);
        OrionSdk.doBrandSplashReport(event, posId, "brand", time,
                String.valueOf(error), map);
    }

    /**
     * Same as the three-argument report, except that the video length and URL are filled in from
     * the arguments.
     */
    public void doReport(Const.Event event, int errorCode, long duration, long videoLength, String videoUrl) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("video_length", String.valueOf(videoLength));
        map.put("video_url", videoUrl);
        ReportDispatcher.report(event, currentAd, posId, errorCode, duration, map);
        OrionSdk.doBrandSplashReport(event, posId, "brand", duration,
                String.valueOf(errorCode), map);
    }

    /**
     * Same as the video overload, except that the OrionSdk report uses the given posName in place
     * of "brand".
     */
    public void doReport(Const.Event event, int errorCode, long duration, long videoLength, String videoUrl, String posName) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("video_length", String.valueOf(videoLength));
        map.put("video_url", videoUrl);
        ReportDispatcher.report(event, currentAd, posId, errorCode, duration, map);
        OrionSdk.doBrandSplashReport(event, posId, posName, duration,
                String.valueOf(errorCode), map);
    }

    public int getAdShowTime() {
        return this.adShowTime;
    }

    /**
     * Clearing the three listeners makes the null checks in the UI-thread runnables skip delivery
     * of results that are still pending. It also destroys the current view and drops the activity
     * reference.
     */
    public void destroy() {
        if (timeoutTask != null) {
            timeoutTask = null;
        }

        listener = null;
        loadListener = null;
        preloadListener = null;

        if (currentView != null) {
            currentView.destroy();
        }
        activity = null;
    }
}
