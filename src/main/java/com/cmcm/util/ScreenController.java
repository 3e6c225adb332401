/*
 * A package-private contract for keeping the screen awake and for switching brightness between
 * automatic, dim and full levels.
 */
package com.cmcm.util;

/**
 * Screen side of Lantern: keeping the screen on and its brightness.
 */
interface ScreenController {
    void keepScreenOn();

    void clearKeepScreenOn();

    void setAutoBrightness();

    void dim();

    void setFullBrightness();

    void setDimBrightness();

    void release();
}
