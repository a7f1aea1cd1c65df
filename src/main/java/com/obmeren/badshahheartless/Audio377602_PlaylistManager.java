/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can flag whatever
 * job is running. A load reads a stored playlist file, checks its age and publishes the result as
 * the shared static current playlist. An expand builds a full playlist from that current playlist
 * plus four string-array resources and can then save it, and a save writes the current playlist to
 * a file. Each step records its PlaylistStatus in private SharedPreferences, so other components
 * can query progress through readStatus and the is... helpers. Each outcome is announced as a
 * local broadcast carrying filename, playlist id or status extras.
 */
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
 * Only one request is handled at a time, but the volatile fields below are also touched from the
 * main thread by onStartCommand and onDestroy while a request runs on the worker thread.
 */
public class Audio377602_PlaylistManager extends IntentService
{
    /**
     * All actions and broadcasts share this prefix. With its trailing dot removed, it also names
     * the SharedPreferences file that holds the status, so changing it orphans any status already
     * stored.
     */
    private static final String ACTION_PREFIX = "com.obmeren.badshahheartless.Audio377602.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Receivers register for these actions with the default category, which every broadcast here
     * adds.
     */
    static final String BROADCAST_PREFIX             = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED    = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED  = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED     = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR              = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras are read back only inside this class; the filename extra is both a request input and
     * a broadcast output.
     */
    private static final String EXTRA_STATUS           = "com.obmeren.badshahheartless.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME         = "com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID      = "com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID     = "com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID    = "com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist produced by one request is the input to the next. An expand uses it
     * as its recipe and a save writes it; it is replaced only when a load or expand succeeds, or
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader or saver of the request in progress, so a cancel or onDestroy on the main
     * thread can mark it CANCELLED while it runs.
     */
    private volatile Playlist.PlaylistFile    playlistStorage;
    private volatile Playlist.PlaylistBuilder  playlistExpander;
    /**
     * Set by a cancel request in onStartCommand; nothing in this class sets it back to false, so
     * it affects every later request this instance handles.
     */
    private volatile boolean           cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcasts read it to report why a
     * request ended.
     */
    private volatile PlaylistStatus        status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager             broadcastManager;

