/*
 * Once the rewarded video is prepared, sizes the progress bar to the duration in milliseconds,
 * resumes from the tracker's saved playPosition, sends START and posts the progress ticker on the
 * progress bar's queue.
 */
package com.cmcm.orion.picks.impl;

import android.media.MediaPlayer;

/**
 * Starts the rewarded video once prepared, from where it was paused, with its progress ticker.
 */
final class IncentivePreparedListener implements MediaPlayer.OnPreparedListener {
    private final IncentiveVideoPlayActivity activity;

    IncentivePreparedListener(IncentiveVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        activity.duration = player.getDuration();
        activity.progressBar.setMax(activity.duration);
        // The resume point is read from the tracker's playPosition, not from an activity field.
        player.seekTo(IncentiveVideoPlayActivity.sAdManager.playPosition);
        player.start();
        IncentiveVideoPlayActivity.sAdManager.track(AdTracker.TrackingEvent.START, activity.duration, IncentiveVideoPlayActivity.sAdManager.playPosition);
        activity.progressBar.post(activity.progressTicker);
    }
}
