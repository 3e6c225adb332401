/*
 * Inserts ads into a ViewPager on demand. getAD is asked for each page's view, and on a page that
 * sits on the ad interval and lies past the last placed ad it checks the SDK's state and starts an
 * asynchronous ad request. The result comes back through onADLoaded. That callback either keeps
 * the ad until an app listener is set, or posts attachAd to the handler. attachAd asks the app
 * listener which page should carry the ad, builds an AdView there and stores it in holders keyed
 * by page. Page-change callbacks pause the previous ad view and resume the one on the settled
 * page, and the loading flag keeps one request in flight at a time.
 */
package com.torrobex.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;

import com.elderix.sdk.manager.AdLoader;
import com.elderix.sdk.manager.SdkManager;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.ui.view.AdView;

public class FlipADDeferHelper implements ViewPager.OnPageChangeListener, ADHelperListener {

  /**
   * Spacing of ad slots. With startPosition 1 and an interval of 3, the modulo test in getAD
   * allows pages 1, 4, 7 and so on.
   */
  private int adInterval = 3;
  private int startPosition = 1;
  private Activity activity = null;
  private AdView        adView = null;
  private SparseArray   holders = null;
  private String placementId = null;
  private String        pendingRequestId = null;
  private int requestIndex = 0;
  private AdLoader      adLoader = null;
  /**
   * currentPage is the page the ad views were last switched to once scrolling came to rest.
   * selectedPage is the latest value from onPageSelected.
   */
  private int           currentPage = -1;
  private int           selectedPage = -1;
  /**
   * Page of the last placed ad. The constructor seeds it at 1 - 3 - 1 = -3, so getAD's test
   * position >= lastLoadedPage + adInterval (here 0) lets the first slot at page 1 through.
   */
  private int lastLoadedPage = -1;
  /**
   * Used by attachAd to place a new ad beyond the pages the ViewPager keeps built around the
   * selected one.
   */
  private int offScreenPageLimit = 2;
  private Handler handler = null;
  
  /**
   * Set when requestAd starts. It is cleared by attachAd, by onFailed, or when onADLoaded finds
   * the helper destroyed. While it is set, getAD starts no new request.
   */
  private boolean       loading = false;
  private boolean       paused = false;
  private AppADListener appListener = null;
  /**
   * An ad that arrived before any app listener existed. It waits here for setAppADListener.
   */
  private Ad          pendingAd = null;
  private String        requestKey = null;
  
  public interface AppADListener {
    public int onADLoaded(int currentPage);
  };
  
  
  /**
   * Pairs an ad view with the page it was placed on.
   */
  class ADHolder {
    
    public AdView  mView = null;
    public int       mPosition = 0;
    public boolean mReady = false;
    
    public ADHolder(AdView view, int position) {
      mView = view;
      mPosition = position;
    }
  }
  
  public FlipADDeferHelper(Activity activity, String placementId) {
    this.activity = activity;
    handler = new Handler();
    this.placementId = placementId;
    adView = null;
    holders = new SparseArray();
    requestIndex = 1 ;
    adLoader = SdkManager.getInstance(this.activity).adLoader;
    // Placement id plus construction time. It is passed unchanged as the key of every requestAd
    // call from this helper.
    requestKey = this.placementId + "_" + String.valueOf(System.currentTimeMillis());
    pendingAd = null;
    lastLoadedPage = startPosition - adInterval - 1;
  }
  
  public void destroy() {
    this.activity = null;
    handler = null;
    appListener = null;
    // The placed ads go with the helper.
    holders.clear();
    adView = null;
  }
  
  public void setOffScreenPageLimit(int limit) {
    offScreenPageLimit = limit;
  }
  
  public void setAppADListener(AppADListener listener) {
    appListener = listener;
    
    if (pendingAd != null) {
      // onADLoaded already advanced requestIndex for this ad.
      attachAd(pendingAd);
      pendingAd = null;
    }
  }
  
  /**
   * The listener returns the page it actually used, or -1 to decline. Declining leaves
   * lastLoadedPage unchanged and stores no view.
   */
  final synchronized void attachAd(Ad ad) {
    // An ad posted before destroy() ran arrives with no activity or listener left.
    if (activity == null || appListener == null) {
      loading = false;
      return;
    }
    
    // The ad goes past both the built pages and the next interval slot. Example: selectedPage 2,
    // limit 2, lastLoadedPage 1, interval 3 gives max(5, 4) + 1 = 6.
    int startPosition = Math.max(selectedPage + offScreenPageLimit + 1, lastLoadedPage + adInterval) + 1;
    int position = appListener.onADLoaded(startPosition);
    
    if (position != -1) {
      lastLoadedPage = position;
      AdView view = new AdView(activity);
      // pendingRequestId is the id that getAD set when it started this request.
      view.setRequestId(pendingRequestId);
      view.bindAd(ad, requestIndex, placementId);
      holders.put(lastLoadedPage, new ADHolder(view, lastLoadedPage));

      // The view resumes at once only if its page is already on screen and the activity is not
      // stopped. Otherwise onPageScrollStateChanged resumes it when the page settles.
      if (currentPage == position && !paused) {
        view.resume();
      }
    }
    
    loading = false;
  }
  
