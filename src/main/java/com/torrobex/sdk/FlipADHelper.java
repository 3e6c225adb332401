/*
 * Prefetches one ad at a time for a ViewPager and binds it to a page's placeholder view once that
 * page becomes current. checkTask is posted on onStart and after each settled page change. It
 * checks the SDK and starts a load whose FlipAdRequestListener writes loadedAd, loadedRequestId
 * and the sequence counters back into this helper. resetTask does the same after clearing
 * requesting; scheduleCheck posts it for retries. requestAD hands out one placeholder AdView per
 * page. onPageScrollStateChanged pauses the old view and fills an unbound placeholder with the
 * cached ad if it can still be served.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.elderix.sdk.config.SdkConfig;
import com.elderix.sdk.manager.AdLoader;
import com.elderix.sdk.manager.SdkManager;
import com.elderix.sdk.util.Logger;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.ui.view.AdView;

public class FlipADHelper implements ViewPager.OnPageChangeListener {

	/**
	 * Nulled by destroy, which makes isAdReady and both tasks stop early.
	 */
	Activity activity = null;
	private AdView currentView = null;
	private SparseArray holders = null;
	String 				placementId = null;
	/**
	 * nextSequence numbers the next load and is advanced by the listener on success. adSequence is
	 * the number of the ad currently in loadedAd and is used when binding.
	 */
	int 				nextSequence = 1;
	private int           currentPage = -1;
	private int           selectedPage = -1;
	int adSequence = 1;
	AdLoader      adLoader = null;
	/**
	 * The prefetched ad and its tracking id, written by FlipAdRequestListener.onReady while
	 * holding this helper's lock.
	 */
	String loadedRequestId = null;
	Ad    loadedAd = null;
	private Handler handler = null;
	/**
	 * Created once per helper. Each load id is sessionId_placementId_sequence; for example "s",
	 * "p" and 3 give "s_p_3".
	 */
	String sessionId = "";
	String requestId = "";
	/**
	 * True while a load is in flight. checkTask skips while it is set, and resetTask clears it
	 * first.
	 */
	boolean requesting = false;
	boolean paused = false;
	/**
	 * Cleared when the SDK is disabled or by certain listener failure codes, and never set back to
	 * true. Checks stop once it is false.
	 */
	boolean active = true;
	class ADHolder {

		public AdView  mView = null;
		public int       mPosition = 0;
		/**
		 * True once an ad has been bound and shown on this page. Later visits only resume the
		 * view.
		 */
		public boolean mReady = false;

		public ADHolder(AdView view, int position) {
			mView = view;
			mPosition = position;
			mReady = false;
		}
	}

	public FlipADHelper(Activity activity, String placementId) {
		this.activity = activity;
		handler = new Handler();
		this.placementId = placementId;
		currentView = null;
		holders = new SparseArray();
		adLoader = SdkManager.getInstance(this.activity).adLoader;
		loadedRequestId = null;
		loadedAd = null;
		SdkManager.getInstance(this.activity);
		sessionId = SdkManager.newRequestId();
	}

	public synchronized void destroy() {

		try {
			this.activity = null;
			handler = null;

			if (holders.size() > 0) {
				for (int i = 0; i < holders.size(); i++) {
					AdView view = ((ADHolder)holders.valueAt(i)).mView;
					if (view != null) {
						view.release();
					}
				}
				holders.clear();
			}
		} catch (Exception e) {
		}
	}

	public void setActive() {
		if (this.active) {
			SdkManager.getInstance(this.activity).setActive(placementId);
		}
	}

	/**
	 * True only when an ad is cached and marked valid, the helper is not destroyed, and the
	 * manager still allows serving it for this placement.
	 */
	final boolean isAdReady() {
		if (loadedAd == null || !loadedAd.valid || activity == null) {
			return false;
		}
		SdkManager ami = SdkManager.getInstance(this.activity);
		if (!ami.canServe(this.placementId, loadedAd.servingKey)) {
			return false;
		}
		return true;
	}

	/**
	 * While paused, nothing is posted and requesting is cleared, so the check posted by onStart
	 * can load again. It posts resetTask rather than checkTask, so the earlier request's flag does
	 * not block the retry.
	 */
	final void scheduleCheck(long time) {
		final Handler localhandle = handler;
		if (paused) {
			requesting = false;
			return;
		}
		if (localhandle == null) {
			return;
		}
		localhandle.postDelayed(resetTask, time);
	}

	/**
	 * Skips while a load runs or a servable ad is already cached, so at most one ad is held ahead
	 * of use.
	 */
	private Runnable checkTask = new Runnable() {
		
		@Override
		public void run() {
			try {
				if (activity == null || !active || paused || requesting || isAdReady() || adLoader == null) {
					return;
				}
				
				SdkManager ami = SdkManager.getInstance(activity);
				long currentTime = SystemClock.elapsedRealtime();
				requestId = sessionId + "_" + placementId + "_" + nextSequence;
				String placementRequestId = SdkManager.newRequestId();
				
			    // When the SDK is suspended nothing is tracked and no retry is scheduled.
			    if (!ami.isSuspended()) {
			    	SdkManager.State state = ami.getState();
			    	if (state != SdkManager.State.S_READY) {
			    		switch(state) {
						case E_SERVING_CONFIG:
							ami.trackRequest(placementRequestId, placementId, nextSequence, 12, currentTime);
							break;
						case E_ASSETS:
							ami.trackRequest(placementRequestId, placementId, nextSequence, 4, currentTime);
							break;
						case E_PLACEMENT_HIERARCHY:
							ami.trackRequest(placementRequestId, placementId, nextSequence, 5, currentTime);
							break;
						default:
							break;
						}
			    		if (SdkConfig.DEBUG) {
				    		Logger.debug("request flip sdk not ready");
				    	}
			    		// Not ready: the same checks run again after 5 s through resetTask.
			    		scheduleCheck(5000);
			    	} else if (!ami.isEnabled()) {
			    		active = false;
			    		ami.trackRequest(placementRequestId, placementId, nextSequence, 11, currentTime);
			    	} else if (ami.isPlacementBlocked(placementId)) {
			    		// A blocked placement is tracked but not retried. The next settled page
			    		// change posts a new check.
			    		ami.trackRequest(placementRequestId, placementId, nextSequence, 3, currentTime);
			    	} else {
			    		requesting = true;
			    		// The listener receives the tracking id and start time so it can report
			    		// the outcome against them.
			    		adLoader.loadAd(requestId, placementId, nextSequence, new FlipAdRequestListener(FlipADHelper.this, ami, placementRequestId, currentTime), 30000L);
			    	}
			    }
			} catch (Exception e) {
				if (SdkConfig.DEBUG) {
					Logger.error(e);
				}
			}
		}
	};
	
	/**
	 * Same checks as checkTask, but requesting is cleared first, so a retry scheduled after a
	 * not-ready state or a failure can proceed.
	 */
	private Runnable resetTask = new Runnable() {
		
		@Override
		public void run() {
			
			requesting = false;
			
			try {
				if (activity == null || !active || paused || requesting || isAdReady() || adLoader == null) {
					return;
				}
				
				SdkManager ami = SdkManager.getInstance(activity);
				long currentTime = SystemClock.elapsedRealtime();
				requestId = sessionId + "_" + placementId + "_" + nextSequence;
				String placementRequestId = SdkManager.newRequestId();
				
			    if (!ami.isSuspended()) {
			    	SdkManager.State state = ami.getState();
			    	if (state != SdkManager.State.S_READY) {
			    		switch(state) {
						case E_SERVING_CONFIG:
							ami.trackRequest(placementRequestId, placementId, nextSequence, 12, currentTime);
							break;
						case E_ASSETS:
							ami.trackRequest(placementRequestId, placementId, nextSequence, 4, currentTime);
							break;
						case E_PLACEMENT_HIERARCHY:
							ami.trackRequest(placementRequestId, placementId, nextSequence, 5, currentTime);
							break;
						default:
							break;
						}
			    		if (SdkConfig.DEBUG) {
				    		Logger.debug("request flip sdk not ready");
				    	}
			    		scheduleCheck(5000);
			    	} else if (!ami.isEnabled()) {
			    		active = false;
			    		ami.trackRequest(placementRequestId, placementId, nextSequence, 11, currentTime);
			    	} else if (ami.isPlacementBlocked(placementId)) {
			    		ami.trackRequest(placementRequestId, placementId, nextSequence, 3, currentTime);
			    	} else {
			    		requesting = true;
			    		adLoader.loadAd(requestId, placementId, nextSequence, new FlipAdRequestListener(FlipADHelper.this, ami, placementRequestId, currentTime), 30000L);
			    	}
			    }
			} catch (Exception e) {
				if (SdkConfig.DEBUG) {
					Logger.error(e);
				}
			}
		}
	};

	/**
	 * Later calls for the same page return the same placeholder. A new placeholder is unbound and
	 * only gets an ad when its page settles as current.
	 */
	public synchronized AdView requestAD(int position) {
		AdView view = null;
		try {
			if (holders.get(position) != null) {
				view = ((ADHolder)holders.get(position)).mView;
			} else {
				view = new AdView(activity);
				
				holders.put(position, new ADHolder(view, position));
			}
		} catch (Exception e) {
			if (SdkConfig.DEBUG) {
				Logger.error(e);
			}
			view = null;
		}
		return view;
	}

	/**
	 * Hands over the cached ad once. If it can no longer be served, it is dropped together with
	 * its id so the next check loads a fresh one. On success loadedRequestId is kept for the
	 * caller to read.
	 */
	public synchronized Ad consume() {
		Ad ad = null;
		if (!isAdReady()) {
			loadedAd = null;
			loadedRequestId = null;
		} else {
			ad = loadedAd;
			loadedAd = null;
		}
		return ad;
	}

	public void onStart() {
		paused = false;
		if (currentView != null) {
			currentView.resume();
		}
		// removeCallbacks before posting stops repeated calls from stacking checks. The check runs
		// 250 ms later.
		if (!active || handler == null) {
			return;
		}
		handler.removeCallbacks(checkTask);
		handler.postDelayed(checkTask, 250);
	}

	public void onStop() {
		paused = true;
		if (currentView != null) {
			currentView.pause();
		}
		if (handler != null) {
			handler.removeCallbacks(checkTask);
		}
		if (adLoader != null) {
			// Cancels the in-flight load by its id. Clearing requesting lets onStart start again.
			adLoader.cancelRequest(this.placementId, requestId);
		}
		requesting = false;
	}

	public void onPageScrollStateChanged(int state) {

		if (state == 0) {
			synchronized(this) {
				if (selectedPage != currentPage) {
					if (SdkConfig.DEBUG) {
						Logger.debug("request flip page changed");
					}
					if (currentView != null) {
						currentView.pause();
						currentView = null;
					}

					ADHolder holder = (ADHolder)holders.get(selectedPage);

					if (holder != null) {
						// Already shown on an earlier visit, so it is only resumed.
						if (holder.mReady) {
							holder.mView.resume();
							currentView = holder.mView;
						} else if (!holder.mView.isBound()) {
						    // bind the prefetched ad, if one is still servable

							Ad ad = consume();
							if (ad != null) {
								// Read after consume, which keeps the id on success, then cleared
								// so it is not reused.
								holder.mView.setRequestId(loadedRequestId);
								loadedRequestId = null;
								holder.mView.bindAd(ad, adSequence, placementId);
								holder.mView.resume();
								currentView = holder.mView;
								holder.mReady = true;
								if (SdkConfig.DEBUG) {
									Logger.debug("use cached ad");
								}
							} else {
								if (SdkConfig.DEBUG) {
									Logger.debug("no ad");
								}
								holder.mView.bindAd(null, 0, null);
							}
						}
					}

					currentPage = selectedPage;

					// A new check after each settled change refills the cache once the ad has been
					// consumed.
					if (active && handler != null) {
						handler.removeCallbacks(checkTask);
						handler.postDelayed(checkTask, 250);
					}
				}
			}
		}
	}

	public void onPageScrolled(int position, float offset, int offsetInPixels) { 
	}

	public void onPageSelected(int position) {
		selectedPage = position;
	}

	public boolean isAvailableAttachToWindow() {
		return this.currentView != null && this.currentView.isAttachable();
	}
}
