/*
 * Process-wide singleton that collects settings through its setters and then publishes the server
 * config and listener into the shared EndpointHolder. setServerConfig must run before start,
 * because start copies whatever serverConfig holds at that moment, null included. init clears the
 * holder's initialized flag, and start sets it again after the config and listener are in place.
 */
package com.cmcm.dmc.sdk;

import android.content.Context;

import com.cmcm.dmc.core.EndpointHolder;

/**
 * The dmc framework's settings. start hands the server config and the listener to EndpointHolder.
 */
public final class DeviceConfig {
    private static final DeviceConfig INSTANCE = new DeviceConfig();

    public String appId;
    public String channelCode;
    public String serverUrl;
    private int channel;
    private ServerConfig serverConfig;

    public static DeviceConfig getInstance() {
        return INSTANCE;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setServerConfig(ServerConfig config) {
        this.serverConfig = config;
    }

    public void init() {
        EndpointHolder.getInstance().initialized.set(false);
    }

    public void start(Context context, ConfigListener listener) {
        EndpointHolder holder = EndpointHolder.getInstance();
        holder.config = serverConfig;
        holder.listener = listener;
        holder.initialized.set(true);
    }
}
