/*
 * Receives the creative's bitmap from a BitmapListener load and stores it on
 * IncentiveVideoPlayActivity as lastFrameRef. It is held weakly, so it may be gone by the time the
 * end card needs it.
 */
package com.cmcm.orion.picks.impl;

import android.graphics.Bitmap;

import com.cmcm.orion.adsdk.BitmapListener;

import java.lang.ref.WeakReference;

/**
 * Keeps the creative's image as the video's last frame for the end card.
 */
final class CreativeImageListener implements BitmapListener {
    private final IncentiveVideoPlayActivity activity;

    CreativeImageListener(IncentiveVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        activity.lastFrameRef = new WeakReference(bitmap);
    }
}
