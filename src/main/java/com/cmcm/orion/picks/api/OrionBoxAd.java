/*
 * Loads a gift-box ad for one position and hands the caller an OrionBoxView through
 * GiftBoxAdListener, reporting each stage with its elapsed time. load() posts a 3000 ms timeout
 * and starts an AdLoader. Ad data that arrives is stored in adData, and when the image arrives
 * before the timeout the view is built from that image. If the timeout fires first while data
 * exists, the view is built from a default image, and a late image is swapped in with changeView.
 * preload() runs the loader without a timeout and reports through the preload channel.
 * loadCallbackSent is never cleared, so each instance delivers at most one onLoadSuccess or
 * onFailed.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cmcm.orion.adsdk.Const.Event;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.core.data.AdData;
import com.cmcm.orion.picks.core.data.AdCacheManager;
import com.cmcm.orion.picks.core.AdEventReporter;
import com.cmcm.orion.picks.click.AdClickReporter;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.BoxReportCodes;

import java.util.ArrayList;
import java.util.List;

public class OrionBoxAd {
    /**
     * Registered for this position with AdCacheManager.setCacheTime in the constructor.
     */
    public static final long BOX_DEFAULT_CACHE_TIME = 21600;
    public static final String TAG = "OrionBoxAd";
    /**
     * Filled by onDataLoadSuccess; the timeout task, and onError through it, build the fallback
     * view only once this is set.
     */
    AdData adData;
    /**
     * Set when data arrives after the timeout has fired, which selects the data-time-out variant
     * of the default-image impression event.
     */
    boolean dataTimeout;
    /**
     * Set by every path that calls onLoadSuccess or onFailed and never cleared, so a second load()
     * on the same instance gets no success or failure callback.
     */
    boolean loadCallbackSent;
    Bitmap defaultImage;
    private long startTime;
    boolean loading;
    /**
     * Chooses the preload report channel in report, and makes an image success deliver
     * onLoadSuccess(null) without building a view.
     */
    boolean preloading;
    GiftBoxAdListener listener;
    private Handler mHandler;
    protected Context mContext;
    /**
     * Guards preload against overlap; it is cleared when the loader reports an image or a failure.
     */
    boolean preloadLoading;
    protected String posId;
    OrionBoxView boxView;
    private boolean supportDownloadType;
    /**
     * True from the moment the timeout task runs until cancelTimeout; while it is set, a late
     * image replaces the default one in the existing view.
     */
    boolean timedOut;
    private Runnable timeoutTask;
    boolean showTips;
    /**
     * In seconds, as the setter names them; only positive values replace the defaults of 10 and
     * 12.
     */
    int tipsShowingTime = 10;
    int tipsShowIntervalTime = 12;

    public interface GiftBoxAdListener {
        void onFailed(int errorCode);

        void onLoadSuccess(OrionBoxView orionBoxView);

        void onAdImpression();

        void onTipsImpression();

        void onClick();

        void onTipsClick();
    }

    public OrionBoxAd(Context context, String posId, GiftBoxAdListener listener) {
        mContext = context;
        this.posId = posId;
        this.listener = listener;
        // The timeout task runs on the main thread because this handler uses the main looper.
        mHandler = new Handler(Looper.getMainLooper());
        AdCacheManager.setCacheTime(posId, BOX_DEFAULT_CACHE_TIME);
    }

    public void load() {
        preloading = false;
        startTime = System.currentTimeMillis();
        // LOAD is reported before validation, so rejected calls are also counted as loads.
        report(Event.LOAD, BoxReportCodes.LOAD);
        // Checked in this order: a missing position id, context or listener fails with 138 before
        // an overlapping load can fail with 120.
        if (TextUtils.isEmpty(posId) || mContext == null || listener == null) {
            onError(138);
        } else if (loading) {
            onError(120);
        } else {
            loading = true;
            // The timeout task is created and posted only on the first accepted load; later loads
            // on this instance find the field set and post nothing.
            if (timeoutTask == null) {
                // Falls back to the default image when the ad is not ready in time
                this.timeoutTask = new Runnable() {
                    public void run() {
                        loading = true;
                        timedOut = true;
                        // Without data there is nothing to show, so the load fails with 134.
                        if (adData != null) {
                            if (defaultImage == null) {
                                // Decoded lazily from the bundled gift_box drawable unless
                                // setDefaultImage has already supplied a bitmap.
                                defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gift_box);
                            }
                            Bitmap defaultimg = defaultImage;
                            // An existing box view is reused, keeping its listener and tips
                            // settings.
                            if (boxView == null) {
                                // The view's own onLoadSuccess and onFailed are ignored; only
                                // impressions and clicks are forwarded, each reported first and
                                // then passed to the outer listener.
                                boxView = new OrionBoxView(mContext, new GiftBoxAdListener() {
                                    public void onLoadSuccess(OrionBoxView boxView) {

                                    }

                                    public void onAdImpression() {
                                        // Read before cancelTimeout clears timedOut, so the event
                                        // still shows whether the default image was on screen.
                                        // Example: if the timeout fired while data was already
                                        // present, this gives the image-time-out event; if the
                                        // data arrived after the timeout, it gives the
                                        // data-time-out one.
                                        boolean defaultImageShown = timedOut;
                                        cancelTimeout();
                                        AdEventReporter.report("view", adData,posId, "");
                                        if (defaultImageShown) {
                                            if (dataTimeout) {
                                                report(Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT, BoxReportCodes.IMPRESSION);
                                            } else {
                                                report(Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT, BoxReportCodes.IMPRESSION);
                                            }
                                        } else {
                                            report(Event.IMPRESSION, BoxReportCodes.IMPRESSION);
                                        }
                                        if (listener != null) {
                                            listener.onAdImpression();
                                        }
                                    }

                                    public void onTipsImpression() {
                                        report(Event.TIPS_IMPRESSION, BoxReportCodes.TIPS_IMPRESSION);
                                        if (listener != null) {
                                            listener.onTipsImpression();
                                        }
                                    }

                                    public void onClick() {
                                        report(Event.CLICKVIEW, BoxReportCodes.CLICK);
                                        if (listener != null) {
                                            listener.onClick();
                                        }
                                        // Click handling runs after both the report and the
                                        // listener call.
                                        AdClickReporter.handleClick(mContext, posId, adData,"");
                                    }

                                    public void onTipsClick() {
                                        report(Event.TIPS_CLICK, BoxReportCodes.TIPS_CLICK);
                                        if (listener != null) {
                                            listener.onTipsClick();
                                        }
                                        AdClickReporter.handleClick(mContext, posId, adData,"");
                                    }

                                    public void onFailed(int errorCode) {

                                    }
                                });
                                boxView.setShowTips(showTips);
                                boxView.setmTipsContent(adData.getTitle());
                                boxView.setTipsShowingTime(tipsShowingTime);
                                boxView.setTipsShowIntervalTime(tipsShowIntervalTime);
                            }
                            // If build fails, the listener receives a null view rather than
                            // onFailed.
                            OrionBoxView orionBoxView = boxView.build(defaultimg) ? boxView : null;
                            if (listener != null && !loadCallbackSent) {
                                loadCallbackSent = true;
                                listener.onLoadSuccess(orionBoxView);
                            }
                        } else {
                            onError(134);
                        }
                    }
                };
                // Fires 3000 ms after load() starts unless cancelTimeout removes it first.
                mHandler.postDelayed(this.timeoutTask, 3000);
            }
            // Each load builds a new loader through createLoader.
            createLoader().load();
        }
    }

    /**
     * Unlike load(), no listener is required and no timeout is posted, and an overlapping call
     * fails with 128.
     */
    public void preload() {
        preloading = true;
        this.startTime = System.currentTimeMillis();
        report(Event.LOAD, BoxReportCodes.LOAD);
        if (TextUtils.isEmpty(posId) || mContext == null) {
            onError(138);
        } else if (preloadLoading) {
            onError(128);
        } else {
            preloadLoading = true;
            createLoader().preload();
        }
    }

    /**
     * Every loader is limited to the one platform id in this list and shares the callback below,
     * which reads and writes this object's flags.
     */
    private AdLoader createLoader() {
        List<String> platforms = new ArrayList();
        platforms.add("1070");
        AdLoader loader = new AdLoader(mContext, posId, 1);
        loader.setPlatforms(platforms);
        loader.configure();
        loader.setSupportDownloadType(supportDownloadType);
        loader.setListener(new AdLoader.AdLoadCallback() {
            public void onDataLoadSuccess(AdData adData) {
                OrionBoxAd.this.adData = adData;
                // Data that arrives before the timeout is only stored while the view waits for the
                // image; after the timeout, the default-image view is built here instead.
                if (timedOut) {
                    dataTimeout = true;
                    if (defaultImage == null) {
                        defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gift_box);
                    }
                    Bitmap defaultimg = defaultImage;
                    if (boxView == null) {
                        // Same forwarding listener as the one built in the timeout task.
                        boxView = new OrionBoxView(mContext, new GiftBoxAdListener() {
                            public void onLoadSuccess(OrionBoxView boxView) {

                            }

                            public void onAdImpression() {
                                boolean defaultImageShown = timedOut;
                                cancelTimeout();
                                AdEventReporter.report("view", OrionBoxAd.this.adData,posId, "");
                                if (defaultImageShown) {
                                    if (dataTimeout) {
                                        report(Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT, BoxReportCodes.IMPRESSION);
                                    } else {
                                        report(Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT, BoxReportCodes.IMPRESSION);
                                    }
                                } else {
                                    report(Event.IMPRESSION, BoxReportCodes.IMPRESSION);
                                }
                                if (listener != null) {
                                    listener.onAdImpression();
                                }
                            }

                            public void onTipsImpression() {
                                report(Event.TIPS_IMPRESSION, BoxReportCodes.TIPS_IMPRESSION);
                                if (listener != null) {
                                    listener.onTipsImpression();
                                }
                            }

                            public void onClick() {
                                report(Event.CLICKVIEW, BoxReportCodes.CLICK);
                                if (listener != null) {
                                    listener.onClick();
                                }
                                AdClickReporter.handleClick(mContext, posId, OrionBoxAd.this.adData,"");
                            }

                            public void onTipsClick() {
                                report(Event.TIPS_CLICK, BoxReportCodes.TIPS_CLICK);
                                if (listener != null) {
                                    listener.onTipsClick();
                                }
                                AdClickReporter.handleClick(mContext, posId, OrionBoxAd.this.adData,"");
                            }

                            public void onFailed(int errorCode) {

                            }
                        });
                        boxView.setShowTips(showTips);
                        boxView.setmTipsContent(adData.getTitle());
                        boxView.setTipsShowingTime(tipsShowingTime);
                        boxView.setTipsShowIntervalTime(tipsShowIntervalTime);
                    }
                    OrionBoxView orionBoxView = boxView.build(defaultimg) ? boxView : null;
                    if (listener != null && !loadCallbackSent) {
                        loadCallbackSent = true;
                        listener.onLoadSuccess(orionBoxView);
                    }
                }
            }

            // Three cases: a preload gets onLoadSuccess(null); a load before the timeout cancels
            // it and builds the view from this image; a load after the timeout swaps the image
            // into the default-image view.
            public void onImageLoadSuccess(Object image) {
                preloadLoading = false;
                if (preloading) {
                    if (listener != null && !loadCallbackSent) {
                        loadCallbackSent = true;
                        listener.onLoadSuccess(null);
                    }
                } else if (!timedOut) {
                    cancelTimeout();
                    // No view is built when no listener is set.
                    if (listener != null) {
                        if (boxView == null) {
                            boxView = new OrionBoxView(mContext, new GiftBoxAdListener() {
                                public void onLoadSuccess(OrionBoxView boxView) {

                                }

                                public void onAdImpression() {
                                    boolean defaultImageShown = timedOut;
                                    cancelTimeout();
                                    AdEventReporter.report("view",adData,posId,"");
                                    if (defaultImageShown) {
                                        if (dataTimeout) {
                                            report(Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_DATA_TIME_OUT, BoxReportCodes.IMPRESSION);
                                        } else {
                                            report(Event.BOX_DEFAULT_IAMG_IMPRESSION_FOR_IMAGE_TIME_OUT, BoxReportCodes.IMPRESSION);
                                        }
                                    } else {
                                        report(Event.IMPRESSION, BoxReportCodes.IMPRESSION);
                                    }
                                    if (listener != null) {
                                        listener.onAdImpression();
                                    }
                                }

                                public void onTipsImpression() {
                                    report(Event.TIPS_IMPRESSION, BoxReportCodes.TIPS_IMPRESSION);
                                    if (listener != null) {
                                        listener.onTipsImpression();
                                    }
                                }

                                public void onClick() {
                                    report(Event.CLICKVIEW, BoxReportCodes.CLICK);
                                    if (listener != null) {
                                        listener.onClick();
                                    }
                                    AdClickReporter.handleClick(mContext, posId, adData,"");
                                }

                                public void onTipsClick() {
                                    report(Event.TIPS_CLICK, BoxReportCodes.TIPS_CLICK);
                                    if (listener != null) {
                                        listener.onTipsClick();
                                    }
                                    AdClickReporter.handleClick(mContext, posId, adData,"");
                                }

                                public void onFailed(int errorCode) {

                                }
                            });
                            boxView.setShowTips(showTips);
                            boxView.setmTipsContent(adData.getTitle());
                            boxView.setTipsShowingTime(tipsShowingTime);
                            boxView.setTipsShowIntervalTime(tipsShowIntervalTime);
                        }
                        // A false result from build fails the load with 137 instead of passing a
                        // null view.
                        OrionBoxView orionBoxView = boxView.build(image) ? boxView : null;
                        if (orionBoxView != null) {
                            if (listener != null && !loadCallbackSent) {
                                loadCallbackSent = true;
                                listener.onLoadSuccess(orionBoxView);
                            }
                        } else {
                            onError(137);
                        }
                    }
                } else if (boxView != null) {
                    boxView.changeView(image);
                }
            }

            public void onLoadFailed(int errorCode) {
                preloadLoading = false;
                // Once the timeout has shown the default image, a later failure is not reported to
                // the listener.
                boolean defaultImageShown = timedOut;
                cancelTimeout();
                if (!defaultImageShown) {
                    onError(errorCode);
                }
            }
        });
        return loader;
    }

    /**
     * Also clears timedOut, so a later image is no longer treated as a replacement;
     * removeCallbacks does nothing when the task is not pending.
     */
    final void cancelTimeout() {
        timedOut = false;
        if (timeoutTask != null) {
            mHandler.removeCallbacks(timeoutTask);
        }
    }

    final void onError(int errorCode) {
        // Clearing loading lets load() be accepted again.
        loading = false;
        if (listener != null && !loadCallbackSent) {
            loadCallbackSent = true;
            listener.onFailed(errorCode);
        }
        // The failure is reported with its code even when onFailed was not delivered.
        report(Event.LOADFAIL, errorCode);
        // With data present, the timeout task runs at once and builds the default-image view; its
        // onLoadSuccess is skipped when onFailed was just sent, because loadCallbackSent is
        // already set.
        if (timeoutTask != null && adData != null) {
            timeoutTask.run();
        }
    }

    public OrionBoxAd setShowTips(boolean showTips) {
        this.showTips = showTips;
        return this;
    }

    public OrionBoxAd setTipsShowingTime(int seconds) {
        // For example, setTipsShowingTime(0) keeps the current value.
        if (seconds > 0) {
            tipsShowingTime = seconds;
        }
        return this;
    }

    public OrionBoxAd setTipsShowIntervalTime(int seconds) {
        // Zero and negative values are ignored here in the same way.
        if (seconds > 0) {
            tipsShowIntervalTime = seconds;
        }
        return this;
    }

    public OrionBoxAd setSupportDownloadType(boolean supportDownloadType) {
        this.supportDownloadType = supportDownloadType;
        return this;
    }

    /**
     * From then on, a bitmap set here is used instead of the gift_box drawable whenever a default
     * image is needed.
     */
    public OrionBoxAd setDefaultImage(Bitmap bitmap) {
        defaultImage = bitmap;
        return this;
    }

    final void report(Event event, int errorCode) {
        // Elapsed milliseconds since the latest load() or preload() started.
        long elapsedMillis = System.currentTimeMillis() - startTime;
        // The preloading flag of the latest call picks the channel; the code is sent as a decimal
        // string.
        if (preloading) {
            OrionSdk.doBoxPreloadReport(event, posId, "cm", elapsedMillis, String.valueOf(errorCode));
        } else {
            OrionSdk.doBoxReport(event, posId, "cm", elapsedMillis, String.valueOf(errorCode));
        }
    }

    /**
     * Flags, adData and the listener are left as they are.
     */
    public void destroy() {
        cancelTimeout();
        if (boxView != null) {
            boxView.destroy();
        }
    }
}
