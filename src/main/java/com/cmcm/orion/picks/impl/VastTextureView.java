/*
 * A TextureView subclass with only the constructor that layout inflation calls, giving the video
 * screens a surface to play on.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The surface that a video ad plays on.
 */
public class VastTextureView extends TextureView {
    public VastTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
