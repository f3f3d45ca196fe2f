/*
 * Keeps one audio cache map current in memory, starts the downloader, saver, loader and updater
 * services, and reacts to their local broadcasts to update that map and tell clients what
 * happened. Requests arrive as intents through onStartCommand or as direct calls from bound
 * clients, and both paths work on the shared currentCache, currentFileName and the static registry
 * of maps keyed by save-file name. saveFileName and loadFileName mark the save and load in flight,
 * so replies about any other file are ignored. pendingUrls and activeDownloads decide how long the
 * download notification keeps the service in the foreground. onCreate must run before anything
 * else, because it registers the four receivers and wires the status listener that marks the map
 * as changed.
 */
package com.lanvelin.laguminang;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
AudioCacheService is a Foreground Service (the notification only shows when downloading) to keep track of
active AudioCacheMap instances and downloads of audio files.
This is how it works:

Load/Save Operations
--------------------
-AudioCacheMap is saved using AudioCacheSaver.
-The file is loaded asynchronously using AudioCacheLoader.

File Downloads
--------------
-Files are downloaded using the FileDownloader.
-Because we only have one service-wide instance of FileDownloader, we need a mechanism to tell which AudioCacheMap the downloaded
file should go to. In this case, we pass the filename of the AudioCacheMap to which the file belongs to FileDownloader using the
AUDIO_CACHE_FILENAME intent extra. FileDownloader passes the value back to AudioCacheService when it broadcasts its progress.

