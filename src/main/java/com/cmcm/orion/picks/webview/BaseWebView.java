/*
 * A WebView subclass with the constructor a layout inflater calls, so the browser layout can
 * declare it.
 */
package com.cmcm.orion.picks.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser's WebView, inflated from its layout.
 */
public class BaseWebView extends WebView {
    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
