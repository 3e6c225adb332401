/*
 * Serves both as the MediaPlayer's prepared listener and as a one-second ticker posted on the
 * activity's handler. onPrepared records the duration, resumes at the saved playPosition, sends
 * START and starts the ticker. Each tick advances the position, sends any quartile reached and
 * redraws the time left. It stops rescheduling once the handler or tracker is null or the player
 * has stopped.
 */
package com.cmcm.orion.picks.impl;

import android.media.MediaPlayer;

/**
 * Starts the full-screen video once prepared, from where it was paused, and then ticks each
 * second: the time left, and the quartiles reached.
 */
final class FullScreenPreparedListener implements MediaPlayer.OnPreparedListener, Runnable {
    private final FullScreenVideoActivity activity;

    FullScreenPreparedListener(FullScreenVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        activity.duration = player.getDuration();
        player.seekTo(activity.playPosition);
        player.start();
        FullScreenVideoActivity.sAdManager.track(AdTracker.TrackingEvent.START, activity.duration, activity.playPosition);
        showTimeLeft();
        activity.handler.postDelayed(this, 1000);
    }

    @Override
    public void run() {
        // Any of these conditions ends the chain of ticks; a later onPrepared starts a new chain.
        if (activity.handler == null || FullScreenVideoActivity.sAdManager == null || !activity.mediaPlayer.isPlaying()) {
            return;
        }
        FullScreenVideoActivity.trackQuartile(activity, FullScreenVideoActivity.advancePlayPosition(activity));
        showTimeLeft();
        activity.handler.postDelayed(this, 1000);
    }

    private void showTimeLeft() {
        // Shows whole seconds left, floored and never negative: a 30000 ms duration at position
        // 12500 shows 17s.
        activity.timeSecView.setText(Math.max(0, activity.duration - activity.playPosition) / 1000 + "s");
    }
}
