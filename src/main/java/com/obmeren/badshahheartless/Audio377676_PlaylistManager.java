package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. It reports progress through a status persisted in SharedPreferences and through
 * local broadcasts.
 */
public class Audio377676_PlaylistManager extends IntentService {

    /**
     * Static, so the playlist outlives each service instance. It is replaced only after a
     * successful load or expansion, and other classes reach it through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Any variable that has a volatile modifier is guaranteed to be written to
     * main memory upon any change and whenever a request is made for the current
     * value, it will be read from main memory. Consequently, declaring PlaylistManager's
     * references as volatile ensures that they always contain a non-stale value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read in onStartCommand and onDestroy, which run on the main
     * thread. This is why these fields are volatile.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelRequested;

    /**
     * @see LocalBroadcastManager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Actions this Service can handle
     */
    static final String ACTION_LOAD =
            getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getPrefix() + "action.CANCEL";

    /**
     * Broadcasts this Service sends.
     */
    static final String BROADCAST_PLAYLIST_LOADED  =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED  =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";

    /**
     * Names for extra data
     */
    static final String EXTRA_FILENAME =
            "com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.obmeren.badshahheartless.PlaylistManager.extra.STATUS";

    /**
     * Other constants
     */
    private static final String PLAYLIST_FILE_STATUS = "STATUS";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio377676_PlaylistManager() {
        super(Audio377676_PlaylistManager.class.getSimpleName());
    }

    /**
     * @return the unique prefix for this class's actions and broadcasts
     */
    public static String getPrefix() {
        // Actions and broadcasts use this prefix. Extras use a separate literal prefix, so a
        // receiver must match each one exactly as written.
        return "com.obmeren.badshahheartless.Audio377676.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio377676_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so any readable file is accepted.
     * Without this extra, onHandleIntent applies its own default limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio377676_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status that setStatus last committed, and lets other components poll it without
     * binding to the service. The preferences name must stay identical to the one in setStatus.
     * The stored text must be a PlaylistStatus constant name, or valueOf throws
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                context.getSharedPreferences(
                        "com.obmeren.badshahheartless.Audio377676.PlaylistManager",
                        Context.MODE_PRIVATE
                );
        if (sharedPreferences != null
                && sharedPreferences.contains(PLAYLIST_FILE_STATUS))
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_FILE_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    /**
     * @param maxAgeMillis maximum age of playlist file to be loaded; if 0, there is no
     *                     restriction
     * @return the loaded playlist object or null if the file was missing, too old
     *         or could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
            try {
                // The time is taken before the load, so the load's own duration is not counted in
                // the file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load skips this block and returns null. A failed load sets
                // ERROR_LOADING below; for a cancelled load the status stays as the caller left it.
                if (!playlistFile.isCancelled() &&  // not cancelled
                    !playlistFile.isFailed()) {  // didn't fail to load
                    long playlistAge = currentTime - playlistFile.timestamp;
                    // A timestamp in the future gives a negative age and counts as stale. With the
                    // 86,400,000 ms default, a file written 25 hours ago is 90,000,000 ms old and
                    // is rejected.
                    if (maxAgeMillis > 0L && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        // OK to use
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                }
                if (playlistFile.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;  // null
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;  // null
            }
        return playlist;
    }

    /**
     * A null or empty filename, or no playlist, sets ERROR_SAVING and broadcasts an error instead
     * of writing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null  &&  // there's a playlist to save
                filename != null  &&  // a filename has been provided
                !"".equals(filename))  // and that filename is non-empty
            setStatus(PlaylistStatus.SAVING);
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;  // no playlist and/or filename to save to
        }
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null)
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
    }

    /**
     * commit() writes synchronously, so readStatus in any component sees the new value once this
     * returns. The preferences name must match readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.obmeren.badshahheartless.Audio377676.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_FILE_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A file being saved is not marked cancelled. Only a parse or build that has started or is
     * running is stopped.
     */
    @Override
    public void onDestroy() {
        // If they aren't null, tell the Builder or the Parser not to run.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending()
                    || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending()
                    || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers queued intents here one at a time, so load, expand and save never
        // overlap within the service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /**
                 * LOAD PLAYLIST ACTION
                 */
                // Note that Service onCreate() and onStart() have already been run
                // due to this Service being started.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86,400,000 ms is 24 h (24 × 60 × 60 × 1000). It applies only when
                // the caller omits the extra; createLoadIntent always passes 0.
                final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after the load and takes priority, even if a playlist
                // was returned. Cancellation then yields CANCELLED_LOADING and an error broadcast,
                // not PLAYLIST_NOT_LOADED.
                Playlist playlist = loadPlaylist(filename, maxFileAge);
                // After loadPlaylist, the status is updated to a more
                //   specific response to the loading.
                if (cancelRequested ||
                    (playlistFile != null && playlistFile.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                    // a FileState flag has been set for canceling
                    ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // Broadcast PLAYLIST_NOT_LOADED
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                // Broadcast PLAYLIST_LOADED
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the loaded one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                /**
                 * EXPAND PLAYLIST ACTION
                 */
                // Note that Service onCreate() and onStart() have already been run
                // due to this Service being started.
                setStatus(PlaylistStatus.EXPANDING);
                // Though currentPlaylist is static, using a local
                // reference protects it from concurrent changes.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for error broadcasts that are sent after the builder runs.
                String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // A missing extra yields 0, which is not a resource ID. getStringArray then throws
                // Resources.NotFoundException, so callers must supply all four array IDs.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename disables saving regardless of the flag. A null filename still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpansion =
                        ("".equals(filename) ? false :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = playlist.description;
                            builder.author = playlist.author;
                            builder.category = playlist.category;
                            builder.imageUrl = playlist.imageUrl;
                            builder.storageKey = playlist.folder;
                            expandedPlaylist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A cancel that arrives while the builder runs is checked first, so a partial
                // result is neither published nor saved.
                if (expander != null &&
                        expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // but not saved
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        // Broadcast PLAYLIST_EXPANDED
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current before the broadcast, so receivers
                        // read it and not the unexpanded one.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpansion) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                /**
                 * SAVE PLAYLIST ACTION
                 */
                // Note that Service onCreate() and onStart() have already been run
                // due to this Service being started.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /**
                 * CANCEL CURRENT ACTION
                 * Note that onStartCommand() does the actual cancelling.
                 */
            }
        }
    }

    /**
     * The broadcast carries the current status, so setStatus must be called before this. Null
     * filename or id extras are omitted.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach a load or
     * expansion already running on the worker thread. The flags and stopSelf make onHandleIntent
     * give up at its next check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelRequested = true;
                // If they aren't null, tell the Builder or the Parser not to run.
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @return true if the cached status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the cached status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if the cached status is SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

}
