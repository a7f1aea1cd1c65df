/*
 * An IntentService that runs load, expand and save requests one at a time on its worker thread and
 * reports each outcome with local broadcasts. A load reads a playlist file, checks its age against
 * a maximum and, if fresh, stores it in the static currentPlaylist. An expand builds a new
 * playlist from currentPlaylist's metadata and four string-array resources, replaces
 * currentPlaylist and can then save it. Each status change is written to SharedPreferences by
 * setStatus, so the static getStatus, isLoading, isSaving and isExpanding can read it from other
 * components. Cancel intents are handled in onStartCommand on the main thread and reach a running
 * operation through volatile fields.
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
 * A background service to load, expand and save a playlist.
 * Notifies the rest of the application with broadcasts.
 */

public class Audio377571_PlaylistManager extends IntentService {
	/**
	 * Used for loading and also reused for saving; volatile because onStartCommand and onDestroy
	 * on the main thread change it while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Holds the last value passed to setStatus; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent in onStartCommand, and no method here clears it, so it stays
	 * true for the rest of this service instance's life.
	 */
	private volatile boolean cancelled; // Flag for cancelling in any state
	/**
	 * Static so the playlist persists across intents and service instances in the process; load
	 * and expand replace it on success, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast in this class goes through it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// Intent actions
	private static final String ACTION_CANCEL = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.SAVE";
	
	// Intent extras
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The extra keys use a shorter prefix than the action strings, without the Audio377571
	 * segment.
	 */
	private static final String EXTRA_FILENAME = "com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.obmeren.badshahheartless.PlaylistManager.extra.STATUS";

	// Broadcast actions
	private static final String ACTION_PLAYLIST_EXPANDED = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Receivers register for these actions on the LocalBroadcastManager, not on the system
	 * broadcast bus.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.ERROR";
	
