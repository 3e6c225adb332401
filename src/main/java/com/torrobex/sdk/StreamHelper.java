/*
 * Connects an AbsListView-based ad stream to a single StreamController that the constructors
 * build. Most public methods pass the call on to that controller, or read its fields, behind a
 * null check, and fall back to a default (null, -1, false or "") when it is absent. The helper is
 * also the list's scroll listener and the ad-load callback target, and it passes both kinds of
 * event into the controller. The lifecycle calls keep the controller's flags in step with
 * StreamHelperRegistry, keyed by the controller's context and registration. After release clears
 * that context, the methods that check it change nothing.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;

import com.elderix.sdk.StreamController;
import com.elderix.sdk.StreamHelperRegistry;
import com.elderix.sdk.core.AdLoader;
import com.elderix.sdk.core.SdkManager;
import com.elderix.sdk.core.StreamAdStore;
import com.elderix.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class StreamHelper implements AbsListView.OnScrollListener, ADHelperListener {

	/**
	 * Private and assigned only in initController, which every constructor calls.
	 */
	private StreamController adController = null;
	
	/**
	 * The deferred variant passes a placement and no keyword. The fixed-position variant below
	 * does the reverse. Both reach the controller through the private constructor.
	 */
	public static StreamHelper getDeferStreamHelper(Context context, String placement) {
		return new StreamHelper(context, placement, null);
	}
	
	public static StreamHelper getFixPositionStreamHelper(Context context, String keyword) {
		return new StreamHelper(context, null, keyword);
	}

	private void initController(Context context, String placement, String keyword) {
		this.adController = new StreamController(this, context, placement, keyword);
	}
	
	private StreamHelper(Context context, String placement, String keyword) {
		this.initController(context, placement, keyword);
	}
	
	/**
	 * Builds the same deferred-style controller as getDeferStreamHelper.
	 */
	public StreamHelper(Context context, String placement) {
		this.initController(context, placement, null);
	}
	
	/**
	 * Keeps the controller but drops its context and both listeners. Later onPause, onResume,
	 * getItemViewType, setActive and clearAddedAd calls then skip their work because they test the
	 * context first.
	 */
	public void release() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			// Unregistered while the controller still has its context.
			StreamHelperRegistry.unregister(controller.context, controller.registration);
			controller.context = null;
			controller.adListener = null;
			controller.streamHelperListener = null;
		}
	}
	
	public String getKey() {
		// Without a controller the key is the empty string, not null.
		return (this.adController != null) ? this.adController.key : "";
	}
	
	/**
	 * Collects the keys of addedAds in their index order, so ads held at rows 3 and 10 give [3,
	 * 10]. Without a controller it returns null, not an empty list.
	 */
	public List<Integer> getAddedPosition() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			List<Integer> positions = new ArrayList<>();
			for (int i = 0; i < controller.addedAds.size(); i++) {
				positions.add(controller.addedAds.keyAt(i));
			}
			return positions;
		}
		return null;
	}
	
	public void onPause() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			// Without a context (after release) the paused flag and active position stay
			// unchanged.
			if ( controller.context != null ) {
				controller.paused = true;
				// The active position is reset to -1 before the registry pause. The registry pause
				// runs only while this helper's registration is the active one there.
				controller.activePosition = -1;
				if ( StreamHelperRegistry.isActive(controller.context, controller.registration) ) {
					StreamHelperRegistry.pause(controller.context, controller.key);
				}
			}
		}
	}
	
	public void onResume() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			if ( controller.context != null ) {
				// The paused flag is always cleared when a context exists. Only the helper that is
				// active in the registry goes on to run checkIdle.
				controller.paused = false;
				if ( StreamHelperRegistry.isActive(controller.context, controller.registration) ) {
					controller.checkIdle();
				}
			}
		}
	}
	
	/**
	 * A row counts as an ad only when addedAds holds an entry for that exact position.
	 */
	public boolean isAd(int position) {
        return this.adController != null && this.adController.addedAds.get(position) != null;
    }
	
	/**
	 * Decided by the view's class alone (InstreamADView or ContentView), not by addedAds. Any view
	 * gives false when there is no controller.
	 */
	public boolean isAd(View view) {
		if (this.adController == null || view == null) {
			return false;
		} else {
			if (view instanceof InstreamADView || view instanceof ContentView) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Every getAD overload ends in obtainAdView. A missing place becomes Integer.MIN_VALUE, a
	 * missing GL flag becomes true and a missing timeout becomes 5000 ms, so getAD(4) calls
	 * obtainAdView(4, Integer.MIN_VALUE, true, 5000L).
	 */
	public View getAD(int ad_position, boolean is_opengl, long timeout) {
		return (this.adController != null) ? this.adController.obtainAdView(ad_position, (int)Integer.MIN_VALUE, is_opengl, timeout) : null;
	}
	
	public View getAD(int ad_position, boolean is_opengl) {
		return (this.adController != null) ? this.adController.obtainAdView(ad_position, (int)Integer.MIN_VALUE, is_opengl, 5000L) : null;
	}
	
	public View getAD(int ad_position, long timeout) {
        return (this.adController != null) ? this.adController.obtainAdView(ad_position, (int)Integer.MIN_VALUE, true, timeout) : null;
    }
    
    public View getAD(int ad_position) {
        return (this.adController != null) ? this.adController.obtainAdView(ad_position, (int)Integer.MIN_VALUE, true, 5000L) : null;
    }
    
    public View getAD(int ad_position, int ad_place, long timeout) {
        return (this.adController != null) ? this.adController.obtainAdView(ad_position, ad_place, true, timeout) : null;
    }
    
    public View getAD(int ad_position, int ad_place) {
        return (this.adController != null) ? this.adController.obtainAdView(ad_position, ad_place, true, 5000L) : null;
    }
	
	public View getAD(int ad_position, int ad_place, StreamAdListener listener) {
        return (this.adController != null) ? this.adController.obtainAdView(ad_position, ad_place, true, 5000L) : null;
    }
    
    public View getAD(int ad_position, StreamAdListener listener) {
        return (this.adController != null) ? this.adController.obtainAdView(ad_position, (int)Integer.MIN_VALUE, true, 5000L) : null;
    }

	/**
	 * Load results and failures go to the controller unchanged.
	 */
	@Override
	public void onADLoaded(String request_id, Object profile, RequestInfo req_info) {
		if ( this.adController != null ) {
			this.adController.onADLoaded(request_id, profile, req_info);
		}
	}

	@Override
	public void onFailed(Object profile, int errno) {
		if ( this.adController != null ) {
			this.adController.onFailed(profile, errno);
		}
	}
	
	public int getItemViewType(int position) {
		// Gives -1 unless view types are enabled and a context exists; otherwise I2WAPI answers
		// for this helper's key.
		return (this.adController != null && this.adController.viewTypeEnabled && this.adController.context != null) ? I2WAPI.getItemViewType(this.adController.context, this.adController.key, position) : -1;
	}
	
	/**
	 * Needs an activationTarget. The target is activated first and this helper's registration
	 * second.
	 */
	public void setActive() {
		if ( this.adController != null && this.adController.context != null && this.adController.activationTarget != null ) {
			StreamHelperRegistry.activate(this.adController.context, this.adController.activationTarget);
			StreamHelperRegistry.activate(this.adController.context, this.adController.registration);
		}
	}
	
	/**
	 * Each setListener overload stores its listener and then registers the helper with I2WAPI
	 * again, so calling both overloads registers twice.
	 */
	public void setListener(ADListener listener) {
		if ( this.adController != null ) {
			this.adController.adListener = listener;
			I2WAPI.registerStreamHelper(this.adController.context, this.adController.registration);
		}
	}
	
	public void setListener(StreamHelperListener listener) {
		if ( this.adController != null ) {
			this.adController.streamHelperListener = listener;
			I2WAPI.registerStreamHelper(this.adController.context, this.adController.registration);
		}
	}
	
	public void checkIdle() {
		if ( this.adController != null ) {
			this.adController.checkIdle();
		}
	}

	@Override
	public void onScroll(AbsListView listview, int firstVisible, int visibleCount, int total) {
		if ( this.adController != null ) {
			this.adController.onScroll(listview, firstVisible, visibleCount, total);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView listview, int scrollState) {
		if ( this.adController != null ) {
			this.adController.onScrollStateChanged(listview, scrollState);
		}
	}
	
	@Override
	public String toString() {
		return ( this.adController != null ) ? this.adController.toString() : "";
	}
	
	public void onRecreate() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			if ( controller.debug ) {
				Logger.debug(controller + " onRecreate", new Object[0]);
			}
			// Resets the stream ads that I2WAPI holds for this key. The local addedAds map is left
			// as it is.
			I2WAPI.resetStreamAd(controller.context, controller.key);
		}
	}
	
	public void clearAddedAd() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			if ( controller.debug ) {
				Logger.info(controller + " clearAddedAd");
			}
			// Nothing is unregistered or removed once release has cleared the context.
			if ( controller.context != null ) {
				StreamHelperRegistry.unregister(controller.context, controller.registration);
				Context context = controller.context;
				// For a key such as "feed", the entries "feed", "feed_CPD" and "feed_CPH" are
				// removed from the shared store.
				String key = controller.key;
				// Any Exception or Error while reaching the shared store is logged and swallowed,
				// so onAdsCleared below still runs.
				try {
					SdkManager manager = SdkManager.getInstance(context);
					if ( manager.adLoader != null ) {
						AdLoader loader = manager.adLoader;
						if ( loader.store != null ) {
							// drop the cached stream ads, including the CPD and CPH variants
							StreamAdStore store = loader.store;
							store.ads.remove(key);
							store.ads.remove(key + "_CPD");
							store.ads.remove(key + "_CPH");
						}
					}
				} catch (Exception e) {
					Logger.error(e);
				} catch (Error e) {
					Logger.error(e);
				}
				controller.onAdsCleared();
			}
		}
	}
	
	/**
	 * Clears only the local state (active position and addedAds). Unlike clearAddedAd, it does not
	 * touch the registry or the shared ad store.
	 */
	public void reset() {
		if ( this.adController != null ) {
			StreamController controller = this.adController;
			controller.activePosition = -1;
			if ( controller.addedAds != null ) {
				controller.addedAds.clear();
			}
		}
	}

    public void setIsVideoAutoRepeat(boolean is_video_auto_repeat) {
		if ( this.adController != null ) {
            this.adController.videoAutoRepeat = is_video_auto_repeat;
		}
	}
	
	/**
	 * Clears only the active position. The paused flag and the registration stay as they are.
	 */
	public void inactive() {
		if ( this.adController != null ) {
			this.adController.activePosition = -1;
		}
	}
	
	public interface IStreamPlacementConverter {
		String[] getAllPlacements();
		String createHelperKey();
		RequestInfo getRequestInfo(int position);
		int getServingFrequency();
		int getStreamMinimumServingPosition();
		int getStreamMaximumServingPosition();
	}
	
	/**
	 * StreamPositionManager implements this contract. It tracks a last-added position and a
	 * first-request flag per helper key, the visible window and the serving range.
	 */
	public static interface IStreamPositionManager {
		public int getTargetIndex(RequestInfo requestInfo);
		public void setLastAddedPosition(String helper_key, int position);
		public void increaseAdPlace();
		public int getAdPlace();
		public int getLastAddedPosition(String helper_key);
		public void setLastVisiblePosition(int position);
		public void setFirstVisiblePosition(int position);
		public int getLastVisiblePosition();
		public int getFirstVisiblePosition();
		public void setStreamMaximumServingPosition(int max_position);
		public void setStreamMinimumServingPosition(int min_position);
		public int getStreamMinimumServingPosition();
		public int getStreamMaximumServingPosition();
		public boolean isInStreamServingRange(int position);
		public boolean isOverLastAddPosition(String helper_key, int position, int frequency);
		public void resetPosition();
		public boolean isFirstRequest(String helper_key);
		public void setFirstRequest(String helper_key, boolean is_first);
	}
	
	/**
	 * Holds per-slot data for one placed ad. The placement, token, position and place are fixed at
	 * construction. Only the listener, the engaged flag and auto-repeat can change later.
	 */
	public static class TransientProperties {
		public static final int INVALID_POSITION = -1;
		public static final int INVALID_PLACE = -1;
		private String key = null;
		private String token = null;
		private String placement = null;
		private int position = INVALID_POSITION;
		private int place = INVALID_PLACE;
		private StreamAdListener listener = null;
		private boolean engaged = false;
		private boolean autoRepeat = true;

		public TransientProperties(String placement, String helper_key, String token, int position, int place) {
			// The slot key joins the helper key and position, so helper "feed" at position 7 gives
			// "feed_7". Auto-repeat stays true unless set otherwise.
			this.key = helper_key + "_" + position;
			this.position = position;
			this.place = place;
			this.token = token;
			this.engaged = false;
			this.placement = placement;
		}
		
		public void setIsVideoAutoRepeat(boolean is_auto_repeat) {
			this.autoRepeat = is_auto_repeat;
		}
		
		public boolean isVideoAutoRepeat() {
			return this.autoRepeat;
		}
		
		public void setStreamAdListener(StreamAdListener listener) {
			this.listener = listener;
		}
		
		public StreamAdListener getStreamAdListener() {
			return this.listener;
		}
		
		public String getPlacement() {
            return this.placement;
		}
		
		public String getToken() {
			return this.token;
		}
		
		public String getKey() {
			return this.key;
		}
		
		public int getPosition() {
			return this.position;
		}
		
		public int getPlace() {
			return this.place;
		}
		
		public boolean isEngaged() {
			return this.engaged;
		}
		
		public void setEngaged(boolean engaged) {
			this.engaged = engaged;
		}

	}
	
	public static interface ADListener {
		public int onADLoaded(int position);
	}
	
	/**
	 * Unlike ADListener, this callback also receives the loaded Ad.
	 */
	public static interface StreamHelperListener {
		public int onADLoaded(int position, Ad ad);
	}
	
	public interface StreamAdListener {

		public void onAdClicked(Ad ad);
		public void onAdImpression(Ad ad);
		public void onVideoStart(Ad ad);
		public void onVideoStop(Ad ad);
		public void onVideoEnd(Ad ad);
		public void onAdMute(Ad ad);
		public void onAdUnmute(Ad ad);

		public void onVideoProgress(Ad ad, int videoOffSet, int timeInterval);
	}
	
	/**
	 * Pairs a loaded ad profile with its slot properties through public, mutable fields.
	 */
	public static class ADHolder {
		public Object mProfile = null;
		public TransientProperties mProps = null;
		public ADHolder(Object profile, TransientProperties props) {
			this.mProfile = profile;
			this.mProps = props;
		}
	}

}
