package com.cmcm.orion.picks.impl;

import com.cmcm.orion.picks.internal.loader.ConfigManager;

/**
 * Resolves a creative's URL: a string containing :// stays as it is, and anything else is appended
 * to the ad server base through ConfigManager.serverUrl.
 */
final class UrlUtils {
    /** A creative's URL as the player can open it: a relative one is on the ad server. */
    static String resolve(String url) {
        return url.contains("://") ? url : ConfigManager.serverUrl(url);
    }
}
