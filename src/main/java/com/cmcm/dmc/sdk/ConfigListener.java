package com.cmcm.dmc.sdk;

/**
 * Marker handed to DeviceConfig.start; the framework keeps it in EndpointHolder.
 */
public interface ConfigListener {
}
