/*
 * Called on the changing thread, with the map's lock held.
 */
package com.lanvelin.laguminang;

/**
 * Told by an AudioCacheMap each time an item's state changes.
 */
public interface CacheStatusListener {
    void onStatusChanged(String from, CacheItem.CacheState state);
}