  public void setActive() {
    SdkManager.getInstance(this.activity).setActive(placementId);
  }

  public void onStart() {
    paused = false;
    // adView can hold a view that getAD handed out for a neighbouring page. So it is resumed only
    // when the current page itself holds an ad.
    if (isFlipAd(currentPage) && adView != null) {
      adView.resume();
    }
  }
  
  public void onStop() {
    paused = true;
    if (adView != null) {
      adView.pause();
    }
  }
  
  public boolean isFlipAd(int position) {
    return (holders.get(position) != null);
  }
  
  /**
   * Returns the stored ad view for a page, or null. A null return may still start a load, and
   * attachAd can place the resulting ad on a later page than the one asked for.
   */
  public synchronized AdView getAD(int position) {
    
    long currentTime = SystemClock.elapsedRealtime();
    
    // After destroy the activity is null, so no view is returned and no request starts.
    if (position < startPosition || activity == null) {
      return null;
    }
    
    ADHolder holder = (ADHolder)holders.get(position);
    if (holder == null) {
      // Both conditions must hold. Example: with lastLoadedPage 4 and interval 3, page 7 passes (7
      // - 1 = 6 divides by 3), while page 8 is rejected by the modulo test.
      if (!loading && position >= (lastLoadedPage + adInterval)) {
        
        if ((position - startPosition) % adInterval != 0) {
          return null;
        }
        
        SdkManager ami = SdkManager.getInstance(activity);
        String sessionId = SdkManager.newRequestId();
        String requestId = sessionId;
        // Each failed check clears valid, and some also record the request with a code. A
        // suspended SDK or an unlisted state records nothing.
        boolean valid = true;
        
        if (ami.isSuspended()) {
          valid = false;
        } else {
          SdkManager.State state = ami.getState();
          if (state != SdkManager.State.S_READY) {
            switch(state) {
            case E_SERVING_CONFIG:
              ami.trackRequest(requestId, placementId, requestIndex, 12, currentTime);
              valid = false;
              break;
            case E_ASSETS:
              ami.trackRequest(requestId, placementId, requestIndex, 4, currentTime);
              valid = false;
              break;
            case E_PLACEMENT_HIERARCHY:
              ami.trackRequest(requestId, placementId, requestIndex, 5, currentTime);
              valid = false;
              break;
            default:
              valid = false;
              break;
            }
          }
        }
        if (valid) {
          if (!ami.isEnabled()) {
            valid = false;
            ami.trackRequest(requestId, placementId, requestIndex, 11, currentTime);
          } else if (ami.isPlacementBlocked(placementId)) {
            valid = false;
            ami.trackRequest(requestId, placementId, requestIndex, 3, currentTime);
          } else {
            // Kept for tracking in the callbacks and for setRequestId when the ad is attached.
            pendingRequestId = requestId;
            loading = true;
            adLoader.requestAd(requestKey, placementId, requestIndex, this, 5000L, null);
          }
        }
      }
      // A page without a holder always gets null, even when this call started a request.
      return null;
    } else {
      // adView now points at this page's view, and onStart and onStop act on it.
      adView = holder.mView;

      if (currentPage == position && !paused) {
        adView.resume();
      }
    }
    
    return adView;
  }
  
  public void onPageScrollStateChanged(int state) {

    // 0 is ViewPager's idle scroll state, so switching happens only once a swipe has settled.
    if (state == 0) {
      synchronized(this) {
        if (selectedPage != currentPage) {
          
          if (adView != null) {
            adView.pause();
            adView = null;
          }
          
          ADHolder holder = (ADHolder)holders.get(selectedPage);
          
          if (holder != null) {
            
            adView = holder.mView;
            if (!paused) {
              holder.mView.resume();
            }
          }
        
          currentPage = selectedPage;
        }
      }
    }
  }
  
  public void onPageScrolled(int position, float offset, int offsetInPixels) { 
    
  }
  
  public void onPageSelected(int position) {
    selectedPage = position;
  }

  @Override
  public void onADLoaded(String requestId, Object ad, RequestInfo adInfo) {
    SdkManager ami = SdkManager.getInstance(activity);
    // The request is tracked with the index before the increment. attachAd then binds the view
    // with the advanced value.
    ami.trackRequest(pendingRequestId, placementId, requestIndex++, 1, SystemClock.elapsedRealtime());

    // A null handler means destroy has run, so the ad is dropped.
    if (handler == null) {
      loading = false;
      return;
    }
    
    if (appListener == null) {
      // loading stays set until setAppADListener attaches this ad, so getAD starts no other
      // request in the meantime.
      pendingAd = (Ad)ad;
      return;
    }
    
    // Handler() was built on the constructing thread's looper, so attachAd runs on that thread.
    handler.post(new Runnable() {
      
      @Override
      public void run() {
        attachAd((Ad)ad);
      }
    });
  }

  @Override
  public void onFailed(Object ad, int error) {
    SdkManager ami = SdkManager.getInstance(activity);
    // requestIndex is not advanced on failure, so the next request reuses it.
    ami.trackRequest(pendingRequestId, placementId, requestIndex, error, SystemClock.elapsedRealtime());
    loading = false;
  }
  
  public boolean isAvailableAttachToWindow() {
    return adView != null && adView.isAttachable();
  }
}
