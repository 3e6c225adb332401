/*
 * Wraps an ArrayList with a reference count so callers can iterate while null entries wait for
 * removal. Compaction copies the non-null items into a new list, and it runs only once the count
 * returns to zero and the dirty flag is set.
 */
package com.cmcm.dmc.core;

import java.util.ArrayList;

/**
 * 带引用计数的列表包装。
 * 遍历期间增加计数，计数归零且被标记时压缩掉其中的 null 元素。
 */
public final class RefCountedList<T> {
    int refCount;

    private boolean dirty;
    ArrayList<T> items = new ArrayList<T>();
    private final Class<T> elementType = null;


    /**
     * Must pair with an earlier increment of refCount; ContextUtils does both around its listener
     * loop.
     */
    public void release() {
        refCount--;
        if (refCount == 0 && dirty) {
            compact();
        }
    }

    private void compact() {
        dirty = false;
        final int size = items.size();
        final ArrayList<T> compacted = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            if (items.get(i) != null) {
                compacted.add(items.get(i));
            }
        }
        items = compacted;
    }
}
