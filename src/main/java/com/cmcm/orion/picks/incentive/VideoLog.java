/*
 * Holds a shared log tag string for the video code.
 */
package com.cmcm.orion.picks.incentive;

public final class VideoLog {
    public static final String TAG = "OrionVideo";
}
