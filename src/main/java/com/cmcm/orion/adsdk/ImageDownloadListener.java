/*
 * Single-method contract: fetch the image at a URL and reply through a BitmapListener.
 */
package com.cmcm.orion.adsdk;

/**
 * The host app's image loader, handed in through OrionSdk.setImageDownloadListener.
 */
public interface ImageDownloadListener {
    void getBitmap(String url, BitmapListener listener);
}
