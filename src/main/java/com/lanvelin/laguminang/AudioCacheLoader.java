/*
 * Runs each load request on the worker thread. read opens the private file and rebuilds the items
 * in their saved order. onHandleIntent then registers the map with AudioCacheService, unless the
 * service has been stopped meanwhile. Each outcome becomes one broadcast carrying the request's
 * extras.
 */
package com.lanvelin.laguminang;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME, registers the map it holds under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE goes back as the request gave it.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
        try {
            AudioCacheMap audioCache = read(this, filename);
            // Checked after the read, so a map read while the service was being stopped is dropped
            // instead of registered.
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCache(filename, audioCache);
            broadcast("LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }

    /**
     * Reads what AudioCacheSaver.save writes.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // With more saved entries than this size, the puts below evict the earliest ones, as
        // AudioCacheMap's items always do.
        AudioCacheMap audioCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String from = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                // States are stored by constant name, so renaming or removing a CacheState
                // constant makes older files fail here.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.fileExists = in.readBoolean();
                audioCache.items.put(from, item);
            }
        }
        return audioCache;
    }
}
