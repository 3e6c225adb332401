/*
 * A RelativeLayout that shows one stream ad and keeps all of its data in a ContentViewState:
 * placement, key, model, properties, last-used time and renderer. initProperties fills that state.
 * On the first call only, it creates, configures, attaches and prepares a renderer for the ad's
 * content type. Later calls update the fields and keep the renderer. The key, list position and
 * last-used time let callers match the view to a list row and test whether it is on screen.
 * Background setters are sent to the renderer, not to the layout.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

import com.elderix.sdk.ContentViewState;
import com.elderix.sdk.model.Ad;
import com.elderix.sdk.model.AdFormat;
import com.elderix.sdk.model.content.AdContentUtil;
import com.elderix.sdk.ui.ad.renderer.StreamAdFactory;

public class ContentView extends RelativeLayout {
  private ContentViewState contentState = null;

  public ContentView(Context context) {
    super(context);
    // The state receives this view as well as the context.
    this.contentState = new ContentViewState(context, this);
  }

  /**
   * Same as reset.
   */
  public void stop() {
    if (this.contentState != null) {
      this.contentState.reset();
    }
  }

  /**
   * Only sets the renderer's active flag; nothing is started or resumed here.
   */
  public void start() {
    if (this.contentState != null) {
      if (this.contentState.renderer != null) {
        this.contentState.renderer.active = true;
      }
    }
  }

  public void onShow() {}

  public void onHide() {}

  /**
   * ad must be an Ad, or the cast throws ClassCastException. property must be non-null when a
   * renderer is first created. Nothing is stored once destroy has cleared the state's context.
   */
  public void initProperties(String placement, String key, Object ad, StreamHelper.TransientProperties property, int index, boolean isVideoAutoRepeat) {
    if (this.contentState != null && this.contentState.context != null) {
      this.contentState.placement = placement;
      this.contentState.key = key;
      this.contentState.ad = (Ad) ad;
      this.contentState.properties = property;
      this.contentState.lastUsedTime = System.currentTimeMillis();

      if (this.contentState.renderer == null) {
        this.contentState.renderer = StreamAdFactory.getFactory(this.contentState.ad.getContentType()).createRenderer(this.contentState.context, AdFormat.STREAM, this.contentState.ad, this.contentState.eventListener);
        this.contentState.renderer.setPlacement(this.contentState.placement);
        this.contentState.renderer.setToken(property.getToken());
        this.contentState.renderer.setEngaged(property.isEngaged());
        // The renderer gets the state's stored auto-repeat flag here, but attach gets the
        // isVideoAutoRepeat argument, so the two can differ.
        this.contentState.renderer.setVideoAutoRepeat(this.contentState.isVideoAutoRepeat);
        this.contentState.renderer.attach(this.contentState.rootView, index, isVideoAutoRepeat);
        this.contentState.renderer.prepare();
      }
    }

  }

  /**
   * 0 when no ad is set.
   */
  public int getADID() {
    int id = 0;
    if (this.contentState != null && this.contentState.ad != null) {
      id = this.contentState.ad.getAdId();
    }
    return id;
  }

  public boolean hasVideoContent() {
    if (this.contentState != null && this.contentState.ad != null) {
      return AdContentUtil.isVideo(this.contentState.ad.getContentType());
    }
    return false;
  }

  public StreamHelper.TransientProperties getProps() {
    return this.contentState == null ? null : this.contentState.properties;
  }

  /**
   * 0 when there is no state; otherwise the time of the last initProperties or touch.
   */
  public long getLeastUsedTime() {
    return this.contentState == null ? 0 : this.contentState.lastUsedTime;
  }

  public void touch() {
    if (this.contentState != null) {
      this.contentState.lastUsedTime = System.currentTimeMillis();
    }
  }

  public String getKey() {
    return this.contentState != null ? this.contentState.key : null;
  }

  /**
   * pageKey must be non-null and properties must be set, or this throws. True only when both the
   * key and the position match.
   */
  public boolean isMatchPageKey(String pageKey, int listPosition) {
    if (this.contentState != null && pageKey.equals(this.contentState.key) && listPosition == this.contentState.properties.getPosition()) {
      return true;
    }
    return false;
  }

  /**
   * The bounds are inclusive. Position 5 with first 3 and end 5 is visible; position 6 is not.
   */
  public boolean isVisible(String pageKey, int firstVisibleItem, int endVisibleItem) {
    if (this.contentState != null) {
      int pos = this.contentState.properties.getPosition();
      if (pageKey.equals(this.contentState.key) && pos >= firstVisibleItem && pos <= endVisibleItem) {
        return true;
      }
    }
    return false;
  }

  public void reset() {
    if (this.contentState != null) {
      this.contentState.reset();
    }

  }

  /**
   * Stops and releases the renderer, then clears the root view. Exceptions there are ignored so
   * the context is still cleared, and initProperties then does nothing.
   */
  public void destroy() {
    if (this.contentState != null && this.contentState.renderer != null) {
      this.contentState.renderer.stop();
      this.contentState.renderer.release();
    }
    if (this.contentState != null && this.contentState.context != null) {
      try {
        if (this.contentState.rootView != null) {
          this.contentState.rootView.removeAllViews();
        }
      } catch (Exception e) {

      }
      this.contentState.context = null;
    }
  }


  @Override
  public void setBackgroundColor(int color) {
    // super is not called, so the layout's own background stays unchanged.
    if (this.contentState != null && this.contentState.renderer != null) {
      this.contentState.renderer.setBackgroundColor(color);
    }
  }

  @Override
  public void setBackground(Drawable background) {}

  @Override
  public void setBackgroundDrawable(Drawable background) {
    if (this.contentState != null && this.contentState.renderer != null) {
      this.contentState.renderer.setBackgroundDrawable(background);
    }
  }

  @Override
  public void setBackgroundResource(int resid) {
    if (this.contentState != null && this.contentState.renderer != null) {
      this.contentState.renderer.setBackgroundResource(resid);
    }
  }

  public boolean isAvailableAttachToWindow() {
    return this.contentState != null && this.contentState.renderer != null ? this.contentState.renderer.isAvailableAttachToWindow() : false;
  }

  public void setIsVideoAutoRepeat(boolean isVideoAutoRepeat) {
    if (this.contentState != null) {
      // The flag is stored even without a renderer, and initProperties passes it to a renderer
      // created later.
      this.contentState.isVideoAutoRepeat = isVideoAutoRepeat;
      if (this.contentState.renderer != null) {
        this.contentState.renderer.setVideoAutoRepeat(this.contentState.isVideoAutoRepeat);
      }
    }
  }
}
