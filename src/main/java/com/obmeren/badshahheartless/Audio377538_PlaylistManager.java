/*
 * An IntentService that handles LOAD, EXPAND and SAVE actions one at a time on its worker thread.
 * LOAD reads a playlist file, checks its age and publishes it as the static current playlist.
 * EXPAND builds a new playlist from the current one plus four string-array resources, and can save
 * it. SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so static helpers can query progress, and each outcome
 * goes out as a local broadcast; a CANCEL intent is caught in onStartCommand before it is queued.
 */
package com.obmeren.badshahheartless;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obmeren.badshahheartless.Playlist.PlaylistBuilder;
import com.obmeren.badshahheartless.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist file and sends broadcast intents
 * about the outcome.
 */
public class Audio377538_PlaylistManager extends IntentService
{
	/**
	 * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file and builder in progress are kept so onStartCommand and onDestroy, on the main
	 * thread, can cancel them; volatile makes the worker thread's writes visible there.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistBuilder playlistBuilder;
	/**
	 * Set by a CANCEL intent and never cleared in this code.
	 */
	private volatile boolean cancelled;
	/**
	 * Created in onCreate, before any intent is handled.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives the service instance; LOAD and EXPAND replace it, while SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent lacking the extra
	 * would get the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio377538_PlaylistManager.class);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data, a missing file or an I/O error. Cancel
	 * leaves the status as LOADING; the other cases set it here.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the file's
				// computed age.
				final long nowMillisecs = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled())
				{
					// Loading was cancelled
				}
				else if (playlistFile.isFailed())
				{
					// Loading did not complete
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					final long ageMillisecs = nowMillisecs - playlistFile.timestamp;
					// Example: max age 86,400,000 ms with a timestamp 90,000,000 ms old gives
					// STALE; a timestamp in the future gives a negative age and is stale too; a
					// max age of 0 or less accepts any age.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status is FRESH before AudioService is notified; currentPlaylist is set
						// later, in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// Caught before the general IOException, which it extends, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when none has been stored.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences name is the prefix cut at its last '.', i.e. without the trailing dot,
		// matching the name setStatus writes to.
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
	 * broadcast.ERROR; extra keys use a separate literal prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.obmeren.badshahheartless.Audio377538.PlaylistManager.";
	}

	public Audio377538_PlaylistManager()
	{
		// The name labels the worker thread IntentService creates.
		super("Audio377538_PlaylistManager");
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean saved = false;
		// A null playlist or a null or empty filename skips the write and leaves saved false,
		// giving ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME",
							filename);
					broadcaster.sendBroadcast(intent);
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					// Fall out to send error intent
				}
			}
			else
			{
				return;
			}
		}
		// Reached with saved false after bad input or an IOException; the error broadcast carries
		// the filename, which may be null.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The stored name is read back by readStatus through valueOf.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
				getActionPrefix().lastIndexOf('.')), MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first; filename and id
	 * extras appear only when non-null, LOAD errors sending a filename and EXPAND errors an id.
	 */
	private void broadcastError(final String filename,
			final String expandedPlaylistId)
	{
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", filename);
		}
		if (expandedPlaylistId != null)
		{
			intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID",
					expandedPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so any component can call them with a
	 * context.
	 */
	static boolean isExpanding(final ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper c)
	{
		final PlaylistStatus playlistStatus = readStatus(c);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled when the service is destroyed, letting the write
		// finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isPending()
				|| playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is stored before the filename is checked, so observers see the request
				// started.
				setStatus(PlaylistStatus.LOADING);
				// Load filename
				final String filename = intent.getStringExtra(
						"com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME");

				// Load only if data younger than this can be found
				final long maxAgeMillisecs = intent.getLongExtra(
						"com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS",
							24*60*60*1000L);

				if (filename != null && !"".equals(filename))
				{
					// Null means cancelled, stale, missing or failed; the status tells which.
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If cancelled during or after loading, make sure
					// broadcast error is sent
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
									|| (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						// Checked before the result, so a playlist loaded just as CANCEL arrived
						// is dropped and currentPlaylist keeps its old value.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Broadcast playlist loaded intent
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can fetch it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra(
									"com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast intent that new playlist had not been loaded
						// (the status extra tells why)
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME",
								filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without touching the
					// file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist
				Playlist expandedPlaylist = null;
				// The expansion works on this local reference even if currentPlaylist changes
				// meanwhile.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				boolean save = false;
				String expandedFilename = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each of the four array ids defaults to 0 when the extra is absent, so
					// callers must supply all of them.
					final int filesResId = intent.getIntExtra(
							"com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					expandedFilename = intent.getStringExtra(
							"com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename that is not empty; a null filename
					// passes this test and then ends in ERROR_SAVING inside savePlaylist.
					save = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(
									"com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The builder copies the current playlist's id, title and
								// metadata, with folder becoming storageKey.
								playlistBuilder = new PlaylistBuilder(
										playlist.id, playlist.title);
								if (playlistBuilder != null)
								{
									final String[] filenames = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistBuilder.author = playlist.author;
									playlistBuilder.category = playlist.category;
									playlistBuilder.description = playlist.description;
									playlistBuilder.imageUrl = playlist.imageUrl;
									playlistBuilder.storageKey = playlist.folder;
									expandedPlaylist = playlistBuilder.addTracks(filenames, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
				}

				// If cancelled while the playlist was being expanded,
				// make sure cancelled intent is sent anyway
				if (playlist != null && playlistBuilder != null && playlistBuilder.isCancelled())
				{
					// A builder cancelled during build discards its result, even if one was
					// returned.
					expandedPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before currentPlaylist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null)
					{
						// Broadcast playlist expanded intent
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.obmeren.badshahheartless.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (save)
					{
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, expandedFilename);
					}
				}
				else
				{
					// Reached when there is no current playlist or the builder returned null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if ((getActionPrefix()
					+ "action.SAVE").equals(action))
			{
				// Set again inside savePlaylist for valid input; invalid input moves straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(
								"com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME"));
			}
			else if ((getActionPrefix()
					+ "action.CANCEL").equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL reaches the running task at once
	 * instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId)
	{
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
			if (playlistBuilder != null)
			{
				playlistBuilder.cancel();
			}
			// Stopping the service ends the worker looper in onDestroy, so intents still queued
			// behind the current one are not handled.
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
