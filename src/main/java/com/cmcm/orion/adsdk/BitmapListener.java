/*
 * Callback that receives the Bitmap an ImageDownloadListener loaded for a URL.
 */
package com.cmcm.orion.adsdk;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onSuccess(Bitmap bitmap);
}
