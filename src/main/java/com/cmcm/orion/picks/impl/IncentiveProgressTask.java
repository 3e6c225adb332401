/*
 * Each tick reads the player's position, moves the progress bar, sends quartile events and
 * refreshes the close and learn-more buttons, then reposts itself on the progress bar after 500
 * ms.
 */
package com.cmcm.orion.picks.impl;

/**
 * Every half second while the rewarded video plays: its progress, the quartiles reached, and the
 * close and learn-more controls.
 */
final class IncentiveProgressTask implements Runnable {
    private final IncentiveVideoPlayActivity activity;

    IncentiveProgressTask(IncentiveVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Returns without reposting when the player or tracker is gone, which ends the ticking.
        if (activity.mediaPlayer == null || IncentiveVideoPlayActivity.sAdManager == null) {
            return;
        }
        activity.currentPosition = activity.mediaPlayer.getCurrentPosition();
        activity.progressBar.setProgress(activity.currentPosition);
        IncentiveVideoPlayActivity.trackQuartile(activity, activity.currentPosition);
        activity.updateCloseButtons();
        activity.updateLearnMoreButtons();
        activity.progressBar.postDelayed(this, 500);
    }
}
