/*
 * Runs an in-app browser Activity that shows one URL in a WebView with back, forward, refresh and
 * close buttons. open starts it with the URL as intent data, and onCreate finds the views,
 * configures the WebView and its clients, and loads that URL. A static callback set through
 * setActiveListener is shared with the browser instance: it gets onReady once the views are found
 * in onCreate and again the first time the page reaches full progress, and onDestroy clears it.
 * onPause and onResume hide and show the content and pause and resume the WebView and cookie
 * syncing, and the close paths end in the overridden finish.
 */
package com.cmcm.orion.picks.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.impl.AdLoader;

public class PicksBrowser extends Activity implements View.OnClickListener {
  private BaseWebView webView;
  private ImageView backButton;
  private ImageView forwardButton;
  private ImageView refreshButton;
  private ImageView closeButton;
  private LinearLayout panel;
  private View rootView;
  /**
   * Static, so it can be set before the Activity exists and is read by whichever instance is
   * created; onDestroy resets it to null.
   */
  static AdLoader.AdLoadCallback activeListener = null;
  /**
   * Makes the progress callback report onReady only once, even if the page reaches 100 again after
   * a reload or navigation.
   */
  boolean pageFinished = false;

  public static void setActiveListener(AdLoader.AdLoadCallback callback) {
    activeListener = callback;
  }

  public final ImageView getBackButton() {
    return backButton;
  }

  public final ImageView getForwardButton() {
    return forwardButton;
  }

  public final WebView getWebView() {
    return webView;
  }

  public static void open(Context context, String url) {
    if (!TextUtils.isEmpty(url)) {
      Intent intent = new Intent(context, PicksBrowser.class);
      intent.setData(Uri.parse(url));
      // Needed because context need not be an Activity. An empty or null URL opens nothing.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // RESULT_OK is set up front, so it stands however the browser is closed.
    setResult(RESULT_OK);
    // FEATURE_PROGRESS must be requested before setContentView. The next line turns its bar on.
    getWindow().requestFeature(Window.FEATURE_PROGRESS);
    getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
    setContentView(R.layout.cm_picks_browser);
    this.rootView = findViewById(R.id.picks_browser_root_view);
    this.panel = ((LinearLayout) findViewById(R.id.panel_ll));
    this.backButton = ((ImageView) findViewById(R.id.browser_back));
    this.forwardButton = ((ImageView) findViewById(R.id.browser_forward));
    this.closeButton = ((ImageView) findViewById(R.id.browser_close));
    this.refreshButton = ((ImageView) findViewById(R.id.browser_refresh));
    this.panel.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_background));
    this.backButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_left_arrow));
    this.forwardButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_right_arrow));
    this.closeButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_close));
    this.refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_refresh));
    this.webView = ((BaseWebView) findViewById(R.id.webview));
    // First onReady: fired once the views are found, before any URL is loaded.
    if (activeListener != null) {
      activeListener.onReady();
    }
    WebSettings settings = this.webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setUseWideViewPort(true);
    settings.setJavaScriptEnabled(true);

    Uri uri = getIntent().getData();
    // Loads only when the intent carries data; open always supplies it, but another launch may
    // not.
    if ((uri != null) && (uri.toString() != null)) {
      this.webView.loadUrl(uri.toString());
    }
    BrowserWebViewClient webViewClient = new BrowserWebViewClient(this);
    // The web client's close request goes to finish, just as the close button does.
    webViewClient.setCloseListener(new BrowserWebViewClient.OnCloseListener() {
      @Override
      public final void onClose() {
        PicksBrowser.this.finish();
      }
    });
    this.webView.setWebViewClient(webViewClient);
    this.webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public final void onProgressChanged(WebView view, int newProgress) {
        PicksBrowser.this.setTitle("Loading...");
        // Activity.setProgress takes 0 to 10000, so a WebView progress of 45 becomes 4500 and 100
        // becomes 10000, a full bar.
        PicksBrowser.this.setProgress(newProgress * 100);
        if (newProgress == 100) {
          PicksBrowser.this.setTitle(view.getUrl());
          if ((activeListener != null) && (!PicksBrowser.this.pageFinished)) {
            PicksBrowser.this.pageFinished = true;
            activeListener.onReady();
          }
        }
      }
    });
    setupButton(this.backButton);
    setupButton(this.forwardButton);
    setupButton(this.refreshButton);
    setupButton(this.closeButton);
    // createInstance must run before getInstance, which onPause and onResume also call.
    CookieSyncManager.createInstance(this);
    CookieSyncManager.getInstance().startSync();
  }

  private void setupButton(ImageView button) {
    if (button != null) {
      button.setBackgroundColor(Color.TRANSPARENT);
      button.setOnClickListener(this);
    }
  }

  // Buttons are told apart by their hash codes.
  @Override
  public void onClick(View view) {
    // Back and forward act only when the WebView history allows it; a view matching no button does
    // nothing.
    int hashCode = view.hashCode();
    if (this.backButton.hashCode() == hashCode) {
      if (this.webView.canGoBack())
        this.webView.goBack();
    } else if (this.forwardButton.hashCode() == hashCode) {
      if (this.webView.canGoForward())
        this.webView.goForward();
    } else if (this.refreshButton.hashCode() == hashCode) {
      this.webView.reload();
    } else if (this.closeButton.hashCode() == hashCode)
      finish();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // While paused, the root is transparent and the content is hidden. onResume restores opaque
    // black and VISIBLE.
    this.rootView.setBackgroundColor(Color.TRANSPARENT);
    this.webView.setVisibility(View.GONE);
    this.panel.setVisibility(View.GONE);
    // Cookie syncing stops here and restarts in onResume, matching the start in onCreate.
    CookieSyncManager.getInstance().stopSync();
    // Loading is stopped only when the Activity is really ending, not on an ordinary pause.
    if (isFinishing()) {
      this.webView.stopLoading();
      this.webView.loadUrl("");
    }
    // WebView.onPause is public only from Honeycomb; older releases reach it by reflection, and a
    // failed call is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.webView.onPause();
    }
    else
      try {
        ReflectUtils.invoke(this.webView, "onPause");
      } catch (Exception e) {
      }
  }

  @Override
  protected void onResume() {
    super.onResume();
    this.rootView.setBackgroundColor(Color.BLACK);
    this.webView.setVisibility(View.VISIBLE);
    this.panel.setVisibility(View.VISIBLE);
    CookieSyncManager.getInstance().startSync();
    // Same split by API level as in onPause.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      this.webView.onResume();
    else
      try {
        ReflectUtils.invoke(this.webView, "onResume");
      }
      catch (Exception e)
      {
      }
  }

  @Override
  public void finish() {
    ((ViewGroup) getWindow().getDecorView()).removeAllViews();
    super.finish();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The WebView is destroyed after super.onDestroy and its reference dropped; clearing the
    // static callback keeps a later browser from reporting to it unless it is set again.
    this.webView.destroy();
    this.webView = null;
    activeListener = null;
  }
}
