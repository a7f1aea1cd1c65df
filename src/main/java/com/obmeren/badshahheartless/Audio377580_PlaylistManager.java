/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through LocalBroadcastManager. onStartCommand runs on the main thread and handles CANCEL
 * at once, flagging the volatile loader and expander, so a load or expand running in
 * onHandleIntent can be stopped. Every status change goes through setStatus, which keeps an
 * in-memory copy and commits it to SharedPreferences so the static query methods can read it from
 * any context. The static lastPlaylist links the actions: LOAD and EXPAND replace it, while SAVE
 * and EXPAND read it, so those need a prior LOAD or setLastPlaylist.
 */
package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio377580_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance; it is the source for SAVE and EXPAND and
     * is replaced only by a successful load or expand, or by setLastPlaylist.
     */
    private static Playlist lastPlaylist = null;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) writes its state while the
     * worker thread reads it; savePlaylist also stores its saver here, so it holds the file of the
     * latest load or save.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * The builder of the latest expand, kept in a field so CANCEL and onDestroy can call cancel()
     * on it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * In-memory mirror of the last persisted status; onDestroy reads it to skip cancelling during
     * SAVING, and broadcastError copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set to true by a CANCEL in onStartCommand; the load result check and the start of an expand
     * both read it.
     */
    private volatile boolean cancelled;

    /**
     * Builds an explicit LOAD intent for this service; because the max age is 0, loadPlaylist
     * skips its age check and accepts a file of any age.
     */
    static Intent createLoadIntent(Context ctx, String playlistFilename)
    {
        // A max age of 0 disables the age check
        return new Intent(Audio377580_PlaylistManager.ACTION_LOAD).setClass(ctx,
                Audio377580_PlaylistManager.class).putExtra(EXTRA_FILENAME, playlistFilename).putExtra(
                        EXTRA_MAX_AGE_MILLISECS, (long)0);
    }
    
    /**
     * Returns null when the read was cancelled or failed, the file is missing, it is too old, or
     * an IOException occurs. On cancel the status is not changed here, so it stays LOADING until
     * the caller reports; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        // Stays null unless the age check passes, so STALE, NOT_FOUND, ERROR_LOADING and cancel
        // all return null.
        Playlist playlist = null;

        // Assigning to the field before load() lets a CANCEL arriving mid-read set this loader's
        // state to CANCELLED.
        if ((loader = new Playlist.PlaylistFile()) != null) {
            try {
                // Taken before the read, so the age is measured from when loading began, not when
                // it finished.
                long currentTimestamp = System.currentTimeMillis();
                loader.load(this, filename);

                // \note Stop processing if loading was cancelled or failed
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancelled read leaves the status at LOADING; onHandleIntent then sets
                    // CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: now = 10,000 and loader.timestamp = 4,000 give an age of 6,000 ms,
                // which passes the default 86,400,000 limit; a timestamp later than now gives a
                // negative age, which counts as STALE unless the max age is 0 or less.
                long playlistAgeMilliseconds = currentTimestamp - loader.timestamp;
    
                // \note If maxAgeMilliseconds <= 0 then it means the playlist should never be outdated
                // So don't check for maximum age
                if ((maxAgeMilliseconds <= 0) ||
                    (playlistAgeMilliseconds >= 0 && playlistAgeMilliseconds <= maxAgeMilliseconds)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // No playlist is taken, so onHandleIntent sends BROADCAST_PLAYLIST_NOT_LOADED
                    // carrying STALE.
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Reads the same preferences file that setStatus writes, and returns UNKNOWN when no status
     * was ever stored; PlaylistStatus.valueOf throws IllegalArgumentException if the stored text
     * is not an enum name.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        android.content.SharedPreferences prefs = ctx.getSharedPreferences(
                        "com.obmeren.badshahheartless.Audio377580.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Base for the action and broadcast names; the extra names use their own prefix without the
     * "Audio377580." part.
     */
    public static String getPrefix()
    {
        return "com.obmeren.badshahheartless.Audio377580.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that a later SAVE or EXPAND works on without running LOAD.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        lastPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when save() throws
     * IOException, control reaches the ERROR_SAVING path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null && (filename.isEmpty() == false)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Also stored in loader, so while status is SAVING onDestroy leaves this file alone.
            Playlist.PlaylistFile saver = loader = new Playlist.PlaylistFile(playlist);
            
            if (saver != null)
            {
                try {
                    saver.save(this, filename);

                    // Set before the broadcast, so a receiver that calls getStatus sees SAVED.
                    setStatus(PlaylistStatus.SAVED);

                    // Notify about status via Local Broadcast to those who are interested
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    
                    // Return so error code below is not executed
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }    
        }
        
        // Any error that occurred in the above will cause the below to be executed to report the error
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename is passed on as given; broadcastError drops the extra when it is null.
        broadcastError(filename, null);
    }
    
    /**
     * Uses commit(), which writes synchronously, so the stored status is in place before any
     * broadcast that follows it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        android.content.SharedPreferences prefs = getSharedPreferences(
        		"com.obmeren.badshahheartless.Audio377580.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * EXTRA_STATUS comes from the current status, so callers set the error status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Notify about error via Local Broadcast to those who are interested
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);        
        }
        
        broadcastManager.sendBroadcast(errorIntent);        
    }
    
    public Audio377580_PlaylistManager() {
        // Names the worker thread that IntentService runs onHandleIntent on.
        super("Audio377580_PlaylistManager");
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last value committed even after the
     * service has stopped.
     */
    static boolean isExpanding(android.content.ContextWrapper ctx)
    {
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(android.content.ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        // Expanding is also treated as loading
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(android.content.ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        // Expanding is also treated as saving
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onStartCommand or onHandleIntent, so every later broadcast has
        // a manager to send through.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // Loading/expanding should no longer continue since the 
        // service will be killed.
        // \note Saving is never abandoned

        if ((status != PlaylistStatus.SAVING) && (loader != null)
        	    && (loader.isPending() || loader.isRunning())) // Only ask to cancel if running
        {
        	// The state is set directly, and only when the loader is pending or running.
        	loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        
        if ((expander != null) && (expander.isPending() || expander.isRunning())) // Only ask to cancel if running
        {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action))
        {
            // Set first so isLoading reports true for the whole read, including the filename
            // check.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Max age in milliseconds
            final long maxAgeMilliseconds =
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (filename == null || filename.isEmpty()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                // Load playlist (can be cancelled via CANCEL action)
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                        // Cancellation is checked before the result, so a read cut short by CANCEL
                        // reports CANCELLED_LOADING rather than NOT_LOADED.
                        if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                        } else if (playlist != null) {
                            // Notify about status via Local Broadcast to those who are interested
                            if (playlist != null) {
                                Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Kept as the source for later SAVE and EXPAND actions.
                                lastPlaylist = playlist;

                                statusIntent.putExtra(EXTRA_FILENAME, filename);
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        } else {
                            // Notify about status and error via Local Broadcast to those who are interested
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(statusIntent);
                        }
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Reported even when lastPlaylist is null; savePlaylist then moves straight to
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Local copy, so every later step uses the same source playlist.
            Playlist metaSourcePlaylist = lastPlaylist;

            if(metaSourcePlaylist != null) {
                final String metaPlaylistId = metaSourcePlaylist.id;

                // Each extra names a string-array resource; a missing extra gives 0.
                int   filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                Playlist playlist = null;
                String expPlaylistPath = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the flag true and no EXTRA_FILENAME, the path is null, which
                // passes the empty-string test, so savePlaylist later gets a null name and reports
                // ERROR_SAVING.
                boolean writeAfterExpanding = !"".equals(expPlaylistPath) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a CANCEL that arrived earlier stops
                // the expand with CANCELLED_EXPANDING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, metaPlaylistId);
                    playlist = null;
                    return;
                }
                else if (metaSourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new builder goes straight into the field so CANCEL can reach it
                        // while tracks are added.
                        if ((expander = new Playlist.PlaylistBuilder(metaSourcePlaylist.id,
                                metaSourcePlaylist.title)) != null) {
                            String filePaths[] = res.getStringArray(filesResId);
                            String titles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            Playlist.PlaylistBuilder builder = expander;
                            builder.description = metaSourcePlaylist.description;
                            builder.author = metaSourcePlaylist.author;
                            builder.category = metaSourcePlaylist.category;
                            builder.imageUrl = metaSourcePlaylist.imageUrl;
                            // The source playlist's folder becomes the builder's storage key.
                            builder.storageKey = metaSourcePlaylist.folder;
                            playlist = builder.addTracks(filePaths, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after build(), since cancel() may have been called while tracks were
                // added.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, metaPlaylistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the expanded one, and is told
                    // before the broadcast.
                    AudioService.onPlaylistExpanded(metaSourcePlaylist);

                    // Notify about status via Local Broadcast to those who are interested
                    if (playlist != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The expanded playlist replaces the source, so a later SAVE writes the
                        // expanded version.
                        lastPlaylist = playlist;

                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(statusIntent);
                    }

                    if (writeAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, expPlaylistPath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, metaPlaylistId);
                }
            } else {
                // Without a source playlist nothing is built, and the error carries neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand()

            // NOP
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy with an earlier action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (intent != null) { // Actions handled specially outside onHandleIntent()
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // CANCEL is also passed on and queued, reaching onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    // Internal actions
    
    private static final String PlaylistManagerActionPrefix = Audio377580_PlaylistManager.getPrefix() + "action.";
    
    // Load playlist into memory
    public static final String ACTION_LOAD     = PlaylistManagerActionPrefix + "LOAD";
    // Create playlist from another playlist by including/excluding additional files
    public static final String ACTION_EXPAND   = PlaylistManagerActionPrefix + "EXPAND";
    // Write current playlist to disk
    public static final String ACTION_SAVE     = PlaylistManagerActionPrefix + "SAVE";
    // Cancel perform current action as soon as possible and cleanup
    public static final String ACTION_CANCEL   = PlaylistManagerActionPrefix + "CANCEL";

    // Broadcast actions

    private static final String PlaylistManagerBroadcastPrefix = Audio377580_PlaylistManager.getPrefix() + "broadcast.";

    // Playlist successfully loaded
    public static final String BROADCAST_PLAYLIST_LOADED       = PlaylistManagerBroadcastPrefix + "PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS (STALE, NOT_FOUND or ERROR_LOADING) and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED   = PlaylistManagerBroadcastPrefix + "PLAYLIST_NOT_LOADED";
    /**
     * Carries the expanded playlist's id in EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED     = PlaylistManagerBroadcastPrefix + "PLAYLIST_EXPANDED";
    /**
     * Carries the saved file's name in EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_SAVED        = PlaylistManagerBroadcastPrefix + "PLAYLIST_SAVED";
    // Final status for the performed action was an error
    public static final String BROADCAST_ERROR                 = PlaylistManagerBroadcastPrefix + "ERROR";

    // Extras passed via intent to and from

    private static final String PlaylistManagerExtraPrefix = "com.obmeren.badshahheartless.PlaylistManager.extra.";
        
    // General
    public static final String EXTRA_STATUS                  = PlaylistManagerExtraPrefix + "STATUS";
    /**
     * Input for LOAD, SAVE and the optional save after EXPAND; also echoed back in LOADED,
     * NOT_LOADED, SAVED and error broadcasts.
     */
    public static final String EXTRA_FILENAME                = PlaylistManagerExtraPrefix + "FILENAME";
    /**
     * Sent out with LOADED, EXPANDED and expand errors.
     */
    public static final String EXTRA_PLAYLIST_ID             = PlaylistManagerExtraPrefix + "PLAYLIST_ID";
    /**
     * A boolean; it only takes effect when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING    = PlaylistManagerExtraPrefix + "SAVE_AFTER_EXPANDING";
    /**
     * A long; 0 or less turns off the age check, and when it is absent LOAD uses 86,400,000.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS       = PlaylistManagerExtraPrefix + "MAX_AGE_MILLISECS";
    // Resource IDs for playlist meta data
    public static final String EXTRA_FILES_RES_ID            = PlaylistManagerExtraPrefix + "FILES_RES_ID";
    /**
     * Along with the files, descriptions and track-types extras, an int resource id of a string
     * array read by EXPAND.
     */
    public static final String EXTRA_TITLES_RES_ID           = PlaylistManagerExtraPrefix + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID     = PlaylistManagerExtraPrefix + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID      = PlaylistManagerExtraPrefix + "TRACK_TYPES_RES_ID";
}
