/*
 * Each save request runs on the worker thread of a foreground service. onHandleIntent looks up the
 * registered map and gives up with CANCELLED if the service has been stopped; otherwise it writes
 * the map through save. save holds the map's lock for the whole write, so the count written first
 * always matches the entries that follow.
 */
package com.lanvelin.laguminang;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app's file of that name and broadcasts SAVED,
 * or ERROR when nothing is registered or the write fails.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        // Foreground: onCreate posts the ongoing notification.
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
        AudioCacheMap audioCache = AudioCacheService.getCache(filename);
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            // A missing map becomes an IOException, so it takes the same ERROR path as a failed
            // write.
            if (audioCache == null) throw new IOException("No cache registered as " + filename);
            save(this, filename, audioCache);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }

    /**
     * The item count, then each item's key, file name, state, progress and file flag.
     * AudioCacheLoader.read reads it back.
     */
    static void save(Context context, String filename, AudioCacheMap audioCache) throws IOException {
        // MODE_PRIVATE without MODE_APPEND replaces the earlier contents of the file.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            synchronized (audioCache) {
                out.writeInt(audioCache.items.size());
                for (Map.Entry<String, CacheItem> entry : audioCache.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // writeUTF throws UTFDataFormatException for a string over 65535 encoded
                    // bytes, and that ends in ERROR.
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filename);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    out.writeBoolean(item.fileExists);
                }
            }
        }
    }
}
