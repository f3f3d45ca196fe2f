/*
 * Keeps the URI-to-item map behind synchronized accessors. items is an insertion-ordered
 * LinkedHashMap whose removeEldestEntry hook holds the capacity and starts an asynchronous delete
 * of the evicted file. Setters go through item, which creates an entry on first use, so any setter
 * can add an item and so evict another. getItem never adds: for an unknown key it answers a fresh
 * empty CacheItem. Listeners are called on the thread that made the change, while the map's lock
 * is held.
 */
package com.lanvelin.laguminang;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one audio cache, keyed by URI, with their files in the cache folder. It holds at
 * most capacity items: when one more comes in, the oldest drops out, its file is deleted and the
 * result goes to cacheListener. Each change of an item's state goes to cacheStatusListener.
 * Workers read and write it from their own threads, so its methods are synchronized.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String from, String filename, boolean success);
    }

    /**
     * Capacity 0: every put evicts the entry it just added, so setters on EMPTY keep nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheStatusListener cacheStatusListener;
    public DeleteCallback cacheListener;

    private final int capacity;

    /**
     * In the order the items came in. AudioCacheSaver and AudioCacheLoader write and read it.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Runs after each put. With capacity 2 and keys a and b put, putting c makes the size
            // 3, so a goes and its file is deleted. Re-putting or getting b doesn't move it, since
            // the order is insertion order.
            if (size() <= capacity) return false;
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteCallback cacheListener) {
        this.capacity = capacity;
        this.cacheListener = cacheListener;
    }

    private void deleteFile(final String from, CacheItem item) {
        final String filename = getFilePath(item);
        // An item without a file on disk or without a file name is dropped with no delete and no
        // callback.
        if (item.fileExists && filename.length() > 0) {
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onResult(boolean success) {
                    // Runs on the main thread once the delete has run; cacheListener is read then,
                    // not at eviction.
                    if (cacheListener != null) cacheListener.onDeleteResult(from, filename, success);
                }
            }).execute(filename);
        }
    }

    /**
     * Android points java.io.tmpdir at the app's cache folder; elsewhere it is the JVM's.
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The item for the key, added when there is none.
     */
    private CacheItem item(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = new CacheItem();
            items.put(from, item);
        }
        return item;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).filename;
    }

    public synchronized boolean fileExists(String key) {
        return getItem(key).fileExists;
    }

    private String getFilePath(CacheItem item) {
        // An empty file name gives an empty path, not the cache folder itself.
        return item.filename.length() > 0 ? new File(getCacheDirectory(), item.filename).getPath() : "";
    }

    public synchronized String getFilePath(String key) {
        return getFilePath(getItem(key));
    }

    /**
     * The base name of the URI, with a number before it while a file in the folder or an item
     * already has that name.
     */
    public synchronized String getUniqueName(String from) {
        String baseName = AudioCacheService.baseName(from);
        String name = baseName;
        // With "song.mp3" taken, this tries "1_song.mp3", then "2_song.mp3", and so on. The name
        // is not reserved: two calls made before either name is stored or written return the same
        // name.
        for (int i = 1; isNameTaken(name); i++) {
            name = i + "_" + baseName;
        }
        return name;
    }

    private boolean isNameTaken(String name) {
        if (new File(getCacheDirectory(), name).exists()) return true;
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename)) return true;
        }
        return false;
    }

    public synchronized void setItemFilename(String from, String filename) {
        item(from).filename = filename;
    }

    public synchronized void setFileExists(String from, boolean flag) {
        item(from).fileExists = flag;
    }

    public synchronized void setItemProgress(String from, int progress) {
        item(from).progress = progress;
    }

    public synchronized void setItemProgress(String from, int progress, CacheItem.CacheState state) {
        // Progress first, so a status listener told of the new state already sees the new
        // progress.
        setItemProgress(from, progress);
        setItemState(from, state);
    }

    public synchronized void setItemState(String from, CacheItem.CacheState state) {
        CacheItem item = item(from);
        // Setting the state an item already has calls no listener.
        if (item.state != state) {
            item.state = state;
            if (cacheStatusListener != null) cacheStatusListener.onStatusChanged(from, state);
        }
    }

    /**
     * Takes the items of the other map that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        // Copies the other's entries under its lock, then adds them under this one, never holding
        // both, so two maps merging into each other can't deadlock. Keys already here keep this
        // map's item. Added items are the same CacheItem objects, so later changes through either
        // map show in both, and adding can evict this map's eldest items.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
