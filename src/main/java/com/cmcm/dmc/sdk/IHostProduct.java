/*
 * Contract exposing four string values: product id, version, name and key.
 */
package com.cmcm.dmc.sdk;

public interface IHostProduct {
    String getProductId();

    String getProductVersion();

    String getProductName();

    String getProductKey();
}
