/*
 * Keeps the last AdInfo registered for each position id. A later register call for the same id
 * replaces the earlier entry, and access is synchronized on the class.
 */
package com.cmcm.orion.picks.impl;

import com.cmcm.orion.picks.data.model.AdInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The ads shown per position id, latest last.
 */
public final class AdRegistry {
    private static final Map<String, AdInfo> shown = new HashMap<String, AdInfo>();

    public static synchronized void register(String posId, AdInfo info) {
        shown.put(posId, info);
    }
}
