/*
 * Reads the screen's orientation and the music stream's current and maximum volume from
 * AudioManager. Both volumes are the stream's integer steps returned as floats, so a caller can
 * divide them into a fraction without casting; for example, 5 of 15 gives 0.333.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;

/**
 * The music stream's volume, which the video screens play on, and the screen's orientation.
 */
final class AudioUtils {
    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    static float getCurrentVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    static float getMaxVolume(Context context) {
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
}
