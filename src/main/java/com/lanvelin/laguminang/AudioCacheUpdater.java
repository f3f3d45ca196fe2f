/*
 * Takes the live map from AudioCacheService when one is registered, so the change shows at once;
 * otherwise it reads the saved file. It then applies the change and writes the whole map back with
 * AudioCacheSaver.save.
 */
package com.lanvelin.laguminang;

import android.content.Intent;

import java.io.IOException;

/**
 * For SET_DOWNLOADED: marks KEY as downloaded to PATH in the cache saved as
 * AUDIO_CACHE_FILENAME (the registered map, or else the one in its file), saves that cache and
 * broadcasts SAVED, or ERROR when it can't be read or written.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    private static final String EXTRA_PREFIX = "com.lanvelin.laguminang.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no broadcast.
        if (!"com.lanvelin.laguminang.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        try {
            AudioCacheMap audioCache = AudioCacheService.getCache(filename);
            // A map read here is not registered, so only the file keeps the change; a missing file
            // reports ERROR.
            if (audioCache == null) audioCache = AudioCacheLoader.read(this, filename);
            audioCache.setItemFilename(key, AudioCacheService.baseName(intent.getStringExtra(EXTRA_PREFIX + "PATH")));
            audioCache.setFileExists(key, true);
            // State goes last, so a status listener told of DOWNLOADED finds the file name and
            // flag already set. A key not yet in the map was added by setItemFilename.
            audioCache.setItemState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, audioCache);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
        }
    }
}
