/*
 * At the end of the rewarded video, stops the progress ticker, pins the position to the full
 * duration, sends COMPLETE and finishes the activity.
 */
package com.cmcm.orion.picks.impl;

import android.media.MediaPlayer;

/**
 * Tracks the end of the rewarded video and finishes, which opens the end card.
 */
final class IncentiveCompletionListener implements MediaPlayer.OnCompletionListener {
    private final IncentiveVideoPlayActivity activity;

    IncentiveCompletionListener(IncentiveVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Removed first, so a pending tick cannot overwrite the final position or resend quartiles
        // after completion.
        activity.progressBar.removeCallbacks(activity.progressTicker);
        activity.currentPosition = activity.duration;
        IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.COMPLETE, activity.duration, activity.duration);
        activity.finish();
    }
}
