/*
 * Builds a splash ad view, fixed-height or full-screen: build() stacks a clickable container
 * holding a GifImageView, a skip button with an optional countdown number, and an optional corner
 * sign. The setters for type, show time, sign and countdown take effect only if called before
 * build(), which reads those fields once. Window visibility drives the impression. Becoming
 * visible starts the one-second countdown and reports onAdImpression, and becoming hidden reports
 * onEndAdImpression. adEnded keeps the end callback to at most one call, and none follows a click.
 */
package com.cmcm.orion.picks.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmcm.orion.adsdk.R;
import com.cmcm.orion.picks.impl.GifImageView;
import com.cmcm.orion.utils.ScreenUtils;

public class OrionSplashView extends RelativeLayout implements View.OnClickListener {
	
	protected Context mContext;
	
    /**
     * Height over width for type 1: a 1080 px wide screen gives a 1620 px tall splash.
     */
    public static final double SPLASH_HEIGHT_WIDTH_RATIO = 1.5;
    
    private int splashType;
    /**
     * Seconds left on the countdown; each tick of countDownTask decrements it once and shows the
     * new value in countDownView.
     */
    int showMillis; 
    private boolean showSpreadSign;
    private boolean showCountDownTime;
	OrionSplashAd.SplashAdListener adListener;
	private FrameLayout adContainer;
	
	/**
	 * Set by a click, by the countdown reaching zero or by a hide with a listener present; once
	 * true, onEndAdImpression is not sent and becoming visible no longer restarts the countdown.
	 */
	boolean adEnded;
	public OrionSplashView(Context context, OrionSplashAd.SplashAdListener adListener) {
		super(context);
		this.mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		this.adListener = adListener;
	}
	
	/**
	 * Always returns true; adContent goes straight to GifImageView.setSource, which shows a
	 * Bitmap, decodes an InputStream and ignores any other type.
	 */
	public boolean build(Object adContent) {
		GifImageView adView = new GifImageView(mContext);
		adView.setSource(adContent);
		
		adContainer = new FrameLayout(mContext);
		adContainer.setBackgroundColor(Color.TRANSPARENT);
		// Added before the skip button and sign, so those are drawn on top of the ad.
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		addView(adContainer, containerParams);
				
		
		LinearLayout skipView = new LinearLayout(mContext);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtils.dpToPx(80, mContext), 
						ScreenUtils.dpToPx(30, mContext));
		int margin = ScreenUtils.dpToPx(18, mContext);
		// Only top and right margins, so the 80x30 dp button sits 18 dp in from the top-right
		// corner.
		params.setMargins(0, margin, margin, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		skipView.setLayoutParams(params);
		skipView.setOrientation(LinearLayout.HORIZONTAL);
		skipView.setBackgroundResource(R.drawable.splash_skip_bg);
		skipView.setGravity(Gravity.CENTER);
		if(showCountDownTime){
			countDownView = new TextView(mContext);
			countDownView = new TextView(mContext);
	        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	        int pad = ScreenUtils.dpToPx(6, mContext);
	        countDownView.setPadding(0, 0, pad, 0);
	        countDownView.setLayoutParams(params);	    
	        // Placeholder until startCountDown writes showMillis.
	        countDownView.setText("3");
	        countDownView.setTextColor(Color.parseColor("#ff9f00"));
	        countDownView.setTextSize(16);
	        countDownView.setGravity(Gravity.CENTER);
	        skipView.addView(countDownView);
		}
		if(showSpreadSign){
			ImageView spreadSign = new ImageView(mContext);
			spreadSign.setImageResource(R.drawable.splash_spread_sign_en);
	        RelativeLayout.LayoutParams signParams = new RelativeLayout.LayoutParams(
	        		ScreenUtils.dpToPx(41, mContext), ScreenUtils.dpToPx(41, mContext));
	        signParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	        this.addView(spreadSign, signParams);
		}
		TextView skipText = new TextView(mContext);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        skipText.setLayoutParams(params);	        
        skipText.setText("SKIP");
        skipText.setTextColor(Color.parseColor("#ffffff"));
        skipText.setGravity(Gravity.CENTER);
		skipView.addView(skipText);
		
		// onClick tells the skip button from the ad container by these ids, since both views share
		// this listener.
		skipView.setId(32767);
		skipView.setOnClickListener(this);
		adContainer.setId(32766);
		adContainer.setOnClickListener(this);
		
		addView(skipView);
		// Type 1 fixes the height at screen width times SPLASH_HEIGHT_WIDTH_RATIO; any other type
		// fills the parent.
		if(1 == splashType){
			int height = (int) (ScreenUtils.getScreenWidth(mContext) * SPLASH_HEIGHT_WIDTH_RATIO);
			LayoutParams l = new LayoutParams(LayoutParams.MATCH_PARENT, height);
			setLayoutParams(l);
		}else{
			setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		}
		addAdView(adView);
		
		
		return true;
	}

