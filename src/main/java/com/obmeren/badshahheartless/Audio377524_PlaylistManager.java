/*
 * Runs playlist loading, expansion and saving on one background worker, handling one queued Intent
 * at a time, while cancel requests are caught on the main thread in onStartCommand before they are
 * queued. Each step records its progress as a PlaylistStatus, held in a field and also written to
 * private SharedPreferences, so other components can poll it through the static getStatus helpers.
 * Loading and expansion store their result in the static currentPlaylist, which later expand and
 * save requests read, so it must first be set by a load or by setCurrentPlaylist. Outcomes are
 * reported through local broadcasts that carry the filename, the playlist id, or on failure the
 * status name.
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

/**
 * An {@link IntentService} subclass for loading, saving, and expanding
 * playlists in a background thread.
 */
public class Audio377524_PlaylistManager extends IntentService {
    /**
     * Reader or writer for the current file operation. Each load and save replaces it, and
     * onStartCommand and onDestroy read it from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Builder for the current expansion; it is set on the worker thread and cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set on the main thread by a cancel request, and checked by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. Broadcasts report its name, and
     * onDestroy reads it to spare a running save.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Shared across instances and outlives the service. A successful load or expansion sets it,
     * and later expand and save requests use it as their input.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Specifies the Intent actions that can be invoked by this IntentService
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Specifies extras that can be passed in an Intent to Audio377524_PlaylistManager
     * that controls the behavior of the requested action.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.obmeren.badshahheartless.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast events sent by this IntentService to any registered
     * components.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * {@link SharedPreferences} used to persistently store the status of this
     * IntentService.
     */
    private static final String PREFS_NAME =
            "com.obmeren.badshahheartless.Audio377524.PlaylistManager";

    /**
     * Various keys used to access data elements in the {@link SharedPreferences}.
     */
    private static final String STATUS = "STATUS";

    /**
     * Static, so the action and broadcast constants above can call it during class initialization.
     */
    public static String getActionPrefix() {
        return "com.obmeren.badshahheartless.Audio377524.PlaylistManager.";
    }

    /**
     * Builds a load request; the file is read later by onHandleIntent on the worker thread.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio377524_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted; without this extra the default would be one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null on cancel, read failure, stale data, a missing file or an IO error. Only
     * success sets FRESH and notifies AudioService. Cancel leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Create a new playlist file reader.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the playlist's age.
            long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // Don't proceed if reading was cancelled or failed; a failed read is ERROR_LOADING.
            if (playlistLoader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                return playlist;

            // Is the playlist data content stale?
            long millisSinceUpdated = currentTime - playlistLoader.timestamp;
            if (maxAgeMillis > 0 &&
                    (millisSinceUpdated < 0 || millisSinceUpdated > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Only this path leaves playlist non-null, so the caller treats any null result as
            // failure and reads the reason from status.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING, so receivers
            // can tell the two cases apart.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even when the service is not
     * running. It returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManagerPrefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null && playlistManagerPrefs.contains(STATUS)) {
            // valueOf needs an exact enum name; setStatus only ever stores name(), which keeps the
            // two in step.
            playlistStatus = PlaylistStatus.valueOf(
                    playlistManagerPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as both loading and saving, because one expand request builds a playlist
     * and may then save it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Saves the playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
        // broadcast, without touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well as in onHandleIntent because the expand path calls this method
        // directly. onDestroy checks for SAVING so it does not cancel a write in progress.
        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader lets onStartCommand and onDestroy reach this writer as well.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            // SAVED is stored before the broadcast, so a receiver calling getStatus sees the final
            // state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then persists the name. commit writes synchronously, so the stored
     * value is current before the worker moves on and before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences playlistManagerPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            SharedPreferences.Editor editor = playlistManagerPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, which tells receivers which step failed
     * or was cancelled. The filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio377524_PlaylistManager() {
        super("Audio377524_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result is sent through this local
        // broadcast manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running file operation unless a save is in progress,
        // and cancel any running expansion.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        // The expansion is cancelled whatever the status is.
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String filename;
            final String action = intent.getAction();
            // Each branch sets its in-progress status first, so pollers can see that work has
            // started.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A request without the max-age extra accepts files up to one day old: 24 × 60 ×
                // 60 × 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // Is there no filename passed in or is the filename an empty string?
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist retrievedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals overrides the load result, so even a
                    // playlist that was read is discarded with CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Stop executing since we were unable to load the Playlist object?
                    if (retrievedPlaylist == null) {
                        // The NOT_LOADED broadcast carries the status left by loadPlaylist, such
                        // as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                        return;
                    }

                    // Broadcast PLAYLIST_LOADED.
                    if (retrievedPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before broadcasting, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = retrievedPlaylist;
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        intent2.putExtra(EXTRA_PLAYLIST_ID, retrievedPlaylist.id);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding;
                Playlist expandedPlaylist = null;

                // The status is set before checking for a current playlist, so a missing playlist
                // still moves from EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Work on a local reference to the current playlist.
                Playlist origPlaylist = currentPlaylist;

                // Only expand the playlist if there is a current one.
                if (origPlaylist != null) {
                    String playlistId = origPlaylist.id;
                    // The four ids name string array resources and a missing extra yields 0.
                    // Resources.getStringArray throws NotFoundException for an id it cannot find,
                    // so callers must pass all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag and a filename other than the empty
                    // string. A null filename passes this check, but savePlaylist then rejects it
                    // with ERROR_SAVING.
                    saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else {
                        // Build the expanded playlist from the string array resources.
                        Resources res = getResources();
                        if (res != null && origPlaylist != null) {
                            // The builder starts from the original id and title, and the lines
                            // below copy the remaining metadata, so only the track list comes from
                            // the resources.
                            playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.category = origPlaylist.category;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;
                                // The playlist's folder is carried over as the builder's
                                // storageKey.
                                playlistExpander.storageKey = origPlaylist.folder;

                                expandedPlaylist = playlistExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Stop if the playlist was cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // A null result here means the resources or the builder were unavailable; it
                    // is reported as ERROR_EXPANDING with the original playlist id.
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(origPlaylist);

                        // Broadcast PLAYLIST_EXPANDED.
                        if (expandedPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, currentPlaylist is replaced before the broadcast,
                            // so a following save writes the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Runs within the same request after EXPANDED is broadcast, so the status
                        // then moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or set yet, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the request is handled, not what it
                // held when the request was sent.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests immediately rather than queueing them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag covers the checks in onHandleIntent, and the direct cancels below stop the
            // operation that is running now.
            cancelled = true;
            // Cancel the loading or expanding action.
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf asks the service to stop; onDestroy then cancels whatever is still pending
            // or running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
