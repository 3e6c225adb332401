/*
 * Stores the chosen media file's bitmap on IncentiveVideoPlayActivity as firstFrameRef, held
 * weakly so it may be gone later. VideoAdDetailActivity.start shows it only when the last frame is
 * null.
 */
package com.cmcm.orion.picks.impl;

import android.graphics.Bitmap;

import com.cmcm.orion.adsdk.BitmapListener;

import java.lang.ref.WeakReference;

/**
 * Keeps the chosen media file's image as the video's first frame for the end card.
 */
final class MediaFileImageListener implements BitmapListener {
    private final IncentiveVideoPlayActivity activity;

    MediaFileImageListener(IncentiveVideoPlayActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        activity.firstFrameRef = new WeakReference(bitmap);
    }
}
