/*
 * When the full-screen MediaPlayer reaches its end, sends COMPLETE through the static tracker,
 * with the duration as both length and position, then finishes the activity. COMPLETE fires once
 * per tracker, so a repeated completion sends nothing more.
 */
package com.cmcm.orion.picks.impl;

import android.media.MediaPlayer;

/**
 * Tracks the end of the full-screen video and closes it.
 */
final class FullScreenCompletionListener implements MediaPlayer.OnCompletionListener {
    private final FullScreenVideoActivity activity;

    FullScreenCompletionListener(FullScreenVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.COMPLETE, activity.duration, activity.duration);
        activity.finish();
    }
}
