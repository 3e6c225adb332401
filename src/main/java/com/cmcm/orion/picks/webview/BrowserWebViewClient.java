/*
 * Lets the WebView load http and https links itself and sends any other scheme to the system as an
 * ACTION_VIEW intent. When an app accepts that intent, the optional close listener runs so the
 * browser can close.
 */
package com.cmcm.orion.picks.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps web pages in the browser. A link to anything else (the store, another app) is handed to
 * the system, and the browser closes.
 */
public class BrowserWebViewClient extends WebViewClient {
    public interface OnCloseListener {
        void onClose();
    }

    private final Activity activity;
    private OnCloseListener closeListener;

    public BrowserWebViewClient(Activity activity) {
        this.activity = activity;
    }

    public void setCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            // Returning false lets the WebView load the page itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            // If no app handles the link, nothing happens and the browser stays open.
            return true;
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
        return true;
    }
}
