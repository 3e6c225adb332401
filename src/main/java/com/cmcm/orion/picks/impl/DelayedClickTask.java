/*
 * Finishes the given FullScreenVideoActivity when run, so a caller can post it to close the video
 * screen after a learn-more click.
 */
package com.cmcm.orion.picks.impl;

/**
 * Closes the full-screen video after a learn-more click has opened the landing page.
 */
final class DelayedClickTask implements Runnable {
    private final FullScreenVideoActivity activity;

    DelayedClickTask(FullScreenVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
