/*
 * Shares one ServerConfig, ConfigListener and initialized flag through a single eagerly built
 * instance, and chooses the base API URL.
 */
package com.cmcm.dmc.core;

import android.text.TextUtils;

import com.cmcm.dmc.sdk.ConfigListener;
import com.cmcm.dmc.sdk.DeviceConfig;
import com.cmcm.dmc.sdk.ServerConfig;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 单例，用于共享 ServerConfig 实例
 */
public final class EndpointHolder {
    private static final EndpointHolder INSTANCE = new EndpointHolder();
    public static EndpointHolder getInstance() {
        return INSTANCE;
    }

    public AtomicBoolean initialized = new AtomicBoolean(false);

    public ServerConfig config;

    public ConfigListener listener;

    public static String getBaseUrl() {
        // A custom serverUrl from DeviceConfig is used only when debugging is on and the value is
        // non-empty; otherwise the built-in default is returned.
        if (DmcEnvironment.debugEnabled) {
            if (TextUtils.isEmpty(DeviceConfig.getInstance().serverUrl)) {
                return "https://api.example/c/v2/";
            }
            return DeviceConfig.getInstance().serverUrl;
        }
        return "https://api.example/c/v2/";
    }
}
