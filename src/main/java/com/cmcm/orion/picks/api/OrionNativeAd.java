/*
 * Wraps a single native ad for one position id: load fetches ads on a background thread through a
 * lazily built AdRequester, keeps the first one, and reports success or an error code to the
 * listener on the UI thread. registerViewForInteraction then makes the given view and each
 * descendant clickable into this object and starts an InteractionTracker whose impression
 * callback, like handleShow, sends one "view" event. Clicks may be vetoed by a delegate before
 * AdClickReporter handles them with the shared extras map. The getters read the loaded AdData and
 * return empty or zero defaults when none is loaded.
 */
package com.cmcm.orion.picks.api;

import android.view.View;
import android.view.ViewGroup;

import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.click.AdClickReporter;
import com.cmcm.orion.picks.core.AdEventReporter;
import com.cmcm.orion.picks.core.AdRequester;
import com.cmcm.orion.picks.core.data.AdData;
import com.cmcm.orion.picks.core.data.MpaModule;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.utils.BackgroundExecutor;
import com.cmcm.orion.utils.ThreadUtils;
import com.cmcm.orion.utils.internal.InteractionTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OrionNativeAd implements View.OnClickListener {

    public static final String TAG = "OrionNativeAd";
    /**
     * Guards pollRawAd's removal from the result list.
     */
    protected Object lock = new Object();
    /**
     * Once true, load no longer fetches; set by setRawAd and by the first load.
     */
    private boolean rawAdSet = false;
    /**
     * Limits the "view" event to one per instance, whether it comes from the tracker or
     * handleShow.
     */
    private boolean impressionReported = false;
    protected AdData rawAd;
    protected String posId;
    private AdRequester adLoader;
    private OrionClickDelegateListener clickDelegate;
    private View registeredView;
    /**
     * Holds the registered view and all its descendants; each has this object as its click
     * listener until unregisterView.
     */
    private Set interactionViews = new HashSet();
    private ImpressionListener loggingImpressionListener;
    private InteractionTracker interactionTracker;
    OrionImpressionListener impressionListener;
    OrionNativeListener nativeListener;
    /**
     * Sent with every view and click report; filled by registerViewForInteraction params and
     * setLockPKG.
     */
    HashMap extras = new HashMap<>();


    public OrionNativeAd(String posId) {
        this.posId = posId;
    }

    public void setListener(OrionNativeListener listener) {
        this.nativeListener = listener;
    }

    public void setImpressionListener(
            OrionImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }


    public void setClickDelegateListener(
            OrionClickDelegateListener clickDelegate) {
        this.clickDelegate = clickDelegate;
    }

    public void setRequestAdNum(int num) {
        getAdLoader().setRequestAdNum(num);
    }

    public void setRequestMode(int mode) {
        getAdLoader().setRequestMode(mode);
    }

    /**
     * Makes the next load report this ad at once with code 120 instead of fetching.
     */
    public void setRawAd(AdData rawAd) {
        this.rawAdSet = true;
        this.rawAd = rawAd;
    }

    /**
     * Sends a request to the Orion server for an ad.
     */
    public void load() {
        // Only the first load without a raw ad fetches; later calls take the else branch, so a
        // repeat call reports the current ad through onAdLoaded or, if none is loaded,
        // onFailed(120).
        if (!rawAdSet) {
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    getAdLoader().load();
                }
            });
        } else {
            notifyResult(120);
        }
        rawAdSet = true;
    }

    public void onPause() {
        if (interactionTracker != null) {
            interactionTracker.onPause();
        }
    }

    public void onResume() {
        if (interactionTracker != null) {
            interactionTracker.onResume();
        }
    }



    /**
     * Created once per instance; the callback keeps only the first returned ad and reports 114
     * when none came back, else 0.
     */
    protected final AdRequester getAdLoader() {
        if (adLoader == null) {
            adLoader = new AdRequester(posId);
            adLoader.setLoadCallback(new AdLoader.AdLoadCallback() {
                @Override
                public void onAdLoaded(AdEventReporter result) {

                    rawAd = pollRawAd(result.getAds());
                    notifyResult(rawAd == null ? 114
                            : 0);
                }

                @Override
                public void onFailed(AdEventReporter result) {
                    notifyResult(result.getErrorCode());
                }
            });
        }
        return adLoader;
    }

    /**
     * The listener branch is chosen by rawAd when the UI-thread runnable runs, not by code; e.g.
     * code 120 with a loaded ad still yields onAdLoaded. A loaded event is reported each time this
     * runs with an ad, including on repeat loads.
     */
    protected final void notifyResult(final int code) {

        if (rawAd != null) {
            AdEventReporter.reportLoaded(posId, rawAd, null);
        }

        if (nativeListener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rawAd != null) {
                        nativeListener.onAdLoaded(OrionNativeAd.this);
                    } else {
                        nativeListener.onFailed(code);
                    }
                }
            });
        }
    }


    /**
     * Unregistering comes first, so even a null view, which then throws, drops the old
     * registration.
     */
    public void registerViewForInteraction(View view) {
        unregisterView();

        if (view == null) {
            throw new IllegalArgumentException("registerViewForInteraction: must provide a view");
        }
        // Without a loaded ad there is nothing to track, so no view is taken.
        if (rawAd == null) {
            return;
        }
        // Clicks on any descendant reach onClick, since each one gets this listener.
        collectViews(interactionViews, view);

        if (interactionViews != null && interactionViews.size() > 0) {
            for (Object v : interactionViews) {
                ((View) v).setOnClickListener(this);
            }
        }

        this.registeredView = view;
        loggingImpressionListener = new ImpressionListener() {
            @Override
            public void onLoggingImpression() {
                if (impressionListener != null) {
                    impressionListener.onAdImpression();
                }

                if (rawAd != null && !impressionReported) {
                    impressionReported = true;
                    AdEventReporter.reportEvent("view", rawAd,
                            posId, "", extras);
                }
            }
        };

        // A resType of 56 sets the tracker's last flag.
        interactionTracker = new InteractionTracker(OrionSdk.getContext(), registeredView,
                loggingImpressionListener, rawAd.getResType() == 56);
        interactionTracker.startTracking();
    }


    /**
     * Params are merged into extras before registering and stay for later reports; equal keys
     * overwrite earlier values.
     */
    public void registerViewForInteraction(View view, Map params) {

        if (params != null && !params.isEmpty()) {
            extras.putAll(params);
        }
        registerViewForInteraction(view);

    }

    public void setSupportGif() {
        getAdLoader().setSupportGif();
    }

    /**
     * Stored under lockpkg so later view and click reports carry it.
     */
    public void setLockPKG(String lockpkg) {
        if (extras != null) {
            extras.put("lockpkg", lockpkg);
        }
    }

    /**
     * Notifies the impression listener on every call but sends the view event only once per
     * instance.
     */
    public void handleShow() {
        if (impressionListener != null) {
            impressionListener.onAdImpression();
        }

        if (rawAd != null && !impressionReported) {
            impressionReported = true;
            AdEventReporter.reportEvent("view", rawAd,
                    posId, "", extras);
        }
    }


    /**
     * Depth-first walk adding the view and each descendant; the set ignores repeats.
     */
    private void collectViews(Set views, View view) {
        views.add(view);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                collectViews(views, viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * A null delegate, or one returning true, lets the default click handling run; returning false
     * swallows the click.
     */
    @Override
    public void onClick(View view) {
        if (clickDelegate == null || clickDelegate.handleClick()) {
            handleClick();
        }
    }

    /**
     * impressionListener.onAdClick is raised from the reporter's onHandleDialogPositive callback.
     */
    public void handleClick() {
        AdClickReporter.handleClick(OrionSdk.getContext(), posId, rawAd,
                "", extras, new AdLoader.AdLoadCallback() {
                    @Override
                    public void onHandleDialogPositive() {
                        if (impressionListener != null)
                            impressionListener.onAdClick();
                    }
                });
    }

    /**
     * The tracker is stopped but kept; clearing the set lets a new registration start fresh.
     */
    public void unregisterView() {
        if (interactionTracker != null) {
            interactionTracker.stopTracking();
        }

        for (Object v : interactionViews) {
            ((View) v).setOnClickListener(null);
        }
        interactionViews.clear();

        loggingImpressionListener = null;

    }


    public void destroy() {
        unregisterView();
        interactionViews.clear();
    }

    /**
     * Removes and returns the head of the list, so the caller's list loses that ad; null or empty
     * gives null.
     */
    protected final AdData pollRawAd(List ads) {
        synchronized (lock) {
            if (ads != null && ads.size() > 0) {
                AdData ad = (AdData) ads.remove(0);
                return ad;
            }
        }
        return null;
    }

    /**
     * True only when an ad is loaded and its mt type is 8.
     */
    public boolean isDownloadTypeAds() {
        return rawAd != null && rawAd.getMtType() == 8;
    }

    /**
     * Without a loaded ad the string getters return "", except getDeepLink, getHtml,
     * getClickTrackingUrl, getPosid and getMpa, which return null.
     */
    public String getTitle() {
        return rawAd == null ? "" : rawAd.getTitle();
    }

    public String getAdBody() {
        return rawAd == null ? "" : rawAd.getAdBody();
    }

    /**
     * Reads the same picUrl as getPicUrl.
     */
    public String getIconUrl() {
        return rawAd == null ? "" : rawAd.getPicUrl();
    }

    public String getCoverImageUrl() {
        return rawAd == null ? "" : rawAd.getCoverImageUrl();
    }

    public String getButtonTxt() {
        return rawAd == null ? "" : rawAd.getButtonTxt();
    }

    public String getThirdImpUrl() {
        return rawAd == null ? "" : rawAd.getThirdImpUrl();
    }

    public List getExtPics() {
        return rawAd == null ? null : rawAd.getExtPics();
    }

    public String getExtPick() {
        return rawAd == null ? "" : rawAd.getExtPick();
    }

    public int getPriority() {
        return rawAd == null ? 0 : rawAd.getPriority();
    }

    public String getPicUrl() {
        return rawAd == null ? "" : rawAd.getPicUrl();
    }

    public String getPkg() {
        return rawAd == null ? "" : rawAd.getPkg();
    }

    public String getPkgUrl() {
        return rawAd == null ? "" : rawAd.getPkgUrl();
    }

    public String getDes() {
        return rawAd == null ? "" : rawAd.getDes();
    }

    public String getDownloadNum() {
        return rawAd == null ? "" : rawAd.getDownloadNum();
    }

    public String getpkg_size() {
        return rawAd == null ? "" : rawAd.getpkg_size();
    }

    public int getResType() {
        return rawAd == null ? 0 : rawAd.getResType();
    }

    public double getRating() {
        return rawAd == null ? 0 : rawAd.getRating();
    }

    public int getMtType() {
        return rawAd == null ? 0 : rawAd.getMtType();
    }

    public int getAppShowType() {
        return rawAd == null ? 0 : rawAd.getAppShowType();
    }

    public String getSource() {
        return rawAd == null ? "" : rawAd.getSource();
    }

    public boolean isAvailAble() {
        return rawAd == null ? false : rawAd.isAvailAble();
    }

    public String getExtension() {
        return rawAd == null ? "" : rawAd.getExtension();
    }

    public MpaModule getMpaModule() {
        return rawAd == null ? null : rawAd.getMpaModule();
    }

    public AdData getRawAd() {
        return rawAd;
    }

    public String getDeepLink() {
        return rawAd == null ? null : rawAd.getDeepLink();
    }

    public String getHtml() {
        return rawAd == null ? null : rawAd.getHtml();
    }

    public String getClickTrackingUrl() {
        return rawAd == null ? null : rawAd.getClickTrackingUrl();
    }

    public long getCreateTime() {
        return rawAd == null ? 0 : rawAd.getCreateTime();
    }

    public String getPosid() {
        return rawAd == null ? null : rawAd.getPosid();
    }

    public boolean isShowed() {
        return rawAd == null ? false : rawAd.isShowed();
    }

    public String getMpa() {
        return rawAd == null ? null : rawAd.getMpa();
    }

    public int getAppId() {
        return rawAd == null ? 0 : rawAd.getAppId();
    }


    /**
     * Both methods run on the UI thread via notifyResult; onFailed gets 114 for an empty result,
     * 120 for a repeat load with no ad, or the requester's error code.
     */
    public interface OrionNativeListener {

        void onAdLoaded(OrionNativeAd nativeAd);

        /**
         * 加载广告出错
         *
         */
        void onFailed(int code);
    }

    /**
     * Return true to let handleClick run after your own handling.
     */
    public interface OrionClickDelegateListener {

        boolean handleClick();
    }

    public interface OrionImpressionListener {

        void onAdImpression();

        void onAdClick();
    }

    /**
     * Used to hand InteractionTracker's impression signal back to this ad.
     */
    public interface ImpressionListener {

        void onLoggingImpression();
    }

}
