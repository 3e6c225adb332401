/*
 * Process-wide mutable flags: the environment name, which starts as prod, and the debug switch.
 */
package com.cmcm.dmc.core;

public final class DmcEnvironment {
    public static String environment = "prod";

    /**
     * Gates all DmcLog output and the debug server URL override in EndpointHolder.
     */
    public static boolean debugEnabled;
}
