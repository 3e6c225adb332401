package com.cmcm.orion.picks.incentive;

/**
 * Playback settings of a rewarded video; the screen holds none yet.
 */
public final class PlaybackConfig {
}
