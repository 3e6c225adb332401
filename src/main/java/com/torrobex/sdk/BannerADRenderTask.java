/*
 * Runs on the helper's main handler. It loads the fetched model into the prepared BannerAD and
 * records that view as currentAd, unless the helper has been destroyed. Any exception is
 * swallowed.
 */
package com.torrobex.sdk;

import com.elderix.sdk.model.Ad;

class BannerADRenderTask implements Runnable {
  final BannerADLoadListener parent;

  private final BannerAD ad;
  private final Ad adModel;

  BannerADRenderTask(BannerADLoadListener parent, BannerAD ad, Ad adModel) {
    this.parent = parent;
    this.ad = ad;
    this.adModel = adModel;
  }

  @Override
  public void run() {
    try {
      if (this.parent.helper.context != null && this.ad != null) {
        // The helper's placement becomes the view's pageKey.
        this.ad.updateView(this.adModel, this.parent.helper.placement);
        this.parent.helper.currentAd = this.ad;
      }
    } catch (Exception e) {
    }
  }
}
