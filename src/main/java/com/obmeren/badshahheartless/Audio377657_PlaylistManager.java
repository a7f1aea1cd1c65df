/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * reporting each outcome as an in-process local broadcast and persisting a status value in private
 * SharedPreferences so other components can poll it through readStatus and its helpers. A load
 * reads a file, checks its age and stores the result in the static currentPlaylist. An expand
 * builds a new playlist from four resource string arrays, seeded with the current playlist's
 * metadata, and can then save it. Expand and save both read currentPlaylist and fail when it is
 * null, so a load must succeed first. Cancel intents are handled on the main thread in
 * onStartCommand and set volatile fields that the worker thread checks.
 */
package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377657_PlaylistManager extends IntentService {

    /**
     * Created in onCreate and used for every broadcast, so receivers must register with
     * LocalBroadcastManager, not with the Context.
     */
    private android.support.v4.content.LocalBroadcastManager bcastMgr;

    /**
     * Actions are built from these prefixes, so ACTION_LOAD becomes the prefix followed by
     * "action.LOAD" and BROADCAST_ERROR becomes the prefix followed by "broadcast.ERROR".
     */
    static final String ACTION_PREFIX = "com.obmeren.badshahheartless.Audio377657.PlaylistManager.";
    static final String ACTION_PREFIX_ACTION = ACTION_PREFIX + "action.";
    static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";

    static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + "CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX_ACTION + "LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + "EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX_ACTION + "SAVE";

    static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

    /**
     * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
     * must use these constants rather than build keys from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.obmeren.badshahheartless.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Name of the private preferences file; setStatus stores the status under STATUS_KEY as the
     * enum constant's name.
     */
    private static final String PREFS_ID = "com.obmeren.badshahheartless.Audio377657.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service
     * while the process lives; load and expand replace it, expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read or write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    // Package access:

    static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {

        // Falls back to UNKNOWN when the preferences or the key are absent; stored values come
        // only from setStatus, which writes name(), so valueOf can parse them.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the service; a status written before the process ended stays until the next
     * setStatus.
     */
    static boolean isExpanding(final ContextWrapper ctxWrapper) {

        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {

        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {

        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {

        Audio377657_PlaylistManager.currentPlaylist = playlist;
    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;
    }

    /**
     * Create an intent to load the playlist from the given file.
     *
     * @param ctx Context for the intent to exist in.
     * @param filename The name of the file to load the playlist from.
     * @return The intent.
     */

    static Intent createLoadIntent(final Context ctx, final String filename) {

        // A max age of 0 turns off the staleness check in loadPlaylist, so loads from this factory
        // accept a file of any age; an intent without this extra gets the 24-hour default instead.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio377657_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public Audio377657_PlaylistManager() {
        super(Audio377657_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {

        super.onCreate();

        bcastMgr = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset in this instance, so any load or expand that this instance handles later
            // also reports a cancelled status.
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;

            if (expander != null)
                expander.cancel();

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and later reaches the ACTION_CANCEL
        // branch of onHandleIntent, which does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // Cancel outstanding work, but leave a save that is in progress alone.

        if (status != PlaylistStatus.SAVING) {
            // savePlaylist reuses the loader field for writing, so cancelling it while SAVING
            // would target the save instead of a load.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename check, so pollers see the request start
            // even when it fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than 86,400,000 ms (24 hours) are treated as stale.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked before the result, so a cancel that arrives after
            // loadPlaylist has returned a playlist still reports CANCELLED_LOADING and leaves
            // currentPlaylist unchanged.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null) {
                // A null result without a cancel carries the status loadPlaylist set (STALE,
                // NOT_FOUND or ERROR_LOADING), so receivers can tell the cause from EXTRA_STATUS.
                final Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);

                bcastMgr.sendBroadcast(bcastIntent);
            }
            else {

                if (playlist != null) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Assigned before the broadcast, so a receiver that calls getCurrentPlaylist
                    // sees the new playlist.
                    currentPlaylist = playlist;

                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    bcastMgr.sendBroadcast(bcastIntent);
                }
            }

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // A missing extra leaves 0, which is never a valid resource id, so getStringArray
            // below would throw Resources.NotFoundException; all four extras are therefore
            // required.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, because only the empty string is excluded;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            final Playlist expandedPlaylist;

            // This checks only cancels that arrived before building starts; a cancel during the
            // build is caught through expander.isCancelled after addTracks returns.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            else {

                if (playlist != null) {
                    final Resources res = getResources();

                    if (res != null) {
                        // A new builder is made for each expand and kept in the field, so
                        // onStartCommand and onDestroy can cancel it while it runs.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descs = res.getStringArray(descsResId);
                            final String[] types = res.getStringArray(typesResId);

                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.imageUrl = playlist.imageUrl;
                            // The playlist's folder becomes the builder's storageKey, together
                            // with the other metadata copied from the current playlist.
                            expander.storageKey = playlist.folder;

                            expandedPlaylist = expander.addTracks(files, titles, descs, types).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                }
                else {
                    expandedPlaylist = null;
                }
            }

            // A cancelled builder's result is discarded even when build returned a playlist, and
            // currentPlaylist stays as it was.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the playlist from before expansion, while currentPlaylist
                // is replaced by expandedPlaylist just below.
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    bcastMgr.sendBroadcast(bcastIntent);
                }

                // The save runs at once on the same worker thread, so the status goes EXPANDED,
                // then SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }

            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // When no playlist is loaded, currentPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(playlist, filename);

            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    /**
     * Returns null on cancel, leaving status LOADING. It also returns null when the file is stale
     * (STALE), missing (NOT_FOUND) or unreadable or not a playlist (ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {

        Playlist playlist = null;
        // A new loader for each load keeps a cancel from onStartCommand aimed at the file now
        // being read.
        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                long modified;
                // The start time is taken before reading, so the time the read takes is not
                // counted in the file's age.
                long startMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed())
                    return playlist;

                // Age of the stored playlist; a max age of 0 disables the check
                modified = startMillisecs - loader.timestamp;

                // For example, a timestamp 90,000,000 ms before the start is older than the
                // 86,400,000 ms default and counts as STALE; a timestamp later than the start
                // gives a negative age and also counts as STALE.
                if (maxAgeMillisecs > 0L && (modified < 0L || modified > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                // FRESH is set and AudioService is told only after the playlist is built, and this
                // happens before onHandleIntent sends its broadcast.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean saved = false;

        // A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Writing goes through the same loader field that loads use; onDestroy spares it while
            // the status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    final Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);

                    bcastMgr.sendBroadcast(bcastIntent);
                }
                catch (IOException ioe) {
                    // An IOException leaves saved false, so the failure is reported by the shared
                    // error path below.
                    ioe.printStackTrace();
                }
            }
        }

        // All failure cases end here: a bad argument or a failed write gives ERROR_SAVING and an
        // error broadcast.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {

        // The field is set first because broadcastError and the not-loaded broadcast read it for
        // EXTRA_STATUS.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a readStatus call made just after this returns
                // sees the new value; this blocking write runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {

        final Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; filename and playlist id are added only when they are not
        // null, so receivers must allow for missing extras.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        bcastMgr.sendBroadcast(bcastIntent);
    }
}
