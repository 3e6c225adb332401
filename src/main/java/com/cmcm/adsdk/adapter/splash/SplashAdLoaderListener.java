package com.cmcm.adsdk.adapter.splash;

import android.view.View;

/**
 * On failure, type carries the error code from callBackFailed, not an ad type.
 */
public interface SplashAdLoaderListener {
	public void adLoadSuccess(View v, int type);
	public void failedAd(boolean isClick, int type);
	public void finishAd();
}
