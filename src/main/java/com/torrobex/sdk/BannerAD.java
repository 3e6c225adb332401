/*
 * Hosts one banner ad in a RelativeLayout. updateView takes an ad model, sizes the layout with
 * SizeHelper, swaps in a renderer built by StreamAdFactory for the model's content type, and tells
 * the listener the ad is ready. Renderer callbacks become TrackingEvent reports through
 * reportEvent, which remembers the events already sent so that repeats are marked as such.
 * onStart, onStop, onShow, onHide and reportEvent do nothing until updateView has set a model.
 * After destroy clears the context, they do nothing again.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.widget.RelativeLayout;

import com.elderix.sdk.core.AdProperties;
import com.elderix.sdk.core.AdTracker;
import com.elderix.sdk.core.SdkManager;
import com.elderix.sdk.layout.SizeHelper;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.tracking.TrackingEvent;
import com.elderix.sdk.ui.ad.renderer.AdRenderer;
import com.elderix.sdk.ui.ad.renderer.BaseAdRenderer;
import com.elderix.sdk.ui.ad.renderer.StreamAdFactory;

import java.util.HashSet;
import java.util.Set;

public class BannerAD extends RelativeLayout {
  private Context context = null;
  private Ad adModel = null;
  private String pageKey = null;
  /**
   * Set on each updateView to the current wall-clock milliseconds, as a string, and passed with
   * every tracked event, so all events from one load carry the same value.
   */
  private String requestTimestamp = null;
  private String placement = null;
  private AdRenderer adPresenter = null;
  private BannerAdListener adListener = null;
  private SizeHelper sizeHelper = null;
  private AdProperties transientProperties = null;
  /**
   * Events already reported by this view. updateView never clears it, so an event reported for one
   * model counts as a repeat for the next model too.
   */
  private Set<TrackingEvent> shownEvents = new HashSet<TrackingEvent>();

  public BannerAD(Context context, String placement, AdProperties transientProperties) {
    super(context);
    this.context = context;
    this.transientProperties = transientProperties;
    this.placement = placement;
    this.sizeHelper = SizeHelper.getInstance(this.context);
    // Colour 0 is fully transparent, so only the renderer's content shows.
    this.setBackgroundColor(0);
  }

  /**
   * If a model arrived before the listener was attached, onADReady fires at once, so a listener
   * set late still learns the ad is ready.
   */
  public void setAdListener(BannerAdListener adListener) {
    this.adListener = adListener;
    if (adModel != null && this.adListener != null) {
      this.adListener.onADReady();
    }
  }

  /**
   * Called by BannerADRenderTask once a load succeeds. It can be called again with a new model,
   * which replaces the previous renderer.
   */
  public void updateView(Ad adModel, String pageKey) {
    this.adModel = adModel;
    this.pageKey = pageKey;
    this.requestTimestamp = String.valueOf(System.currentTimeMillis());
    // The banner size is taken from SizeHelper each time and is not read from the model.
    this.setLayoutParams(new RelativeLayout.LayoutParams(sizeHelper.getSize(SizeHelper.Dimension.BANNER_WIDTH), sizeHelper.getSize(SizeHelper.Dimension.BANNER_HEIGHT)));
    // The previous ad's renderer is stopped and released, and old children are removed before
    // the new renderer attaches itself through setContainer.
    if (adPresenter != null) {
      adPresenter.stop();
      adPresenter.release();
    }
    this.removeAllViews();
    // The factory is chosen by the model's content type. The renderer it returns may be null,
    // which the check below allows for.
    adPresenter = StreamAdFactory.getFactory(this.adModel.getContentType()).createRenderer(context, AdFormat.BANNER, adModel, new BaseAdRenderer.EventListener() {
      @Override
      public void onStart() {}

      @Override
      public void onStop() {}

      @Override
      public void onClick() {
        // A click sends two events, CLICK_TRACKING and then CLICK, and each is checked for repeats
        // on its own.
        reportEvent(TrackingEvent.CLICK_TRACKING);
        reportEvent(TrackingEvent.CLICK);
      }

      @Override
      public void onMute() {
        reportEvent(TrackingEvent.MUTE);
      }

      @Override
      public void onUnmute() {
        reportEvent(TrackingEvent.UNMUTE);
      }

      @Override
      public void onReplay() {
        reportEvent(TrackingEvent.REPLAY);
      }

      @Override
      public void onDismiss() {}

      @Override
      public void onShow() {}

      @Override
      public void onHide() {}

      @Override
      public void onVideoStart() {}

      @Override
      public void onVideoEnd() {}

      @Override
      public void onVideoProgress(int currentPosition, int duration) {}

      @Override
      public void onImpression() {
        reportEvent(TrackingEvent.IMPRESSION);
      }

      @Override
      public void onVastVideoStart() {
        reportEvent(TrackingEvent.START);
      }

      @Override
      public void onVastVideoFirstQuartile() {
        reportEvent(TrackingEvent.FIRST_QUARTILE);
      }

      @Override
      public void onVastVideoMidpoint() {
        reportEvent(TrackingEvent.MIDPOINT);
      }

      @Override
      public void onVastVideoThirdQuartile() {
        reportEvent(TrackingEvent.THIRD_QUARTILE);
      }

      @Override
      public void onVastVideoComplete() {
        reportEvent(TrackingEvent.COMPLETE);
      }

      public void onVastVideoSkip() {
        reportEvent(TrackingEvent.SKIP);
      }

      @Override
      public void onVastRewind() {
        reportEvent(TrackingEvent.REWIND);
      }
    });
    // The renderer's placement slot gets the pageKey, and its token slot gets this view's
    // placement string. setContainer runs before prepare, so the renderer has its parent view when
    // it prepares.
    if (adPresenter != null) {
      adPresenter.setProperties(transientProperties);
      adPresenter.setPlacement(this.pageKey);
      adPresenter.setToken(placement);
      adPresenter.setContainer(this);
      adPresenter.prepare();
    }
    this.invalidate();

    // onADReady fires even when the factory returned no renderer.
    if (adListener != null) {
      adListener.onADReady();
    }

  }

  /**
   * Returns true when the event is a first occurrence, or a repeat that the model's
   * allowsRepeatTracking() permits. Returns false after destroy or before any model. For example,
   * a second MUTE with repeat tracking off gives isFirst false and shouldReport false, yet
   * trackEvent is still called with that info.
   */
  final boolean reportEvent(TrackingEvent event) {
    if (context != null && adModel != null) {
      // the first occurrence of each event is always reported
      boolean is_first = true;
      if (shownEvents.contains(event)) {
        is_first = false;
      }
      if (is_first) {
        shownEvents.add(event);
      }
      AdTracker.ReportInfo reportInfo = new AdTracker.ReportInfo();
      reportInfo.ad = adModel;
      reportInfo.type = 1;
      reportInfo.pageKey = this.pageKey;
      reportInfo.position = "*";
      reportInfo.placement = this.placement;
      reportInfo.isFirst = is_first;
      reportInfo.shouldReport = is_first || adModel.allowsRepeatTracking();
      reportInfo.event = event;

      SdkManager.getInstance(context).trackEvent(this.requestTimestamp, reportInfo);
      return reportInfo.shouldReport;
    }
    return false;
  }

  /**
   * start is followed by resume on the same renderer.
   */
  public void onStart() {
    if (context != null && adModel != null && adPresenter != null) {
      adPresenter.start();
      adPresenter.resume();
    }
  }

  public void onStop() {
    if (context != null && adModel != null && adPresenter != null) {
      adPresenter.stop();
    }
  }

  public void onShow() {
    if (context != null && adModel != null && adPresenter != null) {
      adPresenter.show();
    }
  }

  public void onHide() {
    if (context != null && adModel != null && adPresenter != null) {
      adPresenter.hide();
    }
  }

  /**
   * Stops and releases the renderer, then removes the children. Any exception from removeAllViews
   * is ignored, so the context is still cleared.
   */
  public void destroy() {
    if (adPresenter != null) {
      adPresenter.stop();
      adPresenter.release();
    }
    if (context != null) {
      try {
        this.removeAllViews();
      } catch (Exception e) {
      }
      context = null;
    }
  }

  /**
   * False until a model and a renderer exist; after that it asks the renderer.
   */
  public boolean isAvailableAttachToWindow() {
    if (context != null && adModel != null && adPresenter != null) {
      return adPresenter.isAvailableAttachToWindow();
    }
    return false;
  }

  public interface BannerAdListener {
    void onADReady();
  }
}
