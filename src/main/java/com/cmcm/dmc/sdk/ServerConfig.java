/*
 * Four string getters the host implements; DeviceConfig stores the implementation in
 * EndpointHolder.
 */
package com.cmcm.dmc.sdk;

/**
 * Identifies the host product to the dmc framework.
 */
public interface ServerConfig {
    String getProductId();

    String getVersion();

    String getChannelName();

    String getPackageName();
}