Downloaded Files
----------------
-Files downloaded to the cache directory use the URI as key in the AudioCacheMap.
-The file can be found in the active instance of AudioCacheMap using getFilePath(String key).
-Saved AudioCacheMaps are kept in AudioCacheService's static map with their file name as the key.
-If active, the cache can be immediately retrieved from memory using AudioCacheService.getCache(filename).
*/

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Extra listener that receives each item status change after the STATUS_CHANGE broadcast, when
     * it is non-null.
     */
    private CacheStatusListener statusListener;
    /**
     * Name under which the current map is saved and which is tagged onto every download it starts.
     * It stays empty until selectCache assigns it.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, or empty when none is running. Saver replies carrying any other
     * name are dropped.
     */
    private String saveFileName;
    /**
     * Name of the load in flight, or empty when none is running. Loader replies for a plain load
     * are handled only when they match it.
     */
    private String loadFileName;
    /**
     * A load that waits for the running save to end. Any saver outcome (saved, cancelled or error)
     * starts it and then clears it.
     */
    private String pendingLoadFileName = "";
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;


    private long lastSaveTime;
    /**
     * Time the running save was launched. It is copied into lastSaveTime only when that save is
     * confirmed.
     */
    private long saveStartTime;
    private long lastUpdateTime;
    /**
     * URLs whose downloads this service counts toward activeDownloads. The set is created on the
     * first add and set back to null once it is empty.
     */
    private Set<String> pendingUrls;

    /**
     * Number of started downloads that are not yet finished. The foreground notification is
     * removed when it falls to zero.
     */
    private int activeDownloads;

    /**
     * Process-wide registry of maps keyed by save-file name. It is static, so entries outlive a
     * single service instance, and it is created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Turns a map's delete result into either a DELETED broadcast or an ERROR broadcast that
     * carries a localized message naming the file.
     */
    private AudioCacheMap.DeleteCallback cacheListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String from, String filename, boolean success)
        {
            if(success)
            {
                broadcastDeleted(from, filename);
            }
            else
            {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };

    /**
     * Created at construction. onCreate replaces it when it is null or the shared EMPTY map, then
     * attaches cacheStatusListener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * Stamping lastUpdateTime here is what makes any item status change count as unsaved work for
     * hasChangedSinceSave. After that it broadcasts the change and forwards it.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String from, CacheItem.CacheState state) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatus(from, state);
            if(statusListener != null)
            {
                statusListener.onStatusChanged(from, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service, so clients call its public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the id
        // used in getNotificationBuilder, and low importance with secret lockscreen visibility
        // keeps the download notice silent and hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        // Without this listener, status changes would not move lastUpdateTime, and
        // saveCurrentIfChanged would never save them.
        currentCache.cacheStatusListener = cacheStatusListener;
        // initialize the file downloader receiver
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.laguminang.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvelin.laguminang.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvelin.laguminang.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanvelin.laguminang.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.laguminang.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // initialize the audio cache saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.laguminang.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvelin.laguminang.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.laguminang.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Clearing the marker means no save looks in flight, so the first startSaving call is
            // not filtered out.
            saveFileName = "";
        }
        // initialize the audio cache loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.laguminang.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvelin.laguminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanvelin.laguminang.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.laguminang.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Same as for saves: an empty marker means no load is running, so the first
            // startLoading call goes through.
            loadFileName = "";
        }
        // initialize the audio cache updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvelin.laguminang.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanvelin.laguminang.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanvelin.laguminang.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.lanvelin.laguminang.AudioCache.action.START")) {

        } else if (action.equals("com.lanvelin.laguminang.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current map's name. If both are empty,
            // startSaving ignores the request.
            if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when something changed since the last
            // confirmed save. Without it, the save always runs.
            if(!intent.getBooleanExtra("com.lanvelin.laguminang.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
            {
                saveFile(fileName);
            }
        } else if (action.equals("com.lanvelin.laguminang.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && (currentFileName != null && currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals("com.lanvelin.laguminang.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lanvelin.laguminang.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when absent, and the autoplay PendingIntent
            // may be null.
            download(intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI"), intent.getBooleanExtra("com.lanvelin.laguminang.extra.OVERWRITE", false), intent.getBooleanExtra("com.lanvelin.laguminang.extra.AUTOPLAY", false), intent.getParcelableExtra("com.lanvelin.laguminang.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.lanvelin.laguminang.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Called once per queued download. Each call raises the counter and re-posts the same
     * notification id, so only one notification is shown however many downloads run.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void onDownloadFinished()
    {
        --activeDownloads;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if(currentCache != null)
        {
            // The map may still sit in the static registry after the service is destroyed.
            // Clearing its listeners stops it from calling back into this instance.
            currentCache.cacheStatusListener = null;
            currentCache.cacheListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    private boolean hasChangedSinceSave()
    {
        // Changes are tracked by time, not by content. lastUpdateTime moves on every status
        // change, load or merge, and lastSaveTime moves only when the saver confirms, to the time
        // that save started, so a change made while it was in flight still counts. Two events
        // in the same millisecond count as unchanged.
        return lastUpdateTime > lastSaveTime;
    }

    private void saveCurrentIfChanged()
    {
        if(hasChangedSinceSave())
        {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Saves the current map under the given name whether or not it has changed.
     */
    final void saveFile(String filename)
    {
        startSaving(filename, currentCache);
    }

    @Override
    public void setItemProgress(String from, int progress)
    {
        if(currentCache != null) currentCache.setItemProgress(from, progress);
    }

    @Override
    public void setItemProgress(String from, int progress, CacheItem.CacheState state)
    {
        if(currentCache != null) currentCache.setItemProgress(from, progress, state);
    }

    @Override
    public void setItemState(String from, CacheItem.CacheState state)
    {
        if(currentCache != null) currentCache.setItemState(from, state);
    }

    @Override
    public void setItemFlag(String from, boolean flag)
    {
        // The boolean flag is stored as the item's file-exists state.
        if(currentCache != null) currentCache.setFileExists(from, flag);
    }

    /**
     * Download-related broadcasts carry the source URI in FROM_URI and the local path in TO_PATH.
     */
    private void broadcastAlreadyInCache(String from, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FROM_URI", from);
        intent.putExtra("com.lanvelin.laguminang.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FROM_URI", from);
        intent.putExtra("com.lanvelin.laguminang.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String from, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FROM_URI", from);
        intent.putExtra("com.lanvelin.laguminang.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FROM_URI", from);
        intent.putExtra("com.lanvelin.laguminang.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other item broadcasts, this one puts the URI in FILE and the state as its enum
     * name string in STATUS.
     */
    void broadcastStatus(String from, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.STATUS", status.name());
        intent.putExtra("com.lanvelin.laguminang.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSave(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * All three ERROR broadcasts use the same action and differ only in extras. This one sends an
     * empty FILE and no message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR broadcast that carries a readable message in ERROR_MESSAGE and the item URI in FILE.
     */
    void broadcastErrorMessage(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.lanvelin.laguminang.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load makes a map current, and after a merge load folds a file into the
     * current map.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.lanvelin.laguminang.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanvelin.laguminang.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's three outcomes, but only for the save named in saveFileName. Each
     * outcome clears that marker and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvelin.laguminang.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                // Drops replies from an older save that a newer save to a different name replaced.
                // Also drops replies with no name.
                if(filename == null || !filename.equals(saveFileName)) return;
                // Recording the start time instead of now keeps changes made during the save
                // counted as unsaved. For example, a save starts at 1000, an item changes at 1005
                // and SAVED arrives at 1010: lastSaveTime becomes 1000, which is less than 1005,
                // so the map still counts as changed.
                lastSaveTime = saveStartTime;
                broadcastSave(filename);
                saveFileName = "";
                if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                {
                    startLoading(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                if(filename == null || !filename.equals(saveFileName)) return;
                // A cancelled save leaves lastSaveTime as it was, so the map still counts as
                // changed.
                broadcastCancelled(filename);
                saveFileName = "";
                if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                {
                    startLoading(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                if(filename == null || !filename.equals(saveFileName)) return;
                // Reports a generic error with an empty FILE and no message.
                broadcastError();
                saveFileName = "";
                if(pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                {
                    startLoading(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Routes downloader events by the AUDIO_CACHE_FILENAME tag that download attached. An event
     * tagged for the current map is applied. An event tagged for another map is applied only when
     * the current map also holds that URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (filename != null && filename.equals(currentFileName));
            if ("com.lanvelin.laguminang.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI");
                // Adding the URL here lets a download that another path started be counted as
                // tracked when it ends. The set ignores the URL if download already added it.
                if(from != null && from.length() > 0 && (isCurrent || currentCache.containsItem(from)))
                {
                    final String toPath = intent.getStringExtra("com.lanvelin.laguminang.extra.TO_PATH");
                    currentCache.setItemState(from, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(from);
                    broadcastDownloading(from, toPath);
                }
            }
            if ("com.lanvelin.laguminang.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI");
                if(from != null && from.length() > 0)
                {
                    if(isCurrent || currentCache.containsItem(from)) {
                        final String toPath = intent.getStringExtra("com.lanvelin.laguminang.extra.TO_PATH");
                        // Marks the file as present before setting DOWNLOADED, then fires the
                        // autoplay PendingIntent if one was requested. A cancelled PendingIntent
                        // is ignored.
                        currentCache.setFileExists(from, true);
                        currentCache.setItemState(from, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.lanvelin.laguminang.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.laguminang.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // tracked must be read before removePendingUrl, because removal makes
                        // isPending false.
                        final boolean tracked = isCurrent || isPending(from);
                        removePendingUrl(from);
                        broadcastDownloaded(from, toPath);
                        // Only tracked downloads lower activeDownloads, so untracked completions
                        // do not end the foreground state early.
                        if(tracked) {
                            onDownloadFinished();
                        }
                    }
                    // When the tag names a different map, or is missing, AudioCacheUpdater records
                    // the file in that map using all of the downloader's extras. startUpdater
                    // ignores a null or empty tag. A non-current download whose URI the current
                    // map also holds is updated in both places.
                    if(!isCurrent)
                    {
                        final String toPath = intent.getStringExtra("com.lanvelin.laguminang.extra.TO_PATH");
                        startUpdater(filename, from, toPath, intent);
                    }
                }
                return;
            }
            if ("com.lanvelin.laguminang.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI");
                if(from != null && from.length() > 0 && (isCurrent || currentCache.containsItem(from)))
                {
                    // Missing byte counts default to 0. For example, progress 512000 of total
                    // 1024000 shows a half-filled bar after the casts to int.
                    final long progress = intent.getLongExtra("com.lanvelin.laguminang.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.lanvelin.laguminang.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.lanvelin.laguminang.extra.TO_PATH");
                    String contentText = "";
                    if(toPath != null)
                    {
                        // Shows only the last path segment, so "/x/audio/a.mp3" is displayed as
                        // "a.mp3".
                        contentText = baseName(toPath);
                    }

                    Notification notification = getNotificationBuilder()
                                                    .setContentText(contentText)
                                                    .setProgress((int)total, (int)progress, false)
                                                    .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.lanvelin.laguminang.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI");
                if(from != null && from.length() > 0 && (isCurrent || currentCache.containsItem(from)))
                {
                    // Marks the item CANCELLED, and releases tracking and the foreground count
                    // only if the download was tracked.
                    currentCache.setItemState(from, CacheItem.CacheState.CANCELLED);
                    if(isCurrent || isPending(from)) {
                        removePendingUrl(from);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.lanvelin.laguminang.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.lanvelin.laguminang.extra.FROM_URI");
                if(from != null && from.length() > 0 && (isCurrent || currentCache.containsItem(from)))
                {
                    currentCache.setItemState(from, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("com.lanvelin.laguminang.extra.ERROR_MESSAGE");
                    if(message != null && message.length() > 0)
                    {
                        // Forwards the downloader's message when it is non-empty, and otherwise
                        // sends a generic error.
                        broadcastErrorMessage(from, message);
                    }
                    else
                    {
                        broadcastError();
                    }
                    if(isCurrent || isPending(from)) {
                        removePendingUrl(from);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A MERGE_AND_DELETE load is independent of loadFileName. A plain load
     * is acted on only when it matches loadFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvelin.laguminang.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.lanvelin.laguminang.extra.MERGE_AND_DELETE", false)) {

                        // A merge succeeds only for a registered map that is not the current one.
                        // Only then is the result stamped as unsaved and LOADED broadcast.
                        if(mergeCache(filename)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else
                    if(filename.equals(loadFileName)) {

                        // selectCache looks the name up in the registry and merges the old current
                        // map into it. If nothing is registered, it creates an empty map instead,
                        // and its startLoading call does nothing, because loadFileName still
                        // equals filename at this point.
                        selectCache(filename, true);
                        if(filename.equals(pendingLoadFileName))
                        {
                            pendingLoadFileName = "";
                        }
                        // Marks the newly current map as unsaved, so the next save-if-changed
                        // writes it.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so the selectCache call above cannot start a second load
                        // of the same file.
                        loadFileName = "";
                    }
                }
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                if(filename == null || !filename.equals(loadFileName)) return;
                broadcastCancelled(filename);
                loadFileName = "";
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                if (intent.getBooleanExtra("com.lanvelin.laguminang.extra.MERGE_AND_DELETE", false)) {
                    // For a merge, a missing file is recorded in preferences rather than reported
                    // as an error.
                    markNotFound(AudioCacheService.this, filename);
                } else
                if(filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.lanvelin.laguminang.extra.FILENAME");
                // Errors from merge loads are not reported. Only an error for the current plain
                // load is broadcast, and it clears the marker.
                if (!intent.getBooleanExtra("com.lanvelin.laguminang.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadFileName)) {
                    broadcastError();
                    loadFileName = "";
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater after it records a download in a non-current map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lanvelin.laguminang.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.lanvelin.laguminang.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    final String path = intent.getStringExtra("com.lanvelin.laguminang.extra.PATH");
                    // Fires autoplay and broadcasts DOWNLOADED whether or not the URL was tracked.
                    // Only a tracked URL releases a slot in activeDownloads.
                    if (intent.getBooleanExtra("com.lanvelin.laguminang.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lanvelin.laguminang.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // If the current map also held this URI, the downloader receiver has already
                    // removed it from pendingUrls, so it is not counted down a second time here.
                    final boolean tracked = isPending(key);
                    if(tracked) {
                        removePendingUrl(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.lanvelin.laguminang.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    // A cancelled or failed update only releases tracking, and sends no broadcast.
                    if(isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.lanvelin.laguminang.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.lanvelin.laguminang.extra.KEY");
                if(key != null && key.length() > 0)
                {
                    if(isPending(key)) {
                        removePendingUrl(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Built once and reused for both the foreground start and progress updates. Because the
     * builder is shared, each setContentText call changes the text for every later build until it
     * is set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                                .setContentTitle(getString(R.string.status_downloading))
                                .setCategory(Notification.CATEGORY_SERVICE)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setTicker("")
                                .setOnlyAlertOnce(true)
                                .setOngoing(true)
                                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Stores a "notfound_"-prefixed flag for the file in the private "AudioCacheService"
     * preferences. apply() writes in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' if there is no '/'. Null gives
     * "" and text with no separator is returned unchanged. For example, "a\\b/c.mp3" gives "c.mp3"
     * because '/' is checked first.
     */
    static String baseName(String from)
    {
        if(from == null) return "";

        int index = from.lastIndexOf('/');
        if(index < 0) index = from.lastIndexOf('\\');

        return (index >= 0) ? from.substring(index + 1) : from;
    }

    /**
     * The saver intent carries only the filename. The map itself is published in the static
     * registry under that name just before the saver starts.
     */
    private void startSaving(String filename, AudioCacheMap audioCache)
    {
        // A second save to the same name while one is in flight is dropped. A save to a different
        // name replaces saveFileName, so replies for the earlier save are then ignored.
        if(filename != null && filename.length() > 0 && audioCache != null && !filename.equals(saveFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, audioCache);
            intent.putExtra("com.lanvelin.laguminang.extra.FILENAME", filename);

            saveFileName = filename;
            // Stamped before the service starts, so any change stamped after this moment still
            // counts as unsaved once this save is confirmed.
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    private void startUpdater(String filename, String key, String path, Intent intent)
    {
        // All three values must be non-empty, or no update is started.
        if (filename != null && !filename.isEmpty()
        && key != null && !key.isEmpty()
        && path != null && !path.isEmpty())
        {
            Intent updaterIntent = new Intent("com.lanvelin.laguminang.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if(intent != null)
            {
                // Copies every downloader extra, such as AUTOPLAY and the autoplay intent, and
                // then overwrites the tag, KEY and PATH with the given values.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.lanvelin.laguminang.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.lanvelin.laguminang.extra.KEY", key);
            updaterIntent.putExtra("com.lanvelin.laguminang.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    void startLoading(String filename)
    {
        // Asking again for the file already being loaded does nothing. loadFileName is cleared on
        // cancel, on error, or on LOADED, which makes the loaded map current.
        if (filename != null && filename.length() > 0 && !filename.equals(loadFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanvelin.laguminang.extra.FILENAME", filename);
            loadFileName = filename;
            // Plain startService, unlike the saver and updater, which are started as foreground
            // services.
            startService(intent);
            // A direct load of the deferred file counts as that deferred load, so it will not run
            // again after the save.
            if(filename.equals(pendingLoadFileName))
            {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * A null map removes the name's entry. A null or empty name does nothing. The registry is
     * created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache)
    {
        if(filename != null && filename.length() > 0)
        {
            if(cacheMap == null)
            {
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCache != null) {
                cacheMap.put(filename, audioCache);
            } else {
                cacheMap.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, an unknown name, or a registry that was never
     * created.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return (filename != null && filename.length() > 0 && cacheMap != null) ? cacheMap.get(filename) : null;
    }

    /**
     * Makes the named map current and sets currentFileName in every case.
     */
    void selectCache(String filename, boolean merge)
    {
        AudioCacheMap audioCache = getCache(filename);
        if(audioCache == null)
        {
            // With nothing registered, a fresh empty map becomes current and is registered under
            // the name, and a load of that file is requested. The previous current map is replaced
            // without merging.
            currentCache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            currentCache.cacheStatusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            startLoading(filename);
        }
        else
        {
            // Takes over the map's callbacks so its changes reach this service.
            audioCache.cacheListener = cacheListener;
            audioCache.cacheStatusListener = cacheStatusListener;
            // When merge is true, the previous current map is passed to the selected map's merge
            // before the switch.
            if(merge && currentCache != null && audioCache != currentCache)
            {
                audioCache.merge(currentCache);
            }
            currentCache = audioCache;
        }
        currentFileName = filename;
    }

    /**
     * Folds a saved map into the current one. The current map is passed to the loaded map's merge,
     * the loaded map becomes current under the existing currentFileName, and then the loaded file,
     * its not-found flag and its registry entry are handled. Returns false when the name is empty,
     * is the current name, or is not registered.
     */
    private boolean mergeCache(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(currentFileName))
        {
            AudioCacheMap audioCache = getCache(filename);
            if(audioCache != null)
            {
                audioCache.cacheListener = cacheListener;
                audioCache.cacheStatusListener = cacheStatusListener;
                if (audioCache != currentCache && currentCache != null) {
                    audioCache.merge(currentCache);
                }
                currentCache = audioCache;
                // For example, with current "a" and merge file "b": b's map becomes current and is
                // registered under "a", so the next save writes the combined contents to "a".
                registerCache(currentFileName, currentCache);

                File data = getFileStreamPath(filename);
                String path = data.getAbsolutePath();
                if(data.exists())
                {
                    // The delete runs in the background, and its result is not used.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onResult(boolean success) {

                        }
                    });
                    task.execute(path);
                }
                // Flags the merged file as not found now that its data lives in the current map.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheMap != null) {
                    // Drops the merged file's own registry entry, so getCache for that name
                    // returns null from now on.
                    cacheMap.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an empty string when there is no current map, for example after onDestroy.
     */
    public String getCacheDirectory()
    {
        if(currentCache != null)
        {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * Returns true when the URL is already pending or when the file is already cached and present.
     * Returns false with no map, an empty URL or no network. Otherwise it queues the download and
     * returns true.
     */
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayintent)
    {
        // Checked before the null checks, so a repeated request for a running download returns
        // true without sending a second one.
        if(isPending(from)) return true;

        if(currentCache == null || from == null || from.length() == 0) return false;
        // The map's exists flag alone is not enough. If the file is missing on disk, the code
        // falls through and downloads it again.
        if(!overwrite && currentCache.fileExists(from))
        {
            String filename = currentCache.getFilePath(from);
            File file = new File(filename);
            if(file.exists())
            {
                currentCache.setItemState(from, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(from, filename);
                return true;
            }
        }

        // Checked before QUEUED is set, so an offline request leaves the item's state unchanged.
        if(!NetworkChecker.isAvailable()) return false;
        currentCache.setItemState(from, CacheItem.CacheState.QUEUED);

        String cacheDirectory = currentCache.getCacheDirectory();
        File cacheDirectoryFile = new File(cacheDirectory);
        // The result of mkdirs is not checked, and it returns false when the directory already
        // exists.
        cacheDirectoryFile.mkdirs();
        // The unique name must be stored before getFilePath is called, because TO_PATH is built
        // from it.
        String filename = currentCache.getUniqueName(from);
        currentCache.setItemFilename(from, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lanvelin.laguminang.extra.FROM_URI", from);
        intent.putExtra("com.lanvelin.laguminang.extra.TO_PATH", currentCache.getFilePath(from));
        intent.putExtra("com.lanvelin.laguminang.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lanvelin.laguminang.extra.AUTOPLAY", autoplay);
        // This tag is how FileDownloaderReceiver later decides which map the result belongs to.
        intent.putExtra("com.lanvelin.laguminang.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.lanvelin.laguminang.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayintent != null)
        {
            intent.putExtra("com.lanvelin.laguminang.extra.AUTOPLAY_INTENT", autoplayintent);
        }

        // The overwrite argument only decides whether the cached-file shortcut above is skipped.
        // The downloader always receives false here.
        intent.putExtra("com.lanvelin.laguminang.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        // Responses typed as text/html are listed as unacceptable, so the downloader is told not
        // to accept them as audio.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lanvelin.laguminang.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Raises the foreground count and resets the shared builder's text before the downloader
        // starts, so its first events find the service already in the foreground.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);

        // Tracking the URL makes its completion lower activeDownloads and makes repeat requests
        // return early.
        addPendingUrl(from);
        return true;
    }

    /**
     * Downloads without overwriting or autoplay.
     */
    public boolean downloadDefault(String url)
    {
        return download(url, false, false, null);
    }

    /**
     * Without a current map, these lookups return false, "" or CacheItem.empty() instead of
     * throwing.
     */
    public boolean containsItem(String key)
    {
        if(currentCache != null)
        {
            return currentCache.containsItem(key);
        }
        return false;
    }

    public boolean hasFile(String key)
    {
        if(currentCache != null)
        {
            return currentCache.fileExists(key);
        }
        return false;
    }

    public String getFilePath(String key)
    {
        if(currentCache != null)
        {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public String getFileName(String key)
    {
        if(currentCache != null)
        {
            return currentCache.getFileName(key);
        }
        return "";
    }

    public CacheItem getItem(String key)
    {
        if(currentCache != null)
        {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * The set holds each URL once, so adding a URL here and again on DOWNLOADING keeps a single
     * entry.
     */
    private void addPendingUrl(String url)
    {
        if(pendingUrls == null)
        {
            pendingUrls = new android.support.v4.util.ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    private void removePendingUrl(String url)
    {
        if(pendingUrls != null)
        {
            pendingUrls.remove(url);
            // Going back to null when empty means isPending is false without a lookup.
            if(pendingUrls.isEmpty())
            {
                pendingUrls = null;
            }
        }
    }

    boolean isPending(String uri)
    {
        return (pendingUrls != null && uri != null && pendingUrls.contains(uri));
    }

    /**
     * Returns false when there is no map, the key is empty, the network check fails, or the map
     * does not record the file. If the recorded path points to a missing file, it only clears the
     * flag and returns true. A non-empty existing path is deleted in the background.
     */
    public boolean deleteCachedFile(String from)
    {
        if (currentCache == null || from == null || from.length() <= 0 || !NetworkChecker.isAvailable())
            return false;
        if (!currentCache.fileExists(from)) return false;

        final String path = currentCache.getFilePath(from);

        // An empty path skips both branches and still returns true, with no change made.
        if (path != null && path.length() > 0) {
            if (!new File(path).exists()) {
                currentCache.setFileExists(from, false);
                currentCache.setItemState(from, CacheItem.CacheState.READY);
                return true;
            }
            // Captured so the callback updates the map that held the file, not whatever map is
            // current later.
            final AudioCacheMap audioCache = currentCache;
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onResult(boolean success) {
                    // Runs after the delete finishes and updates the map that held the file, even
                    // if another map is current by then or the service is gone.
                    if (success) {
                        audioCache.setFileExists(from, false);
                        audioCache.setItemState(from, CacheItem.CacheState.READY);
                        broadcastDeleted(from, path);
                    } else {
                        broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            task.execute(path);
        }
        return true;
    }
}
