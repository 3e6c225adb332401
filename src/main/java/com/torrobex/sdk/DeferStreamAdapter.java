/*
 * Binds the stream adapter to a DeferStreamHelperProvider created in the constructor.
 * getStreamHelper, every getAD overload and setIsVideoAutoRepeat go to the provider's current
 * helper. Subclasses supply getDefaultMinPosition and the list content.
 */
package com.torrobex.sdk;

import android.content.Context;
import android.view.View;

import com.elderix.sdk.DeferStreamHelperProvider;

public abstract class DeferStreamAdapter extends CrystalExpressStreamAdapter {
  private DeferStreamHelperProvider streamHelperProvider = null;

  @Override
  public StreamHelper getStreamHelper() {
    // Null only when no provider is held; otherwise whatever helper the provider currently
    // returns.
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper() : null;
  }

  @Override
  public View getAD(int requestIndex) {
    // This and each overload below return the helper's view for the given request, or null when no
    // provider is held.
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper().getAD(requestIndex) : null;
  }

  @Override
  public View getAD(int requestIndex, int adIndex) {
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper().getAD(requestIndex, adIndex) : null;
  }

  @Override
  public View getAD(int requestIndex, boolean isVideoAutoRepeat) {
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper().getAD(requestIndex, isVideoAutoRepeat) : null;
  }

  @Override
  public View getAD(int requestIndex, boolean isVideoAutoRepeat, long timeout) {
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper().getAD(requestIndex, isVideoAutoRepeat, timeout) : null;
  }

  @Override
  public View getAD(int requestIndex, long timeout) {
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper().getAD(requestIndex, timeout) : null;
  }

  @Override
  public View getAD(int requestIndex, int adIndex, long timeout) {
    return this.streamHelperProvider != null ? this.streamHelperProvider.getHelper().getAD(requestIndex, adIndex, timeout) : null;
  }

  public DeferStreamAdapter(Context context, String placement) {
    super(context, placement);
    // The adapter passes itself as the provider's third argument.
    this.streamHelperProvider = new DeferStreamHelperProvider(context, placement, this);
  }

  /**
   * Given the list size, subclasses return an int that is passed to the defer provider.
   */
  public abstract int getDefaultMinPosition(int listSize);

  @Override
  public void setIsVideoAutoRepeat(boolean isVideoAutoRepeat) {
    // Has no effect when no provider is held.
    if (this.streamHelperProvider != null) {
      this.streamHelperProvider.getHelper().setIsVideoAutoRepeat(isVideoAutoRepeat);
    }
  }
}