	public Audio377571_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio377571_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so broadcastManager is set before any
		// broadcast path dereferences it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // Make sure that we're not running
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED; 
		// The loader is cancelled only when not saving, so a save in progress is left alone; the
		// expander is cancelled in any status.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel(); 
		super.onDestroy();
	}
	
    /** Broadcasts an error together with the current status. */
    private void broadcastError(String filename, String playlistId) {
		// Error broadcasts include the status so receivers can tell which operation ended, for
		// example ERROR_SAVING versus CANCELLED_LOADING.
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);    	
    }
    
    /**
     * Creates an intent that loads the playlist from the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// The explicit component and action route this intent to the load branch of
    	// onHandleIntent.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio377571_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
		// extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// No need for an expiry date
    	return intent;
    }

    /**
     * Handles the load playlist intent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Stays null unless the file loads and is fresh enough; onHandleIntent treats null as not
    	// loaded.
    	Playlist playlist = null;
		// Create a new playlist loader
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null) {
			try {
				// Taken before reading, so the time spent loading does not add to the file's age.
				long rightNow = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled or failed, null is returned. The status stays LOADING
				// after a cancel and becomes ERROR_LOADING after a failure.
				if(playlistLoader.isCancelled() || playlistLoader.isFailed()) { // All done
					if(playlistLoader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// See if we need to retrieve the playlist or we have one that's fresh enough to use
					long playlistAgeMillis = rightNow - playlistLoader.timestamp;
					// With a max age of 86,400,000 ms and a timestamp 3,600,000 ms before now, the
					// age of 3,600,000 is in range, giving FRESH. A timestamp in the future gives
					// a negative age, which is STALE unless the max age is 0 or less.
					if(maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
						// Convert to Playlist
						playlist = playlistLoader.getPlaylist(this);
						// Set our status
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						// A stale file leaves the result null, so onHandleIntent sends
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				// This catch precedes the IOException one because FileNotFoundException is a
				// subclass; reversing them would stop NOT_FOUND from being reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
    }

    /** 
     * Get the current load status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN is returned while no status has ever been stored.
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
		// This file name and key must match setStatus. valueOf throws IllegalArgumentException for
		// a stored name that is not a PlaylistStatus constant, so renaming a constant breaks statuses
		// that are already saved.
		SharedPreferences prefs = context.getSharedPreferences("com.obmeren.badshahheartless.Audio377571.PlaylistManager", MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
    }
    
    /**
     * Returns the prefix shared by the action and broadcast strings, not the shorter one used by
     * the extra keys.
     */
    public static String getExtraPrefix() {
    	return "com.obmeren.badshahheartless.Audio377571.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets other components provide the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /** Return true if the playlist is currently being expanded. */
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** Return true if the playlist is currently being loaded. */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	// EXPANDING also counts as loading.
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    /** Return true if the playlist is currently being saved. */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus s = getStatus(context);
    	// EXPANDING also counts as saving, since an expand can end with a save.
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent when the service is restarted after its process
        // was killed.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the filename check, so an empty filename still passes
            	// through LOADING on its way to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            // Defaults to one day; createLoadIntent overrides it with 0.
	            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day
                Playlist newPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                	newPlaylist = loadPlaylist(filename, maxAgeMillis);
	            	// The cancel check comes first, so a cancelled load reports CANCELLED_LOADING
	            	// even though loadPlaylist left the status at LOADING and returned null.
	            	if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
	            			(playlistExpander != null && playlistExpander.isCancelled())) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	            	}
	            	else if(newPlaylist == null) { // Not loaded
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// This is the status loadPlaylist set, such as NOT_FOUND, STALE or
	        			// ERROR_LOADING.
	        			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastManager.sendBroadcast(broadcastIntent);
	                }
	            	else { // Fully loaded
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// currentPlaylist is replaced before the broadcast, so receivers calling
	    				// getCurrentPlaylist see the new playlist.
	    				currentPlaylist = newPlaylist;
	        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	                    broadcastManager.sendBroadcast(broadcastIntent);
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist newPlaylist = null;
                // Reads the static field once, so the rest of this run keeps using the same
                // playlist.
                Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                int filesResId, titlesResId, descriptionsResId, trackTypesResId;
                // Resource ids stay 0 unless the corresponding extras are supplied.
                filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
                boolean save = false;
                String filename = null;
                if(playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// Saving requires a non-empty filename and the flag; a missing filename (null)
                	// passes this check, but savePlaylist then reports ERROR_SAVING.
                	save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
                else {
                	// Nothing to expand
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                	return;
                }
                // Catches a cancel that arrived before this intent began running.
                if(cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistToExpand.id);
        			return;
                }
                else if(playlistToExpand != null) {
	            	// Now retrieve the playlist properties
            		Resources resources = getResources();
            		if(resources != null) {
            			// Expand the playlist
            			// 1) Create a new playlist expander
            			playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
            			if(playlistExpander != null) {
			            	// 2) Read the track arrays from the resources
			            	String[] filenames = resources.getStringArray(filesResId);
			            	String[] titles = resources.getStringArray(titlesResId);
			            	String[] descriptions = resources.getStringArray(descriptionsResId);
			            	String[] trackTypes = resources.getStringArray(trackTypesResId);
			            	playlistExpander.category = playlistToExpand.category;
			            	playlistExpander.description = playlistToExpand.description;
			            	playlistExpander.author = playlistToExpand.author;
			            	playlistExpander.imageUrl = playlistToExpand.imageUrl;
			            	playlistExpander.storageKey = playlistToExpand.folder;
			            	// The four arrays are passed together as parallel track data;
			            	// addTracks returns the builder, so build is chained onto it.
			            	newPlaylist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
            			}
            		}
                }
            	// The cancel check runs before the success check, so a cancel during building wins
            	// even if build returned a playlist.
            	if(playlistExpander != null && playlistExpander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
            	}
            	else if(newPlaylist != null) { // Fully expanded
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// Notify the audio service that the playlist has been expanded
	            	AudioService.onPlaylistExpanded(playlistToExpand);
        			
        			// Broadcast to the rest of the app as appropriate
        			if(newPlaylist != null) {
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Replaced before broadcasting so receivers read the expanded playlist.
        				currentPlaylist = newPlaylist;
            			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
        			}
        			
        			// Save the playlist 
	            	if(save) {
	            		// savePlaylist sends its own SAVED or error broadcast after the EXPANDED
	            		// one and overwrites the EXPANDED status with SAVING, then SAVED or
	            		// ERROR_SAVING.
	            		savePlaylist(newPlaylist, filename);
	            	}
            	}
            	else { // Not expanded
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
                }
            } 
            else if (ACTION_SAVE.equals(action)) {
            	// Save the current playlist
            	setStatus(PlaylistStatus.SAVING);
                // A missing current playlist or filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } 
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
            }
        }
	}

    /**
     * Start running the service
     * This method will be called each time the service is started with startService(intent).  
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker thread, so
        // cancellation reaches the running operation through the volatile fields.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistLoader != null) {
            	// Unlike onDestroy, this marks the loader cancelled even while it is saving.
            	playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        	}
        	if (playlistExpander != null) {
            	playlistExpander.cancel();
        	}
            stopSelf();
        }
        // The super call still queues the cancel intent, which reaches the empty cancel branch of
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// Save the current playlist
    	if(playlist != null && filename != null && !"".equals(filename)) { 
	    	// Set the file status
			setStatus(PlaylistStatus.SAVING);
			
			// Reuses the loader field for writing; onDestroy skips cancelling it while the status
			// is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver calling getStatus sees
					// it.
					setStatus(PlaylistStatus.SAVED);
	    			Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
	    			broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
    	}
    	else {
    		// Reached for a null playlist or a null or empty filename.
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
 
    /** Update the current load status and store it in a preference variable */
    private void setStatus(PlaylistStatus newValue) {
    	// The field is updated first, so broadcasts built on this thread read the new status.
    	status = newValue;
		SharedPreferences prefs = getSharedPreferences("com.obmeren.badshahheartless.Audio377571.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newValue.name());
				// commit blocks until the write finishes; setStatus is only called from the worker
				// thread, so this does not block the main thread.
				editor.commit();
			}
		}
    }
}
