/*
 * Immutable identity of one ad request; AdCreative.load encodes posId into its VAST query URL.
 */
package com.cmcm.orion.picks.data.model;

/**
 * Which ad this is: its position id, and its show type (Const.SHOW_TYPE_VAST_INTERSTITIAL or
 * SHOW_TYPE_VAST_INCENTIVE for the video screens).
 */
public final class AdInfo {
    public final String posId;
    public final int adType;

    public AdInfo(String posId, int adType) {
        this.posId = posId;
        this.adType = adType;
    }
}
