/*
 * The methods take the same arguments as AudioCacheMap's setItemProgress, setItemState and
 * setFileExists, with from as the item's URI key.
 */
package com.lanvelin.laguminang;

/**
 * The setters through which a bound client changes the items of the current cache.
 */
public interface AudioCacheListener {
    void setItemProgress(String from, int progress);

    void setItemProgress(String from, int progress, CacheItem.CacheState state);

    void setItemState(String from, CacheItem.CacheState state);

    void setItemFlag(String from, boolean flag);
}
