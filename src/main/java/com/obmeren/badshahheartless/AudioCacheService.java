/*
 * Tracks download state for audio items in a per-file AudioCacheMap and coordinates four helper
 * services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write a
 * cache file, and AudioCacheUpdater records a finished download against a cache file other than
 * the active one. Requests arrive as onStartCommand actions or as direct calls through the
 * ServiceBinder returned by onBind. Helpers reply with local broadcasts. Four inner receivers,
 * registered in onCreate, turn those replies into map updates and AudioCache broadcasts. Maps live
 * in a static registry keyed by cache file name, and the saver intent carries only that name.
 * Foreground status lasts while activeDownloads is above zero.
 */
package com.obmeren.badshahheartless;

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
import android.support.v4.content.LocalBroadcastManager;

import com.obmeren.badshahheartless.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the AudioCacheController methods in two ways: in-process through ServiceBinder, or
 * through the START, SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE actions. Both paths act on the
 * same cacheMap field.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Shared by every instance of the service and by static callers. putCacheMap creates it lazily
     * as a ConcurrentHashMap, so it stays null until the first registration, and until then
     * getCacheMap returns null for any name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private AudioCacheController.StatusListener listener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight that this service still has to account for in
     * activeDownloads. The set is created on the first add and set back to null whenever a
     * receiver empties it, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Millisecond wall-clock times. saveStartTime is taken when a save starts and is copied into
     * lastSaveTime only on the saver's SAVED reply, so a change stamped while the save was running
     * still counts. For example, a save starting at 500, a change at 600 and SAVED at 700 give
     * lastSaveTime 500, and hasChanged stays true.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * currentFile names the active cache file. loadingFile and savingFile hold the file the loader
     * or saver was last started for; startLoader and startSaver refuse to start the same name
     * twice, and replies are matched against them. pendingFile names a load that the saver
     * receiver starts once a save ends.
     */
    private String currentFile = "", loadingFile, pendingFile = "", savingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of counted foreground downloads; releaseDownload keeps it at zero or above.
     */
    private int activeDownloads;
    /**
     * Receives the result of a file deletion started by the map itself. It reports success as a
     * DELETED broadcast and failure as an ERROR broadcast carrying a readable message.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(filename, path);
            } else {
                AudioCacheService.this.broadcastFailed(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initialised after mapListener because Java runs field initialisers in textual order; if this
     * line moved above it, the map would receive a null listener. onCreate keeps this map unless
     * it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Attached to whichever map is active. Each call marks the cache dirty, announces the change
     * to local broadcast listeners and then forwards it to the optional in-process listener.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheState status) {
            // A lastChangeTime newer than lastSaveTime is what makes hasChanged true, so
            // persistCache and ONLY_IF_CHANGED saves depend on this stamp.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            LocalBroadcastManager broadcastManager = AudioCacheService.this.broadcastManager;
            Intent broadcast = new Intent();
            broadcast.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum constant name, which CacheState.valueOf turns back
            // into the value.
            broadcast.putExtra("com.obmeren.badshahheartless.extra.STATUS", status.name());
            broadcast.putExtra("com.obmeren.badshahheartless.extra.FILE", filename);
            broadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Built once and reused, so the download start and each PROGRESS update edit the same builder.
     * The channel id must match the channel created in onCreate for Android 8.0 and later.
     * setOnlyAlertOnce keeps frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }
    /**
     * Set semantics make a repeated add for the same URI a no-op, so a key counted once stays a
     * single entry.
     */
    private void addPending(String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        this.pendingDownloads.add(filename);
    }
    /**
     * Null-safe on both the set and the name, so callers need no checks of their own.
     */
    final boolean isPending(String filename) {
        return this.pendingDownloads != null && filename != null && this.pendingDownloads.contains(filename);
    }
    /**
     * True when a status change, load or merge happened after the last confirmed save. For
     * example, a change at t=1000 after a save at t=900 gives true, and a save started at
     * t=1100 and confirmed by SAVED makes it false. lastSaveTime moves only on SAVED, so a
     * cancelled or failed save leaves it true.
     */
    private boolean hasChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }
    /** Ends one active download; after the last, persists the cache and drops the notification. */
    private void releaseDownload() {
        this.activeDownloads--;
        // The clamp keeps a surplus release from driving the count negative. At 1, a release gives
        // 0, persists the cache and leaves the foreground; a stray release at 0 gives -1, which is
        // reset to 0 and repeats both steps. stopForeground(true) also removes the notification.
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            persistCache();
            stopForeground(true);
        }
    }
    /**
     * Makes filename the active cache file; the name must be non-null. An empty name, or the
     * current name, does nothing. With no current file yet, the in-memory map is carried over by
     * merging. Otherwise the outgoing map is registered and saved under its old name, and the
     * switch runs without a merge. With no map at all, saving is skipped.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile == null || this.currentFile.length() <= 0) {
                    // Example: items queued before any file was chosen sit in the current map, and
                    // setCurrentFile("a") keeps them by adopting that map for "a" or merging it
                    // into the map already registered for "a".
                    switchCache(filename, true);
                    return;
                }
                // Registering first lets a later switch back to this name find the same map in the
                // registry without reloading it.
                putCacheMap(this.currentFile, this.cacheMap);
                saveCache(this.currentFile);
            }
            switchCache(filename, false);
        }
    }
    /**
     * Makes the map registered for filename active, or starts loading the file when no map is
     * registered. With merge set, the active map's entries are merged into the registered map
     * rather than dropped.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // No map is registered under this name yet, so the map in use (when merging) or a
            // fresh one is registered and used while AudioCacheLoader reads the file. When LOADED
            // arrives, AudioCacheLoaderReceiver calls switchCache again with merge enabled.
            if (!merge || this.cacheMap == null) {
                // A fresh map is made unless a merge is requested and a map exists, so a
                // non-merging switch never carries the old file's entries over.
                this.cacheMap = new AudioCacheMap(this.mapListener);
            }
            this.cacheMap.statusListener = this.statusListener;
            putCacheMap(filename, this.cacheMap);
            startLoader(filename);
        } else {
            // A registered map may carry no listeners, because onDestroy detaches them, so both
            // listeners are reattached before the map goes live.
            newCache.mapListener = this.mapListener;
            newCache.statusListener = this.statusListener;
            // Merging a map into itself is skipped, and a null active map leaves nothing to merge.
            if (merge && this.cacheMap != null && newCache != this.cacheMap) {
                newCache.merge(this.cacheMap);
            }
            this.cacheMap = newCache;
        }
        // Set on both branches, even while the load is still running, so LOADED replies for this
        // name are recognised as current.
        this.currentFile = filename;
    }
    /**
     * Saves the active map under the given name; setCurrentFile uses this to save the map under
     * the name it is leaving.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.cacheMap);
    }
    /**
     * Registers the map under filename and starts AudioCacheSaver with only the name, so the
     * registry entry must exist first. A null or empty name, a null map, or a name whose save is
     * already running is ignored. The saver receiver clears savingFile on a SAVED, CANCELLED or
     * ERROR reply for that name.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && cache != null && filename.length() > 0 && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            intent.putExtra("com.obmeren.badshahheartless.extra.FILENAME", filename);
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            // On Android 8.0 and later, ContextCompat starts this as a foreground service, which
            // must then post its own notification promptly; earlier versions use a plain start.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Starts AudioCacheLoader for filename unless the name is empty or a load for it is already
     * running. A queued pendingFile load for the same name is cancelled, since this start covers
     * it.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.obmeren.badshahheartless.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(intent);
            if (filename.equals(this.pendingFile)) {
                this.pendingFile = "";
            }
        }
    }
    /**
     * The item accessors below delegate to the active map. After onDestroy clears the map, they
     * return CacheItem.empty(), false or an empty path, and the setters do nothing.
     */
    public final CacheItem getItem(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }
    public final boolean containsItem(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(filename);
        }
        return false;
    }
    public final boolean isCached(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.isDownloaded(filename);
        }
        return false;
    }
    public final String getItemPath(String filename) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(filename);
        }
        return "";
    }
    public final void setItemFlag(String filename, boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(filename, flag);
        }
    }
    public final void setItemProgress(String filename, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(filename, progress);
        }
    }
    public final void setItemStatus(String filename, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(filename, status);
        }
    }
    /**
     * Loads another cache file so its entries are merged into the active map and the file is then
     * deleted; the name must be non-null. Nothing happens for an empty or current name, or for a
     * name that markNotFound has recorded under the notfound_ key. The loader is started directly,
     * so loadingFile is neither checked nor set, and repeated calls start repeated loads.
     * MERGE_AND_DELETE routes the reply to the merge branch of AudioCacheLoaderReceiver. Example:
     * once notfound_old is stored, loadIfNotFound("old") returns without starting anything.
     */
    public final void loadIfNotFound(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.obmeren.badshahheartless.extra.FILENAME", filename);
                intent.putExtra("com.obmeren.badshahheartless.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    /**
     * Starts a download with no overwrite, no autoplay and no autoplay intent, and returns
     * whatever download returns.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no map, the URI is null or empty, or
     * the cache is unavailable. The pending check comes before the counter increase, so a repeated
     * request for the same URI neither raises activeDownloads nor starts a second download.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // The notification starts with empty text; PROGRESS updates later fill in the file name
        // and the bar.
        Notification notification = createNotificationBuilder().setContentText("").build();
        // activeDownloads counts foreground downloads. It is decremented by the returns below that
        // start no download, by the downloader's DOWNLOADED, CANCELLED and ERROR results and by the
        // updater's SAVED, CANCELLED and ERROR results, those only while the key is still pending.
        // When it reaches zero the cache is persisted and the foreground notification is removed.
        this.activeDownloads++;
        // Because the service enters the foreground before the checks, each early return below
        // must call releaseDownload, which lowers the count and, at zero, removes the notification
        // again.
        startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            releaseDownload();
            return false;
        }
        // A cached entry is trusted only if its file still exists. If the file was deleted from
        // disk, execution falls through and downloads it again, as it does when overwrite is set.
        if (!overwrite && this.cacheMap.isDownloaded(fromUri)) {
            final String path = this.cacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                this.cacheMap.setStatus(fromUri, CacheState.READY);
                LocalBroadcastManager broadcastManager = this.broadcastManager;
                Intent broadcast = new Intent();
                broadcast.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast);
                releaseDownload();
                return true;
            }
        }
        if (!CacheSettings.isCacheAvailable()) {
            releaseDownload();
            return false;
        }
        // The entry is marked QUEUED and pointed at a temporary path before FileDownloader starts,
        // so TO_PATH is read back from the map and matches what the receivers later see.
        this.cacheMap.setStatus(fromUri, CacheState.QUEUED);
        // mkdirs creates the cache directory and any missing parents, and does nothing when the
        // directory already exists.
        new File(this.cacheMap.getDirectory()).mkdirs();
        String tempPath = this.cacheMap.getTempPath(fromUri);
        this.cacheMap.setPath(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
        intent.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", this.cacheMap.getPath(fromUri));
        intent.putExtra("com.obmeren.badshahheartless.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", autoplay);
        // Records which cache file was active at start. FileDownloaderReceiver compares it with
        // currentFile to decide whether the result belongs to the active map or must be handed to
        // AudioCacheUpdater.
        intent.putExtra("com.obmeren.badshahheartless.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.obmeren.badshahheartless.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // FileDownloader is told not to overwrite, whatever was passed in; the overwrite argument
        // only decides whether the already-cached check above runs.
        intent.putExtra("com.obmeren.badshahheartless.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.obmeren.badshahheartless.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // The URI stays in pendingDownloads until a DOWNLOADED, CANCELLED or ERROR result, or an
        // AudioCacheUpdater reply, removes it.
        addPending(fromUri);
        return true;
    }
    /**
     * Asks FileDownloader to cancel, but only while the entry is QUEUED or DOWNLOADING.
     * activeDownloads and pendingDownloads are left alone here; the downloader's CANCELLED
     * broadcast updates them.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheState status = this.cacheMap.getStatus(fromUri);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.obmeren.badshahheartless.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
                intent.putExtra("com.obmeren.badshahheartless.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obmeren.badshahheartless.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }
    /**
     * Returns false when there is no map, no key, no cache or no downloaded entry; otherwise it
     * returns true at once. An existing file is deleted on FileDeleteTask, and the entry is reset
     * with a DELETED or ERROR broadcast when the callback runs. A file already missing resets the
     * entry immediately, and an empty path changes nothing.
     */
    public final boolean deleteItem(final String filename) {
        if (this.cacheMap == null || filename == null || filename.length() <= 0 || !CacheSettings.isCacheAvailable() || !this.cacheMap.isDownloaded(filename)) {
            return false;
        }
        final String path = this.cacheMap.getPath(filename);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onResult(boolean success) {
                        // Success clears the downloaded flag and returns the entry to READY, so
                        // isCached becomes false while the entry itself stays in the map.
                        if (success) {
                            AudioCacheService.this.cacheMap.setFlag(filename, false);
                            AudioCacheService.this.cacheMap.setStatus(filename, CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(filename, path);
                            return;
                        }
                        AudioCacheService.this.broadcastFailed(filename, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(new String[]{path});
                return true;
            }
            // With no file on disk there is nothing to delete, so only the entry is reset and no
            // broadcast is sent.
            this.cacheMap.setFlag(filename, false);
            this.cacheMap.setStatus(filename, CacheState.READY);
        }
        return true;
    }
    /**
     * The broadcasts below carry the file name in FILENAME for loads and cancellations, or
     * FROM_URI and TO_PATH for downloads and deletions.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeren.badshahheartless.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reports a general failure with an empty FILE extra and no ERROR_MESSAGE; broadcastFailed
     * sends the same action with both filled in.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeren.badshahheartless.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastFailed(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.obmeren.badshahheartless.extra.FILE", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeren.badshahheartless.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
        intent.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
        intent.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }
    /**
     * Each call creates a new ServiceBinder wrapping this service, giving bound callers direct
     * access to the controller methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Prepares state once per service instance: the broadcast manager used by the receivers and
     * broadcasts, the application context CacheSettings reads, the notification channel, a usable
     * active map and the four helper receivers. Each receiver is registered only if not already
     * held. Registering the saver and loader receivers resets savingFile and loadingFile to empty,
     * so no stale name blocks the first save or load.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        CacheSettings.context = getApplicationContext();
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android 8.0 (API 26). This channel has the id the
        // builder uses, is low-importance, silent and badge-less, and is hidden on the lock
        // screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // A new map replaces a missing map or the shared EMPTY instance, so updates go to a map
        // owned by this service.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(this.mapListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obmeren.badshahheartless.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obmeren.badshahheartless.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obmeren.badshahheartless.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obmeren.badshahheartless.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obmeren.badshahheartless.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }
    /**
     * Unregisters the receivers, so replies arriving afterwards no longer reach the service.
     * persistCache must run before cacheMap is nulled because startSaver needs the map. The
     * listeners are then detached because the map may stay in the static registry and would
     * otherwise call into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        persistCache();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.mapListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }
    /**
     * Starts a save of the active map under currentFile, but only when something changed since the
     * last confirmed save. startSaver then drops the request if currentFile is empty or already
     * being saved.
     */
    private void persistCache() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(this.currentFile, this.cacheMap);
        }
    }
    /**
     * Returning true asks Android to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Return value 2 is Service.START_NOT_STICKY, so a killed service is not restarted for these
     * commands. The intent and its action are dereferenced directly, so each start must carry an
     * action. START only brings the service up, which runs onCreate on the first start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.obmeren.badshahheartless.AudioCache.action.START")) {
            return 2;
        }
        if (action.equals("com.obmeren.badshahheartless.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
            // An empty or missing FILENAME falls back to the active cache file. With
            // ONLY_IF_CHANGED set, an unchanged cache is not saved; for example, lastChangeTime
            // 900 with lastSaveTime 900 skips the save.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            if (!intent.getBooleanExtra("com.obmeren.badshahheartless.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
            return 2;
        } else if (action.equals("com.obmeren.badshahheartless.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
            // The same fallback to currentFile applies, and startLoader then ignores an empty name
            // or one already loading.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }
            startLoader(filename);
            return 2;
        } else if (!action.equals("com.obmeren.badshahheartless.AudioCache.action.SET_ITEM") && action.equals("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD")) {
            // Overwrite and autoplay default to false when the extras are absent.
            download(intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI"), intent.getBooleanExtra("com.obmeren.badshahheartless.extra.OVERWRITE", false), intent.getBooleanExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT"));
            return 2;
        } else if (!action.equals("com.obmeren.badshahheartless.AudioCache.action.DELETE")) {
            return 2;
        } else {
            // The URI to delete is passed in FROM_URI, and deleteItem rejects a null or empty
            // value.
            deleteItem(intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI"));
            return 2;
        }
    }
    /**
     * Registers map under filename, or removes the entry when map is null; a null or empty name is
     * ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    /** A helper service's reply: the given broadcast action, carrying the request's extras. */
    static void sendReply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all of the request's extras, so the reply carries the same FILENAME, KEY or other
        // values the receivers match on.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
    // Remembers a missing cache file so it is not loaded for merging again
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The notfound_ key format must match the one loadIfNotFound reads. apply()
                    // writes to disk asynchronously, but later reads through SharedPreferences see
                    // the value at once.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Applies FileDownloader results to the active map. A result is used when it was started under
     * the current cache file or when the active map already has its URI. Other results are ignored
     * here, except DOWNLOADED, which may still go to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.AUDIO_CACHE_FILENAME");
            // True only when the cache file recorded at download start is the active one; it
            // decides whether the result must be handed off.
            boolean currentFile = filename != null && filename.equals(AudioCacheService.this.currentFile);
            if ("com.obmeren.badshahheartless.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");
                // DOWNLOADING marks the entry and adds the URI to pendingDownloads, which is a
                // no-op when download already added it. It then re-broadcasts the event under the
                // AudioCache action.
                if (fromUri != null && fromUri.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.obmeren.badshahheartless.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);
                    AudioCacheService.this.addPending(fromUri);
                    LocalBroadcastManager broadcastManager = AudioCacheService.this.broadcastManager;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.obmeren.badshahheartless.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.obmeren.badshahheartless.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inPending = false;
                    if (currentFile || AudioCacheService.this.cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.obmeren.badshahheartless.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setFlag(fromUri, true);
                        AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);
                        // handOff is true when the download belongs to another named cache file
                        // and a path is known. In that case AudioCacheUpdater's reply, not this
                        // block, broadcasts DOWNLOADED.
                        boolean handOff = !currentFile && filename != null && !filename.isEmpty() && path != null && !path.isEmpty();
                        // The autoplay intent is sent only when AUTOPLAY was set and the result is
                        // not handed to AudioCacheUpdater, whose reply sends it. A cancelled
                        // PendingIntent is ignored.
                        if (!handOff && intent.getBooleanExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // The count is released only for downloads this service still counts:
                        // those started under the active file or still pending. Example: with
                        // current file "a" and a download started under "a", the flag and
                        // DOWNLOADED status are set, DOWNLOADED is broadcast and activeDownloads
                        // drops by one.
                        boolean shouldUpdateNotification = currentFile || AudioCacheService.this.isPending(fromUri);
                        if (shouldUpdateNotification) {
                            inPending = true;
                        }
                        // Removal happens even when inPending is false, so a key does not linger
                        // in the set after its file has arrived.
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        if (!handOff) {
                            AudioCacheService.this.broadcastDownloaded(fromUri, path);
                        }
                        if (inPending) {
                            AudioCacheService.this.releaseDownload();
                        }
                    }
                    // When the download was started under a different cache file name, the result
                    // is also sent to AudioCacheUpdater so that file's saved map records it. This
                    // can run even when the block above already updated the active map. In that
                    // case the key has already left pendingDownloads, so the updater's SAVED reply
                    // in AudioCacheUpdaterReceiver does not decrement activeDownloads a second time.
                    if (!currentFile) {
                        String path = intent.getStringExtra("com.obmeren.badshahheartless.extra.TO_PATH");
                        // All three values must be non-empty. The updater intent copies every
                        // extra of the downloader's broadcast, so AUTOPLAY and its PendingIntent
                        // travel with it when present; the cache file name, KEY and PATH are then
                        // set explicitly.
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.obmeren.badshahheartless.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.obmeren.badshahheartless.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.obmeren.badshahheartless.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.obmeren.badshahheartless.extra.PATH", path);
                            // Started as a foreground service through ContextCompat, in the same
                            // way as the saver.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.obmeren.badshahheartless.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.obmeren.badshahheartless.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.obmeren.badshahheartless.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.obmeren.badshahheartless.extra.TO_PATH");
                    // The notification text is the last path segment, split at '/' or, when there
                    // is none, at '\'. Example: TO_PATH /files/cache/song.tmp gives song.tmp; a
                    // path with neither separator is shown whole; a null path leaves the text
                    // empty.
                    String displayName = "";
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            displayName = path.substring(slash + 1);
                        } else {
                            displayName = path;
                        }
                    }
                    // The byte counts are passed to setProgress as int values. Reusing the builder
                    // and the startForeground id updates the existing foreground notification
                    // instead of posting a second one.
                    Notification notification = AudioCacheService.this.createNotificationBuilder().setContentText(displayName).setProgress((int) total, (int) progress, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.obmeren.badshahheartless.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    // CANCELLED marks the entry. For a counted download it also removes the URI
                    // from pendingDownloads and releases it; for an uncounted result only the
                    // status changes.
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if (currentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.releaseDownload();
                    }
                }
            } else if ("com.obmeren.badshahheartless.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.obmeren.badshahheartless.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentFile || AudioCacheService.this.cacheMap.contains(fromUri))) {
                    AudioCacheService.this.cacheMap.setStatus(fromUri, CacheState.ERROR);
                    // When the downloader's ERROR_MESSAGE is present, it is forwarded in the FILE
                    // extra of the AudioCache ERROR broadcast; when it is empty, broadcastError
                    // sends an empty FILE instead.
                    String path = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                    if (path == null || path.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        LocalBroadcastManager broadcastManager = AudioCacheService.this.broadcastManager;
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.obmeren.badshahheartless.extra.FILE", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // As with CANCELLED, the count is released only for a download started under
                    // the active file or still pending.
                    if (currentFile || AudioCacheService.this.isPending(fromUri)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.releaseDownload();
                    }
                }
            }
        }
    }
    /**
     * Applies AudioCacheLoader replies. A reply with MERGE_AND_DELETE comes from loadIfNotFound
     * and folds another cache file into the active one. Any other reply concerns the load of the
     * active file that startLoader began.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                boolean merge = false;
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.obmeren.badshahheartless.extra.MERGE_AND_DELETE", false)) {
                        // Example: with current file "main", loadIfNotFound("old") leads here. The
                        // registered map for "old" absorbs the active map, becomes the active map
                        // and is registered as "main". Its file is deleted, notfound_old is stored
                        // and the "old" entry leaves the registry. Nothing happens if "old" has no
                        // registered map.
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = AudioCacheService.this.mapListener;
                                    map.statusListener = AudioCacheService.this.statusListener;
                                    if (!(map == AudioCacheService.this.cacheMap || AudioCacheService.this.cacheMap == null)) {
                                        map.merge(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    // Registering under currentFile lets the next save of the
                                    // active file write the merged entries.
                                    AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. Deletion runs on FileDeleteTask, and nothing is
                                // done with its result.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Marking the file as not found stops loadIfNotFound from loading
                                // it again once its contents have been merged.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                merge = true;
                            }
                        }
                        if (merge) {
                            // Stamping a change makes hasChanged true, so the next persistCache or
                            // ONLY_IF_CHANGED save writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                            return;
                        }
                        return;
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFile)) {
                            AudioCacheService.this.pendingFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFile = "";
                        return;
                    } else {
                        return;
                    }
                }
                return;
            }
            String filename;
            // CANCELLED is reported only for the file this service is loading; for any other name
            // it has no effect.
            if ("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                // A missing file during a merge load is only remembered through markNotFound. A
                // missing active file is reported as a general error and frees loadingFile.
                if (intent.getBooleanExtra("com.obmeren.badshahheartless.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            } else if ("com.obmeren.badshahheartless.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                // Errors during merge loads are silent; an error for the active load is reported
                // and frees loadingFile.
                if (!intent.getBooleanExtra("com.obmeren.badshahheartless.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }
    /**
     * Applies AudioCacheSaver replies, accepting only the one for savingFile. Each of SAVED,
     * CANCELLED and ERROR frees savingFile and then starts any load queued in pendingFile. Only
     * SAVED moves lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    LocalBroadcastManager broadcastManager = AudioCacheService.this.broadcastManager;
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.obmeren.badshahheartless.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.obmeren.badshahheartless.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    AudioCacheService.this.savingFile = "";
                    // If the queued name is already loading, startLoader does nothing, and the
                    // explicit reset still drops the queued request.
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.obmeren.badshahheartless.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            } else if ("com.obmeren.badshahheartless.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.obmeren.badshahheartless.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.pendingFile != null && AudioCacheService.this.pendingFile.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }
    /**
     * Applies AudioCacheUpdater replies, matched by KEY, for downloads that FileDownloaderReceiver
     * handed off. SAVED sends the autoplay PendingIntent when AUTOPLAY is set and broadcasts
     * DOWNLOADED. CANCELLED and ERROR only settle the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obmeren.badshahheartless.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.obmeren.badshahheartless.extra.PATH");
                    if (intent.getBooleanExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key that is still pending is released here. A key the downloader receiver
                    // already removed is only announced, which keeps the count from dropping twice
                    // for one download.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.releaseDownload();
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
            } else if ("com.obmeren.badshahheartless.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obmeren.badshahheartless.extra.KEY");
                // CANCELLED and ERROR release the download only when its key is still pending;
                // otherwise they are ignored and no broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.releaseDownload();
                }
            } else if ("com.obmeren.badshahheartless.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obmeren.badshahheartless.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.releaseDownload();
                }
            }
        }
    }
}