	/**
	 * Empties the container and this view, then removes any queued countdown tick so it cannot
	 * fire after teardown.
	 */
	public void destory() {
		if(adContainer != null){
			adContainer.removeAllViews();
			adContainer = null;
		}
		removeAllViews();
		cancelCountDown();
	}
		
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(32767 == id){// click skip button
			if(adListener != null){
				adListener.onSkipClick();
			}
		}else if(32766 == id){// click ad container
			if(adListener != null){
				adListener.onClick();
			}
		
		}
		// Either click ends the ad: the countdown stops and no end-of-impression callback follows.
		adEnded = true;
		cancelCountDown();
	}
	public void addAdView(View v) {
		if(adContainer != null){
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			adContainer.addView(v, params);
		}
	}
	
	public void setType(int type){
		this.splashType = type;		
	}
	
	
	public void setShowMills(int showMills){
		this.showMillis = showMills;
	}
	
	public void setShowSpreadSign(boolean showSpreadSign){
		this.showSpreadSign = showSpreadSign;
	}
	public void setShowCountDownTime(boolean showCountDownTime){
		this.showCountDownTime = showCountDownTime;
	}

	private Runnable countDownTask;
	Handler mHandler;
	TextView countDownView;
	/**
	 * The first call builds the task and shows the starting number; each call queues one tick a
	 * second later. With showMillis 3, the ticks show 2 and 1, and the third reaches 0 and reports
	 * onEndAdImpression.
	 */
	public void startCountDown(){
		if(countDownTask == null){
			countDownTask = new Runnable() {
				
				@Override
				public void run() {
					showMillis --;
					if(showMillis > 0){
						if(countDownView != null){
							countDownView.setText(String.valueOf(showMillis));
						}
						mHandler.postDelayed(this, 1000);
					}else{
						if(adListener != null){
							if(!adEnded){
								adEnded = true;
								adListener.onEndAdImpression();
							}
						}
					}					
				}
			};
			if(countDownView != null){
				countDownView.setText(String.valueOf(showMillis));
			}
		}
		mHandler.postDelayed(countDownTask, 1000);
	}
	
	private void cancelCountDown(){
		if(mHandler != null && countDownTask != null){
			mHandler.removeCallbacks(countDownTask);
			// Cleared so the next startCountDown builds a fresh task and shows the current value
			// again.
			countDownTask = null;
		}
	}
	
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Hiding marks the ad ended when there is a listener, so a later return to VISIBLE neither
		// restarts the countdown nor repeats onAdImpression.
		if(visibility != View.VISIBLE){
			if(adListener != null){
				if(!adEnded){
					adEnded = true;
					adListener.onEndAdImpression();
				}
			}
			cancelCountDown();
		}else{
			// The first time the window becomes visible starts the countdown and reports the
			// impression.
			if(!adEnded){
				startCountDown();
				if(adListener != null){
					adListener.onAdImpression();
				}
			}
		}
		
	}
}
