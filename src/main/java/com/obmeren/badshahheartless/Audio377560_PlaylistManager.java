/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action tells success or failure. Each step
 * records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll it through the static status checks without binding to the service. The
 * playlist from a successful load or expand is kept in a static field and is the input of later
 * expand and save requests, so a load or setCurrentPlaylist call must come before them. A cancel
 * request is handled in onStartCommand on the main thread: it sets a flag and marks the running
 * tasks, and the worker thread checks these after its steps.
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

public class Audio377560_PlaylistManager extends IntentService {

	/**
	 * Actions use ACTION_PREFIX but extras use the shorter EXTRA_PREFIX, so senders and receivers
	 * must use these exact constants rather than rebuild the strings.
	 */
	private static final String ACTION_PREFIX = "com.obmeren.badshahheartless.Audio377560.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.obmeren.badshahheartless.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.obmeren.badshahheartless.Audio377560.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Written by the worker thread through setStatus and read on the main thread in onDestroy,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds either the file task of a load or, during savePlaylist, the file task of a save.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Only ever set, to true, by a cancel request, so every later load or expand handled by the
	 * same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio377560_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, because loadPlaylist only compares ages
		// when the limit is above zero.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	public Audio377560_PlaylistManager() {
		super("Audio377560_PlaylistManager");
	}
	
	/**
	 * Loads the playlist from the given file using the playlist loader.
	 * Returns null if it is missing, stale or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		
		loadTask = new Playlist.PlaylistFile();
		if (loadTask == null) {
			
		} else {
			PlaylistStatus newStatus = null;
			try {
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				// Returns null. A failed load sets ERROR_LOADING; after a cancel the status stays
				// LOADING as set by the caller. The caller's cancellation check then decides which
				// broadcast goes out.
				if ((loadTask.isCancelled()) || (loadTask.isFailed())) {
					if (loadTask.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				}
				// With a limit of 86400000 ms, a file stamped 90000000 ms ago gives age 90000000
				// and is STALE; a timestamp in the future gives a negative age and is STALE too.
				long age = now - loadTask.timestamp;
				if ((maxAgeMilliseconds > 0) && (age < 0 || age > maxAgeMilliseconds)) {
					newStatus = PlaylistStatus.STALE;
				} else {
					// Only a fresh file yields a playlist, and AudioService is told of it before
					// the caller broadcasts the result.
					result = loadTask.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace, unlike other read
				// errors.
				newStatus = PlaylistStatus.NOT_FOUND;				
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (newStatus != null) {
				setStatus(newStatus);
			}
			
			return result;
		}
		
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus constant name,
	 * because valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs == null) {
			return result;
		}
		
		// The contains check means valueOf only sees a string this service stored; the UNKNOWN
		// default is never used.
		if (prefs.contains(PREFERENCE_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		// A null playlist or a null or empty filename skips the save entirely and falls through to
		// the failure path below.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the save task in loadTask lets a cancel request reach it, while onDestroy
			// leaves it running as long as the status is SAVING.
			this.loadTask = new Playlist.PlaylistFile(playlist);
			if (loadTask == null) {
				return;
			} else {
				try {
					loadTask.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when the preconditions fail or save throws; the error broadcast carries the
		// filename, possibly null, and no playlist id.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set before the preferences, and commit writes synchronously, so a status check
	 * made right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String errFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status, so each caller sets the error status
		// before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (errFile != null) {
			intent.putExtra(EXTRA_FILENAME, errFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work without a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Pending or running load tasks are marked cancelled, but a save in progress is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 24 hours (86400000 ms) count as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default 24 hrs
                if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
    				final Playlist playlist = loadPlaylist(filename, maxAge);
    				// Cancellation is checked before the null result, so a cancelled load reports
    				// CANCELLED_LOADING through the error broadcast rather than
    				// PLAYLIST_NOT_LOADED.
    				if ((cancelled) || ((loadTask != null) && loadTask.isCancelled()) || (expandTask != null) && expandTask.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
    				} else if (playlist == null) {
    	                Intent msg = new Intent();
    	                msg.setAction(PLAYLIST_NOT_LOADED_ACTION);
    	                msg.addCategory(Intent.CATEGORY_DEFAULT);
    	                // Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING if the loader
    	                // was cancelled after the header.
    	                msg.putExtra(EXTRA_STATUS, status.name());
    	                msg.putExtra(EXTRA_FILENAME, filename);
    	                broadcaster.sendBroadcast(msg);
    	        	} else {
    					if (playlist != null) {
    						// Load was successful so make it current
    		                Intent msg = new Intent();
    		                msg.setAction(PLAYLIST_LOADED_ACTION);
    		                msg.addCategory(Intent.CATEGORY_DEFAULT);
    		                // The playlist is made current before the broadcast so receivers can
    		                // fetch it with getCurrentPlaylist.
    		                currentPlaylist = playlist;
    		                msg.putExtra(EXTRA_FILENAME, filename);
    		                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		                broadcaster.sendBroadcast(msg);
    	            	}
    				}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	Playlist newPlaylist = null;
            	String playlistId = null;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		playlistId = playlist.id;
            		// Each of these ids must name a string-array resource, because getStringArray
            		// is called on every one of them below.
            		int filesRsid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesRsid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsRsid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesRsid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean saveAfterExpanding = false;
            		// An empty filename turns saving off; a null filename still reads the flag,
            		// and saving then fails with ERROR_SAVING.
            		if (!"".equals(filename)) {
            			saveAfterExpanding =  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
        			String[] files;
        			String[] titles;
        			String[] descriptions;
        			String[] trackTypes;
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
					} else if (playlist == null) {
					} else {
						Resources res = getResources();
						if (res == null) {
							
						} else {
	            			expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expandTask == null) {
		            			
		            		} else {
		            			// Expand the playlist
		            			files = res.getStringArray(filesRsid);
		            			titles = res.getStringArray(titlesRsid);
		            			descriptions = res.getStringArray(descriptionsRsid);
		            			trackTypes = res.getStringArray(trackTypesRsid);
		            			
		            			// Copy properties to the expand task
		            			expandTask.category = playlist.category;
		            			expandTask.author = playlist.author;
		            			expandTask.description = playlist.description;
		            			expandTask.imageUrl = playlist.imageUrl;
		            			// The source playlist's folder becomes the builder's storage key,
		            			// so the expanded playlist keeps the same storage location.
		            			expandTask.storageKey = playlist.folder;
		            			
		            			// The four arrays are handed to the builder together, and build
		            			// produces the expanded playlist.
		            			newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
            		}
					// Cancellation during building wins over a built result, which is then dropped
					// and not made current.
					if ((expandTask != null) && (expandTask.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
    					AudioService.onPlaylistExpanded(playlist);
    	            	if (newPlaylist != null) {
    						// Expanding was successful so make it current
    		                Intent msg = new Intent();
    		                msg.setAction(PLAYLIST_EXPANDED_ACTION);
    		                msg.addCategory(Intent.CATEGORY_DEFAULT);
    		                // Made current before broadcasting, and only afterwards saved, so a
    		                // save failure still leaves the expanded playlist current.
    		                currentPlaylist = newPlaylist;
    		                msg.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
    		                broadcaster.sendBroadcast(msg);
    	            	}
    	            	if (saveAfterExpanding) {
    	            		savePlaylist(newPlaylist, filename);
    	            	}
					} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
					}
	            }
            	
            } else if (ACTION_SAVE.equals(action)) {
            	// With no current playlist, savePlaylist moves straight from SAVING to
            	// ERROR_SAVING and broadcasts an error.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = currentPlaylist;
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// Runs on the main thread while the worker may be busy, so the flag and task
            	// states reach the running request; the cancel intent is still queued by
            	// super.onStartCommand and ignored by onHandleIntent.
            	cancelled = true;
            	// Cancel load task
            	if (loadTask != null) {
            		loadTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            	}
            	// Cancel expand task
            	if (expandTask != null) {
            		expandTask.cancel();
            	}
            	// Asks the service to stop, which leads to onDestroy and its own cancellation of
            	// unfinished tasks.
            	stopSelf();
            } 
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
