/*
 * Binds the stream adapter to a FixPositionHelperProvider created in the constructor.
 * getStreamHelper, every getAD overload and setIsVideoAutoRepeat go to the provider's current
 * helper. Unlike DeferStreamAdapter, it declares no extra abstract method.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.elderix.sdk.FixPositionHelperProvider;

public abstract class FixPositionStreamAdapter extends CrystalExpressStreamAdapter {
  private FixPositionHelperProvider fixPositionProvider = null;

  @Override
  public StreamHelper getStreamHelper() {
    // Null only when no provider is held; otherwise the provider's current helper.
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper() : null;
  }

  @Override
  public View getAD(int requestIndex) {
    // This and each overload below return the helper's view for the given request, or null when no
    // provider is held.
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper().getAD(requestIndex) : null;
  }

  @Override
  public View getAD(int requestIndex, int adIndex) {
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper().getAD(requestIndex, adIndex) : null;
  }

  @Override
  public View getAD(int requestIndex, boolean isVideoAutoRepeat) {
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper().getAD(requestIndex, isVideoAutoRepeat) : null;
  }

  @Override
  public View getAD(int requestIndex, boolean isVideoAutoRepeat, long timeout) {
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper().getAD(requestIndex, isVideoAutoRepeat, timeout) : null;
  }

  @Override
  public View getAD(int requestIndex, long timeout) {
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper().getAD(requestIndex, timeout) : null;
  }

  @Override
  public View getAD(int requestIndex, int adIndex, long timeout) {
    return this.fixPositionProvider != null ? this.fixPositionProvider.getHelper().getAD(requestIndex, adIndex, timeout) : null;
  }

  public FixPositionStreamAdapter(Context context, String placement) {
    super(context, placement);
    // The adapter passes itself as the provider's third argument.
    this.fixPositionProvider = new FixPositionHelperProvider(context, placement, this);
  }

  @Override
  public void setIsVideoAutoRepeat(boolean isVideoAutoRepeat) {
    // Has no effect when no provider is held.
    if (this.fixPositionProvider != null) {
      this.fixPositionProvider.getHelper().setIsVideoAutoRepeat(isVideoAutoRepeat);
    }
  }

}
