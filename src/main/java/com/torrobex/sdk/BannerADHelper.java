/*
 * Starts banner loads for one placement. requestAD checks that the helper is enabled and that the
 * SDK is ready, serving and not throttled, and logs a status code for each refusal. It then
 * returns a new, empty BannerAD and hands a BannerADLoadListener to the ad loader. The view is
 * filled later through that listener and BannerADRenderTask. Both read this helper's context,
 * placement, requestIndex and mainHandler, and the render task sets currentAd.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.elderix.sdk.core.AdLoader;
import com.elderix.sdk.core.AdProperties;
import com.elderix.sdk.core.SdkManager;
import com.elderix.sdk.util.RuntimeCheck;

public class BannerADHelper {
  BannerAD currentAd = null;
  Context context = null;
  String placement = null;
  private AdLoader adRequester = null;
  private AdProperties transientProperties = null;
  private boolean enabled = true;
  /**
   * Included in every logRequest call. BannerADLoadListener advances it only on a successful load.
   */
  int requestIndex = 0;
  Handler mainHandler = null;
  private String sessionId = "";

  public BannerADHelper(Context context, String placement) {
    this.context = context;
    this.placement = placement;
    this.adRequester = SdkManager.getInstance(this.context).adLoader;
    this.transientProperties = new AdProperties(context);
    this.enabled = true;
    // When restricted, requestAD always returns null.
    if (RuntimeCheck.isRestricted()) {
      this.enabled = false;
    }
    this.requestIndex = 0;
    // Built on the main looper, so posted render tasks run on the main thread.
    this.mainHandler = new Handler(this.context.getMainLooper());
    SdkManager.getInstance(this.context);
    this.sessionId = SdkManager.getSessionId();
  }

  /**
   * Clearing context and mainHandler makes later onReady callbacks skip rendering.
   */
  public void destory() {
    this.context = null;
    if (this.currentAd != null) {
      this.currentAd.destroy();
      this.currentAd = null;
    }
    this.mainHandler = null;
  }

  /**
   * Returns null when disabled, refused or throwing, and otherwise a view that stays empty until a
   * load succeeds.
   */
  public BannerAD requestAD() {
    BannerAD adView = null;
    try {
      long requestTime = SystemClock.elapsedRealtime();
      if (!enabled) {
        return null;
      }
      SdkManager sdkManager = SdkManager.getInstance(context);
      // This local holds the session id and shadows the field. The session id is what gets passed
      // to BannerAD, the listener and the first logRequest argument, while this.placement is used
      // for the request itself.
      String placement = SdkManager.getSessionId();

      if (sdkManager.isDisabled()) {
        return null;
      }

      SdkManager.SdkState state = sdkManager.getState();
      // Each non-ready state listed here logs its own code. Any other non-ready state returns null
      // without logging.
      if (state != SdkManager.SdkState.S_READY) {
        // log why the SDK is not ready to serve
        switch (state) {
        case E_SERVING_CONFIG:
          sdkManager.logRequest(placement, this.placement, requestIndex, 12, requestTime);
          break;
        case E_PLACEMENT_HIERARCHY:
          sdkManager.logRequest(placement, this.placement, requestIndex, 5, requestTime);
          break;
        case E_ASSETS:
          sdkManager.logRequest(placement, this.placement, requestIndex, 4, requestTime);
          break;
        default:
          break;
        }
        return null;
      }
      if (!sdkManager.isServingAvailable()) {
        sdkManager.logRequest(placement, this.placement, requestIndex, 11, requestTime);
        return null;
      }

      if (sdkManager.isRequestThrottled(this.placement)) {
        sdkManager.logRequest(placement, this.placement, requestIndex, 3, requestTime);
        return null;
      }
      adView = new BannerAD(context, placement, transientProperties);

      long timeout = 5000;
      int versionCode = 1;
      // For session "s1" and placement "home", the id is "s1_home_1".
      String reqId = sessionId + "_" + this.placement + "_" + versionCode;
      this.adRequester.requestAd(reqId, this.placement, versionCode, new BannerADLoadListener(this, placement, requestTime, adView), timeout);

    } catch (Exception exp) {
      adView = null;
    }

    return adView;
  }
}
