/*
 * Declares a sink that accepts a log tag and its message.
 */
package com.cmcm.dmc.core;

public interface LogCallback {
    void onMessage(String tag, String message);
}
