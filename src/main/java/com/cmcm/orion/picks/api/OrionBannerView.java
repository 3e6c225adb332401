/*
 * Hosts a banner ad inside a RelativeLayout, using a BannerAdController built in the constructor.
 * Web view preparation starts on the first attach to a window. loadAd() gives the controller the
 * position id and a fresh IBannerViewListener before it requests the ad. Each controller callback
 * becomes an event code that dispatchEvent handles on the UI thread, either placing the loaded
 * view as the only child or calling one of the two listeners. setPosId must come before loadAd(),
 * which reads it at once. A banner listener must be set before its events arrive, or those events
 * are dropped.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;

import com.cmcm.orion.picks.impl.AdLoader;
import com.cmcm.orion.picks.impl.BannerAdController;
import com.cmcm.orion.utils.ThreadUtils;

public class OrionBannerView extends RelativeLayout {
    public static final String TAG = "OrionBannerView";
    BannerAdController adController;
    OrionBannerListener bannerListener;
    OrionBannerPrepareWebviewListener prepareWebviewListener;
    /**
     * Guards onAttachedToWindow so the web view is prepared only once; detaching and reattaching
     * does not repeat it, and destroy does not reset it.
     */
    private boolean started;
    private Context mContext;
    private String posId;

    public interface OrionBannerListener {
        void onBannerClicked(OrionBannerView orionBannerView);

        void onBannerFailed(OrionBannerView orionBannerView, int errorCode);

        void onBannerLoaded(OrionBannerView orionBannerView);
    }

    public interface OrionBannerPrepareWebviewListener {
        void onWebViewPreparedFailed(int errorCode);

        void onWebViewPreparedSuccess();
    }

    public OrionBannerView(Context context) {
        this(context, null);
    }
    public OrionBannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.started = false;
        this.mContext = context;
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.adController = null;

        // When WebViewDatabase.getInstance returns null, no controller exists, so attaching does
        // nothing and every loadAd reports failure 138.
        if(WebViewDatabase.getInstance(context)!=null){
            this.adController = new BannerAdController(this.mContext);
            this.adController.init();
        }
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.started && this.adController != null) {
            this.started = true;
            this.adController.prepareWebView();
        }
    }
    public void setPosId(String posId) {
        this.posId = posId;
    }
    public void setBannerAdListener(OrionBannerListener listener) {
        this.bannerListener = listener;
    }
    public void setPrepareWebviewListener(OrionBannerPrepareWebviewListener listener) {
        this.prepareWebviewListener = listener;
    }
    public void loadAd() {
        // TextUtils.isEmpty is true for both null and "", so a missing position id also fails; the
        // FAILED code reaches onWebViewPreparedFailed(138), not the banner listener.
        if (this.adController == null || TextUtils.isEmpty(this.posId)) {
            dispatchEvent(IBannerViewListener.FAILED, null, 138);
            return;
        }
        this.adController.setPosId(this.posId);
        // A new callback object is registered on each call.
        this.adController.setListener(new IBannerViewListener());
        this.adController.loadAd();
    }
    /**
     * Serves both loadAd's early failure and IBannerViewListener; view is non-null only for
     * LOADED, and errorCode is 0 for the success events.
     */
    private void dispatchEvent(int eventType, final View view, final int errorCode) {
        // The banner listener's events (CLICKED to PREPARE_FAILED) are dispatched only while one is
        // set; the loaded view and the prepare-web-view events (LOADED and FAILED) always are.
        if (this.bannerListener != null || eventType < IBannerViewListener.CLICKED) {
            ThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    // LOADED replaces any previous child with the loaded view and reports an
                    // impression each time a view is loaded.
                    if (eventType == IBannerViewListener.LOADED) {
                        // Clearing the children first keeps the newest banner view as the single
                        // child.
                        removeAllViews();
                        addView(view);
                        if (prepareWebviewListener != null)
                            prepareWebviewListener.onWebViewPreparedSuccess();
                        if (adController != null && adController.getAd() != null) {
                            adController.getAd().reportImpression();
                        }
                    } else if (eventType == IBannerViewListener.FAILED) {
                        if (prepareWebviewListener != null)
                            prepareWebviewListener.onWebViewPreparedFailed(errorCode);
                    } else if (eventType == IBannerViewListener.CLICKED) {
                        bannerListener.onBannerClicked(OrionBannerView.this);
                    } else if (eventType == IBannerViewListener.PREPARED) {
                        bannerListener.onBannerLoaded(OrionBannerView.this);
                    } else if (eventType == IBannerViewListener.PREPARE_FAILED) {
                        bannerListener.onBannerFailed(OrionBannerView.this, errorCode);
                    }
                }
            });
        }
    }
    /**
     * Codes passed to dispatchEvent: LOADED and FAILED go to the prepare-web-view listener, and the
     * rest go to the banner listener. PREPARED surfaces as onBannerLoaded and PREPARE_FAILED as
     * onBannerFailed.
     */
    class IBannerViewListener implements AdLoader.AdLoadCallback {
        public static final int LOADED = 0;
        public static final int FAILED = 1;
        public static final int CLICKED = 2;
        public static final int PREPARED = 3;
        public static final int PREPARE_FAILED = 4;
        /**
         * Private, so only this view creates instances, which happens in loadAd.
         */
        private IBannerViewListener() {
        }

        @Override
        public void onLoaded(View view) {
            dispatchEvent(LOADED, view, 0);
        }

        @Override
        public void onFailed(int errorCode) {
            dispatchEvent(FAILED, null, errorCode);
        }

        @Override
        public void onClicked() {
            dispatchEvent(CLICKED, null, 0);
        }

        @Override
        public void onAdPrepared() {
            dispatchEvent(PREPARED, null, 0);
        }

        @Override
        public void onAdPrepareFail(int errorCode) {
            dispatchEvent(PREPARE_FAILED, null, errorCode);
        }
    }

    /**
     * The controller reference is kept and started stays true, so a later attach does not prepare
     * the web view again.
     */
    public void destroy() {
        removeAllViews();
        if (this.adController != null) {
            this.adController.destroy();
        }
    }
}
