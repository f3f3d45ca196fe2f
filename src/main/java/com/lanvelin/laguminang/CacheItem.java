/*
 * A new item has an empty file name, state READY, progress 0 and no file. empty() builds a new one
 * on each call, so changing it affects no map.
 */
package com.lanvelin.laguminang;

/**
 * One URI's entry in an AudioCacheMap: the name of its file in the cache folder, its state, its
 * download progress and whether its file is on disk.
 */
public class CacheItem {
    public enum CacheState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public CacheState state = CacheState.READY;
    public int progress;
    public boolean fileExists;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
