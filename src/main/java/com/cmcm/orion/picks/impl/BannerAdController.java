/*
 * Fetches an ad for a position id from the ad server on the background thread and renders its HTML
 * in a WebView, reporting progress through an AdLoadCallback on the UI thread. init must run
 * before rendering, or render reports ERROR_NO_FILL. loadAd and prepareWebView may be called in
 * either order: prepareWebView sets renderWanted, and the UI-thread part of loadAd renders when
 * that flag is set. destroy releases the WebView and drops the listener, after which pending
 * callbacks reach no one.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.picks.internal.loader.ConfigManager;
import com.cmcm.orion.picks.webview.PicksBrowser;
import com.cmcm.orion.utils.BackgroundExecutor;
import com.cmcm.orion.utils.ThreadUtils;

import org.json.JSONObject;

/**
 * The SDK's own ad controller: loadAd asks the ad server for the posId's ad, prepareWebView renders
 * its markup in a WebView. Either may come first; the ad is rendered once both have happened.
 */
public class BannerAdController {
    /** The ad server answered, but with no ad for the posId. */
    public static final int ERROR_NO_FILL = 114;
    /** The ad server could not be reached. */
    public static final int ERROR_NETWORK = 115;

    private final Context context;
    private String posId;
    private AdLoader.AdLoadCallback listener;
    private int iabType = Const.IAB_TYPE_BANNER;
    private WebView webView;
    /**
     * Written by the background task and read on the UI thread, hence volatile.
     */
    private volatile Ad ad;
    /**
     * Set by prepareWebView so that the next successful load renders at once. render clears it.
     */
    private boolean renderWanted;

    public BannerAdController(Context context) {
        this.context = context;
    }

    /** Creates the WebView that the ad renders in; a click on the ad opens its landing page. */
    public void init() {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation inside the ad's page counts as a click: the listener hears it,
                // the URL opens in PicksBrowser, and returning true keeps the banner's WebView on
                // the ad.
                if (listener != null) {
                    listener.onClicked();
                }
                PicksBrowser.open(context, url);
                return true;
            }
        });
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setListener(AdLoader.AdLoadCallback listener) {
        this.listener = listener;
    }

    public void setInterstitialMode() {
        iabType = Const.IAB_TYPE_INTERSTITIAL;
    }

    public Ad getAd() {
        return ad;
    }

    public void loadAd() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Builds ad?posid=…&mid=…&type=… under serverUrl, with posId and mid URL-encoded.
                // The type is the banner constant unless setInterstitialMode was called.
                String body = ConfigManager.get(ConfigManager.serverUrl("ad?posid=" + Uri.encode(posId)
                        + "&mid=" + Uri.encode(String.valueOf(OrionSdk.getMid())) + "&type=" + iabType));
                // A null body means the request failed or did not answer 200, and is reported as
                // ERROR_NETWORK. An answer that is not JSON, or that lacks html, click_url or ttl,
                // throws in Ad's constructor and becomes ERROR_NO_FILL.
                int error = body == null ? ERROR_NETWORK : 0;
                try {
                    if (body != null) {
                        ad = new Ad(posId, new JSONObject(body));
                    }
                } catch (Exception noAd) {
                    error = ERROR_NO_FILL;
                }
                // Copied to a final local so the UI-thread runnable can capture it.
                final int code = error;
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread because destroy may have cleared the listener
                        // while the request ran.
                        if (listener == null) {
                            return;
                        }
                        if (code != 0) {
                            listener.onAdPrepareFail(code);
                            return;
                        }
                        listener.onAdPrepared();
                        // Renders only if prepareWebView was called before the ad arrived;
                        // otherwise a later prepareWebView call renders it.
                        if (renderWanted) {
                            render();
                        }
                    }
                });
            }
        });
    }

    /** Renders the loaded ad, or the ad that loadAd brings next. */
    public void prepareWebView() {
        renderWanted = true;
        if (ad != null) {
            render();
        }
    }

    private void render() {
        // Cleared first, so a later load does not render again unless prepareWebView asks anew.
        renderWanted = false;
        if (webView == null) {
            if (listener != null) {
                listener.onFailed(ERROR_NO_FILL);
            }
            return;
        }
        // The click URL serves as the base URL, so relative links in the markup resolve against
        // the landing page.
        webView.loadDataWithBaseURL(ad.clickUrl, ad.html, "text/html", "UTF-8", null);
        if (listener != null) {
            listener.onLoaded(webView);
        }
    }

    public void destroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        listener = null;
    }

    /** One ad from the ad server: its markup, its landing page, and how long it may be shown. */
    public static final class Ad {
        final String posId;
        final String html;
        final String clickUrl;
        final String impressionUrl;
        private final long expiresAt;

        Ad(String posId, JSONObject json) throws Exception {
            this.posId = posId;
            this.html = json.getString("html");
            this.clickUrl = json.getString("click_url");
            // The null fallback leaves impressionUrl null when the key is absent, and
            // reportImpression then skips the request.
            this.impressionUrl = json.optString("impression_url", null);
            // ttl is in seconds: a ttl of 3600 lets canShow return true for one hour after
            // parsing.
            this.expiresAt = System.currentTimeMillis() + json.getLong("ttl") * 1000;
        }

        public void reportEvent(Const.Event event, long value) {
            OrionSdk.doBannerReport(event, posId, "iab", value, null);
        }

        /** Reports the impression to the host app and to the ad's tracking URL. */
        public void reportImpression() {
            reportEvent(Const.Event.IMPRESSION, 0);
            if (impressionUrl != null) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ConfigManager.get(impressionUrl);
                    }
                });
            }
        }

        public boolean canShow() {
            return System.currentTimeMillis() < expiresAt;
        }
    }
}
