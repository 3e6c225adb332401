/*
 * Connects a PagedAdController for one placement to a ViewPager. Page-change callbacks and ad view
 * requests go to the controller, and start and stop act on the controller's current position. stop
 * also cancels the controller's pending load, using a key that joins session id, placement and key
 * suffix with underscores. Only destroy and the requestAD overloads are synchronized on this
 * helper.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elderix.sdk.PagedAdController;
import com.elderix.sdk.core.SdkManager;

public class ContentADHelper implements ViewPager.OnPageChangeListener {
  private PagedAdController pagedAdHelper = null;

  public ContentADHelper(Context context, String placement) {
    super();
    this.pagedAdHelper = new PagedAdController(context, placement);
  }

  /**
   * The field is kept after destroy, so later calls still reach the controller.
   */
  public synchronized void destroy() {
    if (this.pagedAdHelper != null) {
      this.pagedAdHelper.destroy();
    }
  }

  public void setActive() {
    if (this.pagedAdHelper != null) {
      // Marks the controller's placement active through the SDK manager obtained from the
      // controller's context.
      SdkManager.getInstance(this.pagedAdHelper.context).setActive(this.pagedAdHelper.placement);
    }
  }

  /**
   * Each overload returns the controller's view, or null only when no controller is held.
   */
  public synchronized View requestAD(int index) {
    if (this.pagedAdHelper != null) {
      return this.pagedAdHelper.requestAD(index);
    }
    return null;
  }

  public synchronized View requestAD(int index, boolean useDefault) {
    if (this.pagedAdHelper != null) {
      return this.pagedAdHelper.requestAD(index, useDefault);
    }
    return null;
  }

  public synchronized View requestAD(int index, int count, boolean useDefault) {
    if (this.pagedAdHelper != null) {
      return this.pagedAdHelper.requestAD(index, count, useDefault);
    }
    return null;
  }

  public void start() {
    if (this.pagedAdHelper != null) {
      this.pagedAdHelper.start(this.pagedAdHelper.currentPosition);
    }
  }

  public void stop() {
    if (this.pagedAdHelper != null) {
      this.pagedAdHelper.stop(this.pagedAdHelper.currentPosition);
      // The key is built here in the same shape as a load request id, for example "s1_feed_x" for
      // session "s1", placement "feed" and suffix "x".
      this.pagedAdHelper.adLoader.cancelRequest(this.pagedAdHelper.placement, this.pagedAdHelper.sessionId + "_" + this.pagedAdHelper.placement + "_" + this.pagedAdHelper.keySuffix);
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    if (this.pagedAdHelper != null) {
      this.pagedAdHelper.onPageScrollStateChanged(state);
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (this.pagedAdHelper != null) {
      this.pagedAdHelper.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  @Override
  public void onPageSelected(int position) {
    if (this.pagedAdHelper != null) {
      this.pagedAdHelper.onPageSelected(position);
    }
  }

  public void setIsVideoAutoRepeat(boolean isVideoAutoRepeat) {
    if (this.pagedAdHelper != null) {
      // Writes the controller's field directly. No method is called on the controller.
      this.pagedAdHelper.isVideoAutoRepeat = isVideoAutoRepeat;
    }
  }
}
