/*
 * A MediaPlayer that renders into a TextureView's SurfaceTexture, wrapping it in a new Surface
 * each time attachSurfaceTexture is called.
 */
package com.cmcm.orion.picks.impl;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

/**
 * A MediaPlayer that plays on a TextureView's surface.
 */
public class VideoPlayer extends MediaPlayer {
    public void attachSurfaceTexture(SurfaceTexture texture) {
        setSurface(new Surface(texture));
    }
}
