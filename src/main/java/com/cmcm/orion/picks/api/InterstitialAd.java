/*
 * Shows a full-screen ad by driving a BannerAdController set to interstitial mode and relaying its
 * callbacks to an InterstitialAdListener on the UI thread. The expected order is load(), then
 * prepareWebView() once onAdLoaded arrives, then canShow() and showAd(). The loading and prepared
 * flags are set here and cleared by BannerCallback, and together they gate each step. load()
 * discards any earlier controller, so one instance holds at most one ad at a time. showAd() hands
 * this object and the display time to IABInterstitialActivity.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.picks.impl.IABInterstitialActivity;
import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.BannerAdController;
import com.cmcm.orion.utils.NetworkUtils;
import com.cmcm.orion.utils.ThreadUtils;

public class InterstitialAd {
    private Context mContext;
    private String posId;
    private BannerAdController adController;
    private View adView;
    private boolean loading;
    private boolean prepared;
    private long prepareStartTime;
    private boolean mute;
    private boolean clicked;
    /**
     * Package-private and read inside each posted runnable, so the listener in place when the
     * runnable runs is the one that is called.
     */
    InterstitialAdListener listener;
    /**
     * Starts at 0 and changes only through setDisplayTime; it is passed unchanged to
     * IABInterstitialActivity.show.
     */
    private int displayTime;

    public interface InterstitialAdListener {
        void onAdPrepared();

        void onAdPrepareFailed();

        void onAdLoaded();

        void onAdClicked();

        void onAdDismissed();

        void onAdDisplayed();

        void onAdLoadFailed(int errorCode);
    }

    /**
     * Controller callbacks differ in name from the listener calls they raise: onLoaded raises
     * onAdPrepared, and onAdPrepared raises onAdLoaded, while onFailed raises onAdPrepareFailed
     * and onAdPrepareFail raises onAdLoadFailed.
     */
    class BannerCallback implements AdLoader.AdLoadCallback {
        @Override
        public final void onLoaded(View view) {
            // Elapsed time since prepareWebView() read the same clock.
            final long elapsedMillis = SystemClock.elapsedRealtime() - prepareStartTime;
            if (!(adController == null || adController.getAd() == null)) {
                adController.getAd().reportEvent(Const.Event.BANNER_WEB_VIEW_PREPARED, elapsedMillis);
            }
            adView = view;
            loading = false;
            // Setting prepared makes canShow possible and turns further prepareWebView calls into
            // no-ops until the next load().
            prepared = true;
            ThreadUtils.postOnUiThread(new Runnable() {
                public final void run() {
                    if (listener != null) {
                        listener.onAdPrepared();
                    }
                }
            });
        }

        @Override
        public final void onFailed(final int errorCode) {
            // prepared stays false, so prepareWebView can be called again after this failure.
            loading = false;
            ThreadUtils.postOnUiThread(new Runnable() {
                public final void run() {
                    if (listener != null) {
                        listener.onAdPrepareFailed();
                    }
                }
            });
        }

        @Override
        public final void onClicked() {
            // Never reset, not even by load(), so isClicked stays true once any ad from this
            // instance has been clicked.
            clicked = true;
            ThreadUtils.postOnUiThread(new Runnable() {
                public final void run() {
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }
            });
        }

        @Override
        public final void onAdPrepared() {
            // Clearing loading here is what lets prepareWebView proceed; a call made before this
            // point is ignored.
            loading = false;
            ThreadUtils.postOnUiThread(new Runnable() {
                public final void run() {
                    if (listener != null) {
                        listener.onAdLoaded();
                    }
                }
            });
        }

        @Override
        public final void onAdPrepareFail(final int errorCode) {
            // Clearing loading lets a later load() try again.
            loading = false;
            ThreadUtils.postOnUiThread(new Runnable() {
                public final void run() {
                    if (listener != null) {
                        listener.onAdLoadFailed(errorCode);
                    }
                }
            });
        }
    }

    public InterstitialAd(Context context, String posId) {
        this.displayTime = 0;
        // Sound stays muted unless setMute(false) is called.
        this.mute = true;
        this.mContext = context;
        this.posId = posId;
    }

    /**
     * Ignored while a load or web view preparation is running. Each accepted call lets go of the
     * earlier ad's controller and view and builds a fresh controller.
     */
    public void load() {
        if (!this.loading) {
            this.loading = true;
            // Runs before prepared is reset and the new controller is built, so the old controller
            // is destroyed and adView is cleared first.
            onDestroy();
            this.prepared = false;
            this.adController = new BannerAdController(this.mContext);
            this.adController.init();
            this.adController.setPosId(this.posId);
            this.adController.setListener(new BannerCallback());
            this.adController.setInterstitialMode();
            // The position id, callback and interstitial mode are all set before the request
            // starts.
            this.adController.loadAd();
        }
    }

    public void prepareWebView() {
        // Example: calling this right after load() does nothing, because loading stays true until
        // onAdPrepared or onAdPrepareFail clears it.
        if (!this.loading && !this.prepared && this.adController != null) {
            this.loading = true;
            this.prepareStartTime = SystemClock.elapsedRealtime();
            this.adController.prepareWebView();
        }
    }

    public void setDisplayTime(int displayTime) {
        // Negative values are ignored, so setDisplayTime(-5) keeps the previous value; zero is
        // accepted.
        if (displayTime >= 0) {
            this.displayTime = displayTime;
        }
    }

    public boolean canShow() {
        // The null checks come first, so getAd() is never called on a missing controller; network
        // availability is checked just before the ad's own canShow.
        return this.mContext != null && this.adController != null && this.adController.getAd() != null && this.prepared && NetworkUtils.isNetworkAvailable(this.mContext) && this.adController.getAd().canShow();
    }

    public void showAd() {
        // getAdView() is non-null only after BannerCallback.onLoaded has stored the view.
        if (!this.loading && this.adController != null && getAdView() != null && canShow()) {
            IABInterstitialActivity.show(this.mContext, this, this.displayTime);
            if (this.adController != null) {
                this.adController.getAd().reportImpression();
            }
        }
    }

    public View getAdView() {
        return this.adView;
    }

    /**
     * Leaves loading and prepared untouched; canShow returns false afterwards because the
     * controller is gone.
     */
    public void onDestroy() {
        if (this.adController != null) {
            this.adController.destroy();
            this.adController = null;
            this.adView = null;
        }
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public InterstitialAdListener getListener() {
        return this.listener;
    }

    public boolean isMute() {
        return this.mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isClicked() {
        return this.clicked;
    }
}