    /**
     * Builds the only load request creatable from outside this class; the explicit 0 overrides the
     * 24-hour default that onHandleIntent otherwise uses.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio377602_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public Audio377602_PlaylistManager()
    {
        super("Audio377602_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file being written is left alone so a save in progress is not cut off. A pending or
        // running load is marked cancelled instead, and the expander is cancelled whatever the
        // status.
        if (this.status != PlaylistStatus.SAVING
         && this.playlistStorage != null
         && (this.playlistStorage.isPending() || this.playlistStorage.isRunning()))
        {
            this.playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (this.playlistExpander != null
         && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The status is kept both in the field, for this instance's broadcasts, and in
     * SharedPreferences, where readStatus lets other components see it.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        SharedPreferences sharedPrefs = this.getSharedPreferences(this.ACTION_PREFIX.substring(0, (this.ACTION_PREFIX.length() - 1)), Context.MODE_PRIVATE);

        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus right after
                // this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so a receiver can tell which step failed, for
     * example ERROR_SAVING or CANCELLED_EXPANDING. Filename and playlist id are added only when
     * they are not null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, for example before the first request is
     * handled.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, (ACTION_PREFIX.length() - 1)), Context.MODE_PRIVATE);

        if (sharedPrefs != null
         && sharedPrefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException on a name that is not a PlaylistStatus constant,
            // so renaming a constant breaks reading a status stored under the old name.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when it is both loaded and fresh; otherwise it returns null and
     * leaves the reason in the status. That reason is STALE, NOT_FOUND or ERROR_LOADING, or it
     * stays LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis)
    {
        Playlist result = null;

        this.playlistStorage = new Playlist.PlaylistFile();

        if (this.playlistStorage != null)
        {
            try
            {
                // Taken before load so the time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistStorage.load(this, filename);
                // load may leave the loader cancelled or failed instead of throwing; a failed load
                // is reported as ERROR_LOADING, and a cancelled one is left to the caller.
                boolean abortLoading = this.playlistStorage.isCancelled() || this.playlistStorage.isFailed();

                if (this.playlistStorage.isFailed())
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!abortLoading)
                {
                    // Example: with the default maximum of 86400000 ms (24 hours) and a timestamp
                    // 90000000 ms old, the age exceeds the limit and the result is STALE. A
                    // timestamp in the future gives a negative age and is also treated as stale.
                    long ageInMillis = now - this.playlistStorage.timestamp;

                    if (maxAgeInMillis > 0L
                     && (ageInMillis < 0 || ageInMillis > maxAgeInMillis))
                    {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = this.playlistStorage.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);

                        // Only a fresh playlist reaches the audio service; stale and failed loads
                        // return null without notifying it.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return result;
    }

    /**
     * A null or empty filename, or a null playlist, ends as ERROR_SAVING with an error broadcast
     * before any file is touched.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean allEssentialsPresent = playlist != null
                                    && filename != null
                                    && !"".equals(filename);

        if (allEssentialsPresent)
        {
            // SAVING must be set before playlistStorage is replaced, because onDestroy checks it
            // to avoid cancelling a write in progress.
            this.setStatus(PlaylistStatus.SAVING);

            // Replacing the field lets a cancel in onStartCommand reach this saver as well.
            this.playlistStorage = new Playlist.PlaylistFile(playlist);

            if (this.playlistStorage != null)
            {
                try
                {
                    this.playlistStorage.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
        else
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Needs a non-null recipe, since its id and title are read at once. The four resource ids must
     * name string arrays; the builder pairs their entries into tracks, and the recipe's metadata
     * is copied onto the result.
     */
    private Playlist expandPlaylist(Playlist recipe, Resources resources,
                                    int featuredFilesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist result = null;

        // Stored in the field before the tracks are added, so a cancel arriving during addTracks
        // can reach the builder.
        this.playlistExpander = new Playlist.PlaylistBuilder(recipe.id, recipe.title);

        if (this.playlistExpander != null)
        {
            String[] fileNames = resources.getStringArray(featuredFilesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            this.playlistExpander.description = recipe.description;
            this.playlistExpander.author = recipe.author;
            this.playlistExpander.category = recipe.category;
            this.playlistExpander.imageUrl = recipe.imageUrl;
            // The recipe's folder becomes the built playlist's storage key.
            this.playlistExpander.storageKey = recipe.folder;

            result = this.playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
        }

        return result;
    }

    /**
     * Reads the static playlist shared by all requests; it is null until a load or expand succeeds
     * or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        Playlist result = null;

        result = currentPlaylist;

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status rather than the instance field, so they can be called
     * from any component holding a context.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        result = (status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * True while a load or expand is recorded as in progress. A request that stops on an uncaught
     * exception can leave one of these states stored.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        result = (status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING);

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        result = (status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING);

        return result;
    }

    /**
     * Each branch sets an in-progress status first and a final status plus a broadcast at the end,
     * so observers can follow the request's progress.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);
                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // A load intent without this extra uses 86400000 ms, so playlists older than a day
                // are rejected as stale.
                long   maxAgeInMillis = intent.getLongExtra  (EXTRA_MAX_AGE_MILLISECS, 86400000L);

                boolean allEssentialsPresent = filename != null
                                            && !"".equals(filename);

                if (allEssentialsPresent)
                {
                    Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation is checked before the result, so a playlist loaded just before
                    // a cancel is dropped and reported as CANCELLED_LOADING.
                    if (this.cancelled
                     || (this.playlistStorage != null && this.playlistStorage.isCancelled())
                     || (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else
                    {
                        // A null result here means not found, stale or failed; the not-loaded
                        // broadcast carries the status set in loadPlaylist so receivers can tell
                        // which.
                        boolean expanded = loadedPlaylist != null;

                        if (expanded)
                        {
                            Playlist expandedPlaylist = loadedPlaylist;

                            if (expandedPlaylist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The loaded playlist becomes the recipe for a later expand or the
                                // source of a later save.
                                currentPlaylist = expandedPlaylist;

                                broadcast.putExtra(EXTRA_FILENAME,    filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expanding always starts from the current playlist, so a load or
                // setCurrentPlaylist must come first; with none set, the request ends as
                // ERROR_EXPANDING.
                Playlist playlistRecipe = this.currentPlaylist;

                if (playlistRecipe != null)
                {
                    String playlistID = playlistRecipe.id;

                    Playlist expandedPlaylist = null;
                    int  featuredFilesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int  titlesResId          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int  descriptionsResId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int  trackTypesResId      = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename           = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. If saving is requested, savePlaylist then
                    // rejects the null name and reports ERROR_SAVING after a successful expand.
                    boolean saveAfterExpanding = !"".equals(filename)
                                              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the request before any
                    // resources are read.
                    if (this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistRecipe.id);
                        return;
                    }
                    else if (playlistRecipe != null)
                    {
                        Resources resources = this.getResources();

                        if (resources != null)
                        {
                            expandedPlaylist = this.expandPlaylist(playlistRecipe, resources,
                                                                   featuredFilesResId, titlesResId,
                                                                   descriptionsResId, trackTypesResId);
                        }
                    }

                    // A cancel during building leaves the builder cancelled; this is checked
                    // before the null result so the outcome is reported as cancelled, not as an
                    // error.
                    boolean cancelledEarly = (this.playlistExpander != null && this.playlistExpander.isCancelled());
                    if (cancelledEarly)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                    else if (expandedPlaylist == null)
                    {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is given the recipe playlist here, while the broadcast
                        // and the current playlist use the expanded one.
                        AudioService.onPlaylistExpanded(playlistRecipe);

                        if (expandedPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving happens only after the expanded broadcast and the update to the
                        // current playlist, so receivers see EXPANDED before the status moves to
                        // SAVING.
                        if (saveAfterExpanding)
                        {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this request runs, which may differ from
                // the one current when the request was sent.
                this.setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = currentPlaylist;

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                this.savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * IntentService calls this on the main thread before queuing the intent, so a cancel takes
     * effect while an earlier request is still running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID)
    {
        boolean isCancelling   = (intent != null)
                              && (ACTION_CANCEL.equals(intent.getAction()));

        if (isCancelling)
        {
            // Marking the saver or loader cancelled and cancelling the builder lets the running
            // job see the cancel, and onHandleIntent checks the flag later.
            this.cancelled = true;

            if (this.playlistStorage != null)
            {
                this.playlistStorage.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }

            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }

            // Stops the service once the queued requests are finished, which triggers onDestroy
            // and its own cancellation of pending work.
            this.stopSelf();
        }

        // The cancel intent is still queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startID);
    }
}
