/*
 * Contract for reading one int setting keyed by module, section and name, with a caller-given
 * fallback.
 */
package com.cmcm.dmc.sdk;

public interface DmcConfigDelegate {
    int getConfigValue(Integer module, String section, String name, int defaultValue);
}
