/*
 * One instance, created eagerly and returned by getInstance() to every caller; start() takes no
 * arguments and keeps no state.
 */
package com.cmcm.orion.utils.internal;

/**
 * OrionSdk.applicationInit starts this service; nothing in the SDK tells its work, so starting it
 * does nothing.
 */
public final class InternalService {
    private static final InternalService instance = new InternalService();

    public static InternalService getInstance() {
        return instance;
    }

    public void start() {
    }
}
