/*
 * Immutable pair of an ad error code and its message, both set once in the constructor.
 */
package com.cmcm.orion.adsdk;

public final class InternalAdError {
    private final int errorCode;
    private final String errorMessage;

    public InternalAdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
