/*
 * Base ListView adapter for mixing ads into a list. Lifecycle calls, scroll callbacks, ad-position
 * checks and view types are delegated to the StreamHelper that the subclass returns from
 * getStreamHelper. The getAD overloads and setIsVideoAutoRepeat are left to subclasses. Because it
 * implements StreamHelper.ADListener, an adapter can be passed to helper providers as a callback.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class CrystalExpressStreamAdapter extends BaseAdapter implements AbsListView.OnScrollListener, StreamHelper.ADListener {
  protected Context context = null;
  protected String placement = null;

  public CrystalExpressStreamAdapter(Context context, String placement) {
    super();
    this.context = context;
    this.placement = placement;
  }

  /**
   * No-op here; subclasses may override it.
   */
  public void preroll() {}

  public abstract StreamHelper getStreamHelper();

  public abstract View getAD(int requestIndex);

  public abstract View getAD(int requestIndex, int adIndex);

  public abstract View getAD(int requestIndex, boolean isVideoAutoRepeat);

  public abstract View getAD(int requestIndex, boolean isVideoAutoRepeat, long timeout);

  public abstract View getAD(int requestIndex, long timeout);

  public abstract View getAD(int requestIndex, int adIndex, long timeout);

  /**
   * This method and the delegations below need getStreamHelper to return non-null. Only onRecreate
   * and clearAddedAd check for null.
   */
  public void setActive() {
    this.getStreamHelper().setActive();
  }

  public void onPause() {
    this.getStreamHelper().onPause();
  }

  public void onResume() {
    this.getStreamHelper().onResume();
  }

  public void release() {
    this.getStreamHelper().release();
  }

  public void reset() {
    this.getStreamHelper().reset();
  }

  public boolean isAd(int position) {
    return this.getStreamHelper().isAd(position);
  }

  public boolean isAd(View view) {
    return this.getStreamHelper().isAd(view);
  }

  public List<Integer> getAddedPosition() {
    return this.getStreamHelper().getAddedPosition();
  }

  public void onRecreate() {
    if (this.getStreamHelper() != null) {
      this.getStreamHelper().onRecreate();
    }
  }

  public void clearAddedAd() {
    if (this.getStreamHelper() != null) {
      this.getStreamHelper().clearAddedAd();
    }
  }
  
  @Override
  public int getItemViewType(int position) {
    // Ad rows take their type from the helper. Other rows use BaseAdapter's default, which is 0.
    if (this.isAd(position)) {
      return this.getStreamHelper().getItemViewType(position);
    }
    return super.getItemViewType(position);
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    // Registered as the list's scroll listener, so the helper sees every scroll.
    this.getStreamHelper().onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    this.getStreamHelper().onScrollStateChanged(view, scrollState);
  }

  public abstract void setIsVideoAutoRepeat(boolean isVideoAutoRepeat);
}
