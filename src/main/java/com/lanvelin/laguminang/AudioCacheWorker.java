/*
 * Subclasses do their work in onHandleIntent and report each outcome through broadcast. onDestroy
 * runs on the main thread and sets cancelled while a request may still run on the worker thread.
 * The flag is therefore volatile, and subclasses poll it between steps.
 */
package com.lanvelin.laguminang;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the audio cache's worker services. Each request runs on the IntentService's
 * worker thread, and each result is broadcast through LocalBroadcastManager as
 * "com.lanvelin.laguminang." + name + ".broadcast." + result, with the extras of the request it
 * answers. A worker stopped before its work ends reports CANCELLED.
 */
abstract class AudioCacheWorker extends IntentService {
    private final String broadcastPrefix;
    private final boolean foreground;
    volatile boolean cancelled;

    /**
     * A worker that AudioCacheService starts with startForegroundService is a foreground one.
     */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        // For example, name "FileDownloader" and result "PROGRESS" give the action
        // "com.lanvelin.laguminang.FileDownloader.broadcast.PROGRESS".
        broadcastPrefix = "com.lanvelin.laguminang." + name + ".broadcast.";
        this.foreground = foreground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground. The
        // "audio_cache" channel is the one AudioCacheService creates.
        if (foreground) {
            startForeground(R.id.audio_cache_worker_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    void broadcast(String result, Intent request) {
        Intent intent = new Intent(broadcastPrefix + result);
        // A receiver's filter must list CATEGORY_DEFAULT, since an intent matches only filters
        // holding all its categories.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so a receiver can tell which request the result answers.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
