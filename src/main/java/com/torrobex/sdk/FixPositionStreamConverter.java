/*
 * Adapts a FixPositionPlacementConverter to StreamHelper.IStreamPlacementConverter by forwarding
 * each call. The same fixed fallbacks as DeferStreamConverter are returned when the field is null.
 */
package com.torrobex.sdk;

import android.content.Context;

import com.elderix.sdk.FixPositionPlacementConverter;

public class FixPositionStreamConverter implements StreamHelper.IStreamPlacementConverter {

  /**
   * Set in the constructor; each method returns a fallback instead if it is null.
   */
  private FixPositionPlacementConverter converter = null;

  public FixPositionStreamConverter(Context context, String placement) {
    this.converter = new FixPositionPlacementConverter(context, placement);
  }

  @Override
  public RequestInfo getRequestInfo(int requestIndex) {
    // Returns null when no converter is held.
    if (this.converter != null) {
      return this.converter.getRequestInfo(requestIndex);
    }
    return null;
  }

  @Override
  public String createHelperKey() {
    return this.converter != null ? this.converter.createHelperKey() : "";
  }

  @Override
  public int getServingFrequency() {
    // Fallbacks when no converter is held: serving frequency 7, minimum position 2 and maximum
    // 100000. The helper key and toString give an empty string, and getAllPlacements gives null.
    return this.converter != null ? this.converter.getServingFrequency() : 7;
  }

  @Override
  public int getStreamMinimumServingPosition() {
    return this.converter != null ? this.converter.getStreamMinimumServingPosition() : 2;
  }

  @Override
  public int getStreamMaximumServingPosition() {
    return this.converter != null ? this.converter.getStreamMaximumServingPosition() : 100000;
  }

  @Override
  public String[] getAllPlacements() {
    return this.converter != null ? this.converter.getAllPlacements() : null;
  }

  @Override
  public String toString() {
    return this.converter != null ? this.converter.toString() : "";
  }
}
