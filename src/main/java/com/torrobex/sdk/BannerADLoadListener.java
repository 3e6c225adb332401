/*
 * Receives the ad loader's result for one banner request. It logs the result against the helper's
 * request counter and, on success, posts a render task to the helper's main handler.
 */
package com.torrobex.sdk;

import com.elderix.sdk.core.AdLoader;
import com.elderix.sdk.core.SdkManager;
import com.elderix.sdk.model.Ad;

class BannerADLoadListener implements AdLoader.AdLoadListener {
  final BannerADHelper helper;
  private final String placement;
  private final long startTime;
  private final BannerAD ad;

  BannerADLoadListener(BannerADHelper helper, String placement, long startTime, BannerAD ad) {
    this.helper = helper;
    this.placement = placement;
    this.startTime = startTime;
    this.ad = ad;
  }

  @Override
  public void onReady(Ad result) {
    // Skipped once the helper's destory has cleared its context or handler.
    if (helper.context != null && helper.mainHandler != null) {
      SdkManager sdkManager = SdkManager.getInstance(helper.context);
      // Logs the current index and then advances it. Index 0 is logged as 0 and leaves the helper
      // at 1. Failures log without advancing.
      sdkManager.logRequest(this.placement, helper.placement, helper.requestIndex++, 1, this.startTime);

      helper.mainHandler.post(new BannerADRenderTask(this, ad, result));
    }

  }

  @Override
  public void onFailed(int err) {
    SdkManager sdkManager = SdkManager.getInstance(helper.context);
    sdkManager.logRequest(this.placement, helper.placement, helper.requestIndex, err, this.startTime);
  }
}
