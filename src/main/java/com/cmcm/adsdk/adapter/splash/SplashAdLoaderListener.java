package com.cmcm.adsdk.adapter.splash;

import android.view.View;

/**
 * On failure, errorCode carries the code from callBackFailed.
 */
public interface SplashAdLoaderListener {
	public void adLoadSuccess(View v, int type);
	public void failedAd(boolean isNetwork, int errorCode);
	public void finishAd();
}
