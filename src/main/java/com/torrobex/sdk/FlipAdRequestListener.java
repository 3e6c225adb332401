/*
 * Receives the result of one load started by FlipADHelper and reports it to the SDK manager with
 * the id and start time captured when the load began. On success it stores the ad in the helper
 * under the helper's lock and advances the sequence. On failure, some codes disable the helper,
 * one schedules a retry after 60 s, and the rest just free the helper for the next check.
 */
package com.torrobex.sdk;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.manager.AdLoader;
import com.elderix.sdk.manager.SdkManager;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.Ad;

class FlipAdRequestListener implements AdLoader.LoadCallback {

	final FlipADHelper helper;
	private final SdkManager manager;
	private final String requestKey;
	private final long startTime;

	FlipAdRequestListener(FlipADHelper helper, SdkManager manager, String requestKey, long startTime) {
		this.helper = helper;
		this.manager = manager;
		this.requestKey = requestKey;
		this.startTime = startTime;
	}

	@Override
	public void onReady(Ad ad) {
		if (SdkConfig.DEBUG) {
			Logger.debug("request flip ready");
		}
		manager.trackRequest(requestKey, helper.placementId, helper.nextSequence, 1, startTime);
		synchronized(helper) {
			helper.loadedRequestId = requestKey;
			helper.loadedAd = ad;
			helper.adSequence = helper.nextSequence;
			helper.nextSequence++;
			helper.requesting = false;
		}
	}

	@Override
	public void onFailed(int error) {
		if (SdkConfig.DEBUG) {
			Logger.debug("request flip falied code=" + error);
		}
		manager.trackRequest(requestKey, helper.placementId, helper.nextSequence, error, startTime);
		switch(error) {
		case 6:
		case 8:
		case 11:
			helper.active = false;
			break;
		case 10: 
			// scheduleCheck posts resetTask, which clears requesting when it runs.
			helper.scheduleCheck(60000);
			break;
		default:
			helper.requesting = false;
			break;
		}
	}
}
