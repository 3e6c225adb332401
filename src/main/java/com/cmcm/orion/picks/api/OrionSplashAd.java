/*
 * Loads one splash ad for a position and reports the result to a SplashAdListener. load delivers a
 * ready splash view, while preload delivers a bare success without a view. Both paths build an ad
 * loader that prefers two show types and share one callback. load also arms a timeout on a
 * main-thread handler, and results arriving after it fires are dropped. Setters tune the timeout,
 * display time and flags and must be called before the stage that reads them, and every stage is
 * reported with its elapsed time through report.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.internal.AdEventReporter;
import com.cmcm.orion.picks.internal.data.AdCacheManager;
import com.cmcm.orion.picks.internal.data.AdData;
import com.cmcm.orion.picks.action.AdClickReporter;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.BoxReportCodes;

import java.util.ArrayList;
import java.util.List;

public class OrionSplashAd {
    public static final int SPLASH_TYPE_HALF_SCREEN = 1;
    public static final int SPLASH_TYPE_FULL_SCREEN = 2;
    public static final String TAG = "OrionSplashAd";
    Context mContext;
    String posId;

    /**
     * Both defaults are in seconds despite their names; the timeout is multiplied by 1000 before
     * posting, so 3 becomes 3000 ms.
     */
    public static final int SPLASH_SHOW_TIME_MILLS = 5;  //默认闪屏展示时间，秒
    public static final int SPLASH_LOAD_TIMEOUT_MILLS = 3; //默认闪屏超时时间，秒

    SplashAdListener listener;
    OrionSplashView splashView;
    AdData loadedAd;
    int showType;
    boolean showSpreadSign = true;
    boolean showCountDownTime = true; //是否展示倒计时
    int showTimeMills = SPLASH_SHOW_TIME_MILLS;
    private int loadTimeoutMills = SPLASH_LOAD_TIMEOUT_MILLS;
    private boolean supportDownload;
    boolean preloading;
    private boolean loading;
    private long startTime;
    boolean isPreload;
    private Handler mHandler;
    private Runnable timeoutTask;
    /**
     * Set by the timeout task; once true, image and failure results for that load are ignored
     * until the next load resets it.
     */
    boolean timedOut;
    private boolean onlyUseCache;

    /**
     * Keeps the application context rather than the one passed in, and binds the handler to the
     * main looper so the timeout runs on the UI thread. It also sets the cache time for this
     * position.
     */
    public OrionSplashAd(Context context, String posId, SplashAdListener listener) {
        this.posId = posId;
        this.mContext = context.getApplicationContext();
        this.mHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        AdCacheManager.setCacheTime(posId, 21600L);
    }

    /**
     * The load event is reported before validation, so even rejected calls (code 138 for missing
     * setup, 120 while a load is pending) show up as a load followed by a failure.
     */
    public void load() {
        isPreload = false;
        startTime = System.currentTimeMillis();
        report(Const.Event.LOAD, BoxReportCodes.REPORT_LOAD);
        if (TextUtils.isEmpty(posId) || mContext == null || listener == null) {
            onError(138);
            return;
        }
        if (loading) {
            onError(120);
            return;
        }
        loading = true;
        timedOut = false;
        // cancelTimeout discards the task, so it is rebuilt after a load that finished before its
        // deadline and reused after one that timed out.
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    timedOut = true;
                    loading = false;
                    // Code 134 means no ad data arrived before the deadline; 135 means data
                    // arrived but the image did not.
                    if (loadedAd == null) {
                        onError(134);
                    } else {
                        onError(135);
                    }
                }
            };
        }
        // For example, setLoadTimeOut(4) posts the task 4000 ms ahead.
        mHandler.postDelayed(timeoutTask, loadTimeoutMills * 1000);
        AdLoader adLoader = createLoader();
        adLoader.load();
    }

    /**
     * Preload needs no listener and arms no timeout; a second call while one runs fails with code
     * 128.
     */
    public void preload() {
        isPreload = true;
        startTime = System.currentTimeMillis();
        report(Const.Event.LOAD, BoxReportCodes.REPORT_LOAD);
        if (TextUtils.isEmpty(posId) || mContext == null) {
            onError(138);
            return;
        }
        if (preloading) {
            onError(128);
            return;
        }
        startTime = System.currentTimeMillis();
        preloading = true;
        AdLoader loader = createLoader();
        loader.preload();
    }

    /**
     * Both paths share this setup: show types 60004 and 60005 are preferred, download support and
     * cache-only mode are copied from the current setters, and one callback branches on isPreload.
     */
    private AdLoader createLoader() {
        List<String> types = new ArrayList<>();
        types.add("60004");
        types.add("60005");
        AdLoader loader = new AdLoader(mContext, posId, 2);
        loader.setPreferredTypes(types);
        loader.setSupportDownload(supportDownload);
        loader.setOnlyUseCache(onlyUseCache);
        loader.setCallback(new AdLoader.AdLoadCallback() {
            @Override
            public void onDataLoadSuccess(AdData ad) {
                loadedAd = ad;
                // 60005 maps to full screen; any other type, including 60004, maps to half screen.
                showType = 60005 == loadedAd.getAppShowType() ? SPLASH_TYPE_FULL_SCREEN : SPLASH_TYPE_HALF_SCREEN;
            }

            @Override
            public void onImageLoadSuccess(Object img) {
                preloading = false;
                // Preload reports success with a null view and the current show type, and leaves
                // the timeout and loading flag untouched.
                if (isPreload) {
                    if (listener != null) {
                        listener.onLoadSuccess(null, showType);
                    }
                } else {
                    // A load whose timeout already fired has reported its failure, so a late image
                    // is ignored.
                    if (timedOut) {
                        return;
                    }
                    cancelTimeout();
                    loading = false;
                    if (listener != null) {
                        // The wrapper adds event reporting before forwarding to the caller's
                        // listener. A click reports, forwards and then hands the ad to the click
                        // handler, while the wrapper's failure and load callbacks are empty.
                        OrionSplashView sv = new OrionSplashView(mContext, new SplashAdListener() {
                            @Override
                            public void onAdImpression() {
                                AdEventReporter.reportEvent("view", loadedAd, posId, "");
                                report(Const.Event.IMPRESSION, BoxReportCodes.REPORT_IMPRESSION);
                                if (listener != null) {
                                    listener.onAdImpression();
                                }
                            }

                            @Override
                            public void onEndAdImpression() {
                                report(Const.Event.END_IMPRESSION, BoxReportCodes.REPORT_END_IMPRESSION);
                                if (listener != null) {
                                    listener.onEndAdImpression();
                                }
                            }

                            @Override
                            public void onClick() {
                                report(Const.Event.CLICKVIEW, BoxReportCodes.REPORT_CLICK_VIEW);
                                if (listener != null) {
                                    listener.onClick();
                                }
                                AdClickReporter.handleAdClick(mContext, posId, loadedAd, "");
                            }

                            @Override
                            public void onSkipClick() {
                                report(Const.Event.CLICKSKIP, BoxReportCodes.REPORT_CLICK_SKIP);
                                if (listener != null) {
                                    listener.onSkipClick();
                                }
                            }

                            @Override
                            public void onFailed(int errorCode) {
                            }

                            @Override
                            public void onLoadSuccess(OrionSplashView splash, int vsType) {
                            }
                        });
                        sv.setShowMills(showTimeMills);
                        sv.setType(showType);
                        sv.setShowSpreadSign(showSpreadSign);
                        sv.setShowCountDownTime(showCountDownTime);
                        // If build fails, code 137 goes straight to the listener without the
                        // load-fail report that onError would send.
                        boolean lSuccess = sv.build(img);
                        OrionSplashAd.this.splashView = lSuccess ? sv : null;
                        if (splashView != null) {
                            listener.onLoadSuccess(splashView, showType);
                        } else {
                            listener.onFailed(137);
                        }
                    }
                }
            }

            @Override
            public void onLoadFailed(int errorCode) {
                // Preloading is cleared before the timeout check, so a failed preload can be
                // retried even after a timed-out load.
                preloading = false;
                if (timedOut) {
                    return;
                }
                cancelTimeout();
                loading = false;
                onError(errorCode);
            }
        });
        return loader;
    }

    /**
     * Sends the error code where report expects a report code, then forwards it to the listener if
     * there is one.
     */
    final void onError(int error) {
        report(Const.Event.LOADFAIL, error);
        if (listener != null) {
            listener.onFailed(error);
        }
    }

    /**
     * Removing the pending callback and then nulling the task makes repeated calls harmless.
     */
    final void cancelTimeout() {
        if (timeoutTask != null) {
            mHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    public interface SplashAdListener {

        void onFailed(int errorCode);

        void onLoadSuccess(OrionSplashView orionSplashView, int type);

        void onAdImpression();

        void onEndAdImpression();

        void onClick();

        void onSkipClick();
    }

    /**
     * api for setting if show countdown time.
     *
     * @param isShowCountDownTime true:show countdown time false:don't show countdown time.
     * @return this
     */
    public OrionSplashAd setIsShowCountDownTime(boolean isShowCountDownTime) {
        this.showCountDownTime = isShowCountDownTime;
        return this;
    }

    /**
     * api for setting loading Time out
     *
     * @param timeoutMills seconds
     * @return this
     */
    public OrionSplashAd setLoadTimeOut(int timeoutMills) {
        // Non-positive values are ignored and the previous timeout, in seconds, is kept.
        if (timeoutMills > 0) {
            this.loadTimeoutMills = timeoutMills;
        }
        return this;
    }

    /**
     * api for setting ad show time
     *
     * @param showTimeMills ad show time
     * @return this
     */
    public OrionSplashAd setAdShowTime(int showTimeMills) {
        // Same rule for show time; the value is passed to the splash view when it is built.
        if (showTimeMills > 0) {
            this.showTimeMills = showTimeMills;
        }
        return this;
    }

    /**
     * api for setting if show ad mark"广告"
     *
     * @param showSpreadSign true:show,false:hide
     * @return this
     */
    public OrionSplashAd setShowSpreadSign(boolean showSpreadSign) {
        this.showSpreadSign = showSpreadSign;
        return this;
    }

    /**
     * api for setting if support download type of ad
     *
     * @param supports true:support them
     * @return this
     */
    public OrionSplashAd setSupportDownloadType(boolean supports) {
        this.supportDownload = supports;
        return this;
    }

    /**
     * api for setting if only cached ads are used
     *
     * @param isOnlyCache true:only use cached ads
     * @return this
     */
    public OrionSplashAd setOnlyUseCache(boolean isOnlyCache) {
        this.onlyUseCache = isOnlyCache;
        return this;
    }

    /**
     * Elapsed time is measured from the last load or preload start, and isPreload picks which
     * report method receives it.
     */
    final void report(Const.Event e, int errorCode) {
        if (isPreload) {
            OrionSdk.doSplashPreloadReport(e, posId, "cm", (System.currentTimeMillis() - startTime), String.valueOf(errorCode));
        } else {
            OrionSdk.doSplashReport(e, posId, "cm", (System.currentTimeMillis() - startTime), String.valueOf(errorCode));
        }
    }

    /**
     * Stops a pending timeout and tears down the built splash view, if any.
     */
    public void destroy() {
        cancelTimeout();
        if (splashView != null) {
            splashView.destory();
        }
    }
}
