/*
 * Runs one splash-ad load for a given ad type. load checks that a context and a listener are set,
 * then starts a 4000 ms timer on the calling thread's Looper. If the callBack flag is still false
 * when the timer fires, or the parameters are missing, callBackFailed reports an ERROR event and
 * notifies the listener. The lifecycle hooks branch on the type: the torrobex type only logs, and
 * the IAB type calls finishAd on resume once callBack is set.
 */
package com.cmcm.adsdk.adapter.splash;

import android.content.Context;
import android.os.Handler;

import com.cmcm.util.AdStatReporter;
import com.drarivik.kbatterydoctor.util.DebugLog;

public class SplashLoader {
	public static final int TYPE_ORION = 1;
	public static final int TYPE_TORROBEX = 2;
	// orion_brand_splash
	public static final int TYPE_ORION_BRAND_SPLASH = 3;
	// orion_iab_splash
	public static final int TYPE_IAB_SPLASH = 4;

	// eventID
	public static final int SUCCESS = 1;
	public static final int ERROR = 2;
	public static final int SKIP = 3;
	public static final int IMPRESSION = 4;
	public static final int CLICK = 5;
	public static final int LOAD = 6;
	// error code
	public static final int ERROR_VIEW_IS_NULL = 10000;
	
	public static final String TABLE_ORION_NAME = "splash_table";
	public static final String TABLE_TORROBEX_NAME = "splash_torrobex_table";
	
	private int mType;
	private Context mContext;
	private SplashAdLoaderListener mListener;
	
	public SplashLoader(Context context, int type) {
		mContext = context;
		mType = type;
	}
	
	public void setLoaderListener(SplashAdLoaderListener listener) {
		mListener = listener;
	}
	
	/**
	 * A missing context or listener fails at once with ERROR_PARAMS, and no timer is started.
	 */
	public void load() {
		if(mContext == null || mListener == null) {
			callBackFailed(ERROR_PARAMS);
			return;
		}
		
		startTimeOutCheck();
	}
	
	private final int TIME_OUT = 4000;
	private boolean callBack = false;
	private final int ERROR_TIMEOUT = 30001;
	private final int ERROR_INVALID = 30002;
	private final int ERROR_PARAMS = 30003;
	
	private void startTimeOutCheck() {
		// Handler() binds to the calling thread's Looper, so load must run on a thread that has
		// one, such as the main thread.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!callBack)
					callBackFailed(ERROR_TIMEOUT);
			}
		}, TIME_OUT);
	}
	
	private void callBackFailed(int code) {
		// Every failure is logged to the torrobex table, whatever mType is.
		AdStatReporter.reportAdState(SplashLoader.TABLE_TORROBEX_NAME, ERROR, code, "");
		
		if(mListener != null) {
			mListener.failedAd(false, code);
			// Clearing the listener means it hears at most one failure; a later timeout still
			// reports the stat but notifies no one.
			mListener = null;
		}
		onDestroy();
	}
	
	public void onResume(Context context) {
		switch (mType) {
			case TYPE_TORROBEX:
				DebugLog.debug("SPLASH ", "torrobex callback resume " + this.hashCode());
				break;
			case TYPE_IAB_SPLASH:
				if(callBack && mListener != null) {
					mListener.finishAd();
				}
				break;
		}
	}
	
	public void onPause(Context context) {
		switch (mType) {
			case TYPE_TORROBEX:
				DebugLog.debug("SPLASH ", "torrobex callback pause"+ this.hashCode());
				break;
		}

	}
	
	public void onDestroy() {
		switch (mType) {
			case TYPE_TORROBEX:
				DebugLog.debug("SPLASH ", "torrobex destroy "+ this.hashCode());
				break;
		}

	}
	
	private void orionLoad() {
	}
	
	private void torrobexLoad() {
	}
	
	private void orionBrandSplashLoad() {
	}

	private void orionIABSplashLoad() {
	}
}
