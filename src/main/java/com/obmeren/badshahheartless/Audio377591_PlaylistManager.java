/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each step first records a PlaylistStatus in a
 * field and in shared preferences, so other components can query progress through the static
 * readStatus helpers without binding to the service. Loading reads a playlist file and can reject
 * it when it is older than a maximum age. Expanding rebuilds the current playlist with tracks from
 * string-array resources and may then save it, and saving writes the current playlist to a file.
 * The loaded or expanded playlist is kept in a static field shared across the process, and cancel
 * intents are caught in onStartCommand on the main thread so they can flag work already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio377591_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast name, and the value getPackagePrefix returns, so
	 * receivers can build matching intent filters.
	 */
	private static final String     PACKAGE_PREFIX                = "com.obmeren.badshahheartless.Audio377591.PlaylistManager.";
	/**
	 * Preferences file that holds the persisted status under STATUS_KEY; setStatus writes it and
	 * readStatus reads it, so both must use this same name.
	 */
	private static final String     PREFERENCES_NAME              = "com.obmeren.badshahheartless.Audio377591.PlaylistManager";
	/**
	 * Extra keys use their own prefix, which differs from PACKAGE_PREFIX, so senders and receivers
	 * must take the keys from these constants.
	 */
	private static final String     EXTRA_PREFIX                  = "com.obmeren.badshahheartless.PlaylistManager.extra.";
	
	private static final String     ACTION_LOAD                   = PACKAGE_PREFIX + "action.LOAD";
    private static final String     ACTION_EXPAND                 = PACKAGE_PREFIX + "action.EXPAND";
    private static final String     ACTION_SAVE                   = PACKAGE_PREFIX + "action.SAVE";
    private static final String     ACTION_CANCEL                 = PACKAGE_PREFIX + "action.CANCEL";

    private static final String     BROADCAST_PLAYLIST_LOADED     = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String     BROADCAST_PLAYLIST_EXPANDED   = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String     BROADCAST_PLAYLIST_SAVED      = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when a load finishes without a playlist and no cancellation was seen; it carries the
     * status name and filename.
     */
    private static final String     BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries the status name, plus the filename or playlist id only when these are known.
     */
    private static final String     BROADCAST_ERROR               = PACKAGE_PREFIX + "broadcast.ERROR";

    private static final String     EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
    private static final String     EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String     EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    private static final String     EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String     EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String     EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String     EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String     EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a non-empty filename.
     */
    private static final String     EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String     STATUS_KEY                    = "STATUS";
    
    /**
     * In-memory copy of the persisted status. It is volatile because onStartCommand and onDestroy
     * run on the main thread while onHandleIntent runs on the worker thread; broadcastError reads
     * it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus     status                        = PlaylistStatus.UNKNOWN;
    /**
     * Most recent file object, used both for loading and for saving; the main thread sets its
     * state to CANCELLED to stop it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent on the main thread and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean        cancelled;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so the playlist outlives each service instance; successful loads and expansions
     * replace it, and setCurrentPlaylist lets other code set it directly.
     */
    private static Playlist         currentPlaylist;

	public Audio377591_PlaylistManager()
	{
		super("Audio377591_PlaylistManager");
	}
	
    public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	/**
	 * Sets the max age to 0, which turns off the age check, so a file is accepted whatever its
	 * timestamp. Without this extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(
        Context context,
        String filename
    )
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio377591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

	/**
	 * Returns the playlist, or null with the status field giving the reason: STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING if the loader was cancelled without failing. Example: with a
	 * max age of 3,600,000 ms and a file stamped two hours ago, age = 7,200,000 > 3,600,000, so it
	 * returns null with STALE.
	 */
	private Playlist loadPlaylist(
        String filename,
        long max_age_millisecs
    )
    {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();
        
        if (loader != null)
        {
            try
            {
                // Taken before load, so the age is measured against the moment loading began.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    if (max_age_millisecs > 0)
                    {
                        // A negative age means the file's timestamp lies after now; that case is
                        // treated as expired as well.
                        long age = now - loader.timestamp;
                        
                        if (age < 0 || age > max_age_millisecs)
                        {
                            // Cache expired, so cancel.
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    
                    result = loader.getPlaylist(this);
                    
                    setStatus(PlaylistStatus.FRESH);
                    
                    // The audio service is told about the new playlist before onHandleIntent sends
                    // the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }

    /**
     * Counts EXPANDING as loading too. The status is read from preferences, so this works from any
     * context and across service instances.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus load_status = readStatus(contextWrapper);
        
        return (
            load_status == PlaylistStatus.LOADING || 
            load_status == PlaylistStatus.EXPANDING
        );
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (
            readStatus(contextWrapper) == PlaylistStatus.EXPANDING
        );
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus load_status = readStatus(contextWrapper);
        
        return (
            load_status == PlaylistStatus.SAVING || 
            load_status == PlaylistStatus.EXPANDING
        );
    }
    
    /**
     * Returns UNKNOWN when the key was never written. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
            PREFERENCES_NAME, 
            0
        );
        
        if (settings != null)
        {
            // Checking the key first makes a never-written status come back as UNKNOWN.
            if (settings.contains(STATUS_KEY))
            {
                result = PlaylistStatus.valueOf(settings.getString(
                    STATUS_KEY, 
                    PlaylistStatus.UNKNOWN.name()
                ));
            }
        }
        
        return result;
    }

    @Override
	public void onCreate()
	{
        super.onCreate();
        
        // Every broadcast in this class goes through this manager, which the framework creates
        // here before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy()
	{
        // Flags unfinished loader work as cancelled unless the status is SAVING, so a save in
        // progress is left to finish while the service is torn down.
        if (
                status != PlaylistStatus.SAVING && 
                loader != null && 
                (loader.isRunning() || loader.isPending())
            )
            {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            
        
        // A pending or running expansion is cancelled regardless of status.
        if (
            expander != null && 
            (expander.isRunning() || expander.isPending())
            )
            {
                expander.cancel();
            }

		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) 
            {
            	// Persisted before the filename is checked, so isLoading reports true for the
            	// whole request.
            	setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) when the extra is
                // absent.
                final long max_age_milliseconds = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 
                    (long)(1000 * 60 * 60 * 24)
                );

                // A null or empty filename skips loading and ends with ERROR_LOADING plus an error
                // broadcast.
                if (filename != null && !"".equals(filename)) 
                {
                	Playlist playlist = loadPlaylist(
                        filename, 
                        max_age_milliseconds
                    );
                    
                    // Any of the three cancellation signals, whether the flag, a cancelled loader
                    // or a cancelled expander, turns the outcome into CANCELLED_LOADING, even if a
                    // playlist was returned.
                    if (
                            !cancelled && 
                            (loader == null || !loader.isCancelled()) && 
                            (expander == null || !expander.isCancelled())
                    )
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This holds STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING when
                            // the loader was cancelled without throwing.
                            broadcastIntent.putExtra(
                                EXTRA_STATUS, 
                                status.name()
                            );
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                // This local shadows the static field, which is why the static is later assigned
                // through the class name.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    String playlist_id = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int files_res_id = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 
                        0
                    );
                    final int titles_res_id = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 
                        0
                    );
                    final int descriptions_res_id = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 
                        0
                    );
                    final int track_types_res_id = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 
                        0
                    );
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is set and the filename is not empty.
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save_after_expanding = (
                        ( ! "".equals(filename) ) && 
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, 
                            false
                        )
                    );
                        

                    // A cancel that arrived before expansion began stops here, with
                    // CANCELLED_EXPANDING and an error broadcast that carries the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        
                        if (resources != null)
                        {
                            expander = new Playlist.PlaylistBuilder(
                                currentPlaylist.id, 
                                currentPlaylist.title
                            );
                            
                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(
                                    files_res_id
                                );
                                final String[] titles = resources.getStringArray(
                                    titles_res_id
                                );
                                final String[] descriptions = resources.getStringArray(
                                    descriptions_res_id
                                );
                                final String[] track_types = resources.getStringArray(
                                    track_types_res_id
                                );
                                
                                // Copies the metadata so the expanded playlist keeps the
                                // description, author, category and image URL.
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                // The source playlist's folder becomes the builder's storage key.
                                expander.storageKey = currentPlaylist.folder;
                                
                                // The four string arrays go to the builder together as parallel
                                // inputs, and build produces the expanded playlist.
                                playlist = expander
                                    .addTracks(files, titles, descriptions, track_types)
                                    .build();
                            }
                        }
                    }

                    // Cancelled during expansion.
                    if (
                        expander != null && 
                        expander.isCancelled()
                    )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        
                        broadcastError(null, playlist_id);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Class-qualified so that it assigns the static field rather than the
                            // shadowing local.
                            Audio377591_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (save_after_expanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        // Reached when the resources or builder produced no playlist; the error
                        // broadcast carries the source playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        
                        broadcastError(null, playlist_id);
                    }
                }
                else
                {
                    // No current playlist exists, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set before savePlaylist runs, so onDestroy already leaves the loader alone while
                // the save is prepared.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(
                    getCurrentPlaylist(), 
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand().
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work of an
        // earlier intent still running in onHandleIntent. The intent is still passed to super,
        // which queues it for the empty cancel branch.
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (loader != null)
                {
                    // The loader's state is set directly; the expander is stopped through its
                    // cancel method.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                
                if (expander != null)
                {
                    expander.cancel();
                }
                
                // Stopping the service also runs onDestroy, which cancels again under its own
                // conditions.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Updates the field and then persists the name with commit, which writes synchronously, so
     * readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences settings = this.getSharedPreferences(
            PREFERENCES_NAME, 
            0
        );
        
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null)
            {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new file object stored in loader, so cancel and onDestroy act on the save,
     * and it broadcasts SAVED on success or the error on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
        	setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistFile(playlist);
            
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Reports whatever status is current when it is called, so callers set the status first; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(
        final String filename, 
        final String playlist_id
    )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlist_id != null)
        {
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID, 
                playlist_id
            );
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the shared playlist that the expand and save actions read.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
