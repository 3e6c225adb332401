/*
 * Keeps one process-wide, eagerly created registry whose public HashMap maps integer keys to
 * Callback objects; putting an existing key again replaces the earlier callback.
 */
package com.cmcm.flashlight.notification;

import java.util.HashMap;

/**
 * 回调注册表
 */
public final class CallbackRegistry {
    private static CallbackRegistry instance = new CallbackRegistry();
    public HashMap<Integer, Callback> callbacks = new HashMap<Integer, Callback>();
    
    public static CallbackRegistry getInstance() {
        return instance;
    }

    public static interface Callback {
        void onTrigger();
    }

}
