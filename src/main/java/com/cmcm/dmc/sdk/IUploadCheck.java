/*
 * Declares an empty public interface with no methods to implement.
 */
package com.cmcm.dmc.sdk;

public interface IUploadCheck {
}
