/*
 * Defines AdLoadCallback, the single listener through which the ad controllers and video screens
 * report load, render, click, screen and system events. Every method has an empty default, so an
 * implementation overrides only the events it handles.
 */
package com.cmcm.orion.picks.impl;

import android.content.Intent;
import android.view.View;

/**
 * Holds the SDK's one callback type. Its users each hear a different set of these events, so every
 * method does nothing unless overridden.
 */
public final class AdLoader {

    public interface AdLoadCallback {
        /** The ad's view is rendered. */
        default void onLoaded(View view) {
        }

        /**
         * Gets the controller's error code, such as BannerAdController.ERROR_NO_FILL when render
         * finds no WebView.
         */
        default void onFailed(int errorCode) {
        }

        default void onClicked() {
        }

        /** The ad arrived from the ad server. */
        default void onAdPrepared() {
        }

        /**
         * Gets ERROR_NETWORK when the ad server gave no answer, and ERROR_NO_FILL when its answer
         * held no usable ad.
         */
        default void onAdPrepareFail(int errorCode) {
        }

        /** The landing-page browser is ready. */
        default void onReady() {
        }

        default void onScreenOff() {
        }

        default void onScreenOn() {
        }

        default void onUserPresent() {
        }

        default void onVolumeChanged() {
        }

        /** A video screen is asked to pause: the screen went off. */
        default void onPauseRequested() {
        }

        default void onFinishRequested() {
        }

        /** A system broadcast for the video screens, such as closing the system dialogs. */
        default void onSystemIntent(Intent intent) {
        }
    }
}
