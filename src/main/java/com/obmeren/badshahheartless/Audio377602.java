/*
 * Runs an audio playlist screen: a RecyclerView of tracks with play, pause, previous, next, seek,
 * shuffle and repeat controls, while playback is delegated to a bound AudioService that the
 * activity drives by sending it action intents. The playlist is built straight from resource
 * arrays, or comes from a playlist manager service that loads, expands and saves it and answers
 * with local broadcasts; PlaylistManagerReceiver turns those broadcasts into the playlist field
 * and adapter, and AudioServiceReceiver mirrors playback state into the controls. onStart binds
 * the service and registers the receivers, and onStop undoes both. Shuffle and repeat choices live
 * in a named SharedPreferences file and are pushed to both the activity's and the service's
 * playlist. Row context menus fetch track info into a dialog, share a track, manage cached
 * downloads, or set a track as ringtone, notification or alarm sound after write-settings and
 * storage permission steps.
 */
package com.obmeren.badshahheartless;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to its own control buttons and also serves as the PlaylistAdapter's
 * track-select and context-menu listener, so row taps and long presses on the list come back into
 * this class.
 */
public class Audio377602 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Cache file name handed to the cache service's loadIfNotFound when cacheConnection connects.
	 */
	private String baseCacheFile = "Audio377602_cache.dat";
	/**
	 * File name passed to the playlist manager for every load, save and expand request, and for
	 * the load intent attached to autoplay downloads, so all of them refer to the same stored
	 * playlist.
	 */
	private static String PLAYLIST_FILENAME = "Audio377602_playlist.json";
	/**
	 * Storage key given to the PlaylistBuilder both when expanding and when building from
	 * resources, so playlists built either way share one key.
	 */
	private static String PLAYLIST_PREFIX = "Audio377602/playlist_844566_686881_377602";
	
	/**
	 * Hold a sound-setting request (one of the SOUND_SET_* codes and a playlist index) across the
	 * write-settings and storage permission round trips; -1 in either means no request is pending,
	 * and every path that ends a request resets both.
	 */
	private int pendingAction = -1;
	private int pendingTrack = -1;
	/**
	 * Last text given to setTrackTitle. Several checks compare it with the no_track string to
	 * decide whether a title may be overwritten or blanked, and it is saved and restored with the
	 * instance state.
	 */
	private String statusText;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receivers are registered with and removed from this in-process broadcast manager in onStart
	 * and onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * On connect, either hands the activity's playlist to an idle service or adopts the service's
	 * own instance when both describe the same playlist, then runs any auto-play request and
	 * refreshes the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference to the service; the null checks that follow allow
			// get() to come back empty.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updatePlaybackControls();
			// When the service is already paused on this playlist, the current-time label is set
			// blinking to show the paused state.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
					progressBlinker.start();
			}
			if (playlist != null && audioService != null)
			{
				Playlist svcRef = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this activity's playlist
				// without auto-starting, so nothing plays until asked.
				if (svcRef == null || svcRef.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(svcRef))
				{
					// Same playlist as the service: the activity switches to the service's
					// instance so both share current index and state, and the adapter is rebound
					// to it. If the service holds a different non-empty playlist, neither branch
					// runs and the service keeps it.
					playlist = svcRef;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null)
						playlistAdapter.setPlaylist(svcRef);
				}
				// A specific track from the launch intent wins over autoPlayPending; both are
				// cleared afterwards so the request runs only once per connection.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed from the stored preferences, which may differ from what the
			// service playlist carried.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			// bindRequested stays true here, so onStart does not bind again until onStop has
			// unbound and cleared it.
			serviceBound = false;
		}		
	};
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * bindRequested is set as soon as bindService is called, and onStop unbinds when either is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Track index read from the AutoPlayTrackKey extra of the launching intent; -1 means no track
	 * should start automatically.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * Both tints start with the same value and are replaced in applyThemeColors; defaultTint
	 * colours the buttons and texts, activeTint the shuffle and repeat indicators.
	 */
	private int defaultTint = -536870913;
	private int activeTint = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	
	/**
	 * Keeps audioCacheService and cacheBound in step with the cache service connection; on connect
	 * it gives the service its current file name and asks it to load this activity's cache file if
	 * needed.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNotFound(baseCacheFile);
		}
		
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * pendingLoader is dropped whenever the cache service disconnects.
	 */
	private boolean cacheBound;
	private AudioCacheController pendingLoader;
	private AudioCacheService audioCacheService;
	
	/**
	 * Reconciles each playlist item's cache record with the files on disk and with what the audio
	 * service is playing, off the UI thread, and returns whether any record changed so
	 * onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * doInBackground dereferences this field at once, so it must be assigned before the task
		 * is executed.
		 */
		Audio377602 activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Set by any branch that alters a cache record; it is the only thing returned to the
			// UI thread.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Network state is sampled once per run, so every item in one pass is judged
				// against the same Wi-Fi and mobile-data values.
				boolean onWifi = CacheSettings.isWifiConnected();
				boolean mobileEnabled = CacheSettings.isMobileDataEnabled();
				if (activity.audioService != null)
				{
					// When the service is playing some other playlist, an empty item stands in for
					// the current one so that no row of this playlist counts as the current track.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < nItems; ++trackIndex)
					{
						// Checked on every item so that the cancel issued in onStop ends the loop
						// promptly.
						if (isCancelled())
							break;
						
						AudioItem listItem = activity.playlist.getItem(trackIndex);					
						if (listItem == null)
							continue;
						
						String uri = listItem.uri;
						boolean isCurrentTrack = listItem.isSameAs(currentItem);
						//
						// Handle flagged tracks
						//
						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// A flagged item keeps its flag only when on Wi-Fi and its cached
							// file, named by a non-empty fileName, exists; for example a flagged
							// item checked off Wi-Fi gets its flag cleared and marks the pass as
							// changed.
							if (cacheItem.flagged)
							{
								boolean hasItem = false;
								if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (file.exists())
										hasItem = true;
								}
								if (!hasItem)
								{
									activity.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else
							{
								//
								// Handle actively cached items (that were not flagged)
								//
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// An unflagged DOWNLOADED item becomes flagged when its file
									// is found on Wi-Fi, otherwise its state is reset to NONE;
									// either outcome counts as a change.
									boolean hasItem = false;
									if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0)
									{
										File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
										if (file.exists())
											hasItem = true;
									}
									if (hasItem)
									{
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
							//
							// Handle in-progress transfers
							//
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads are resubmitted only when mobile data is enabled
							// and the item is cacheable and not a live stream; an item marked
							// PLAYING or STREAMING that is no longer the current track is set to
							// STOPPED.
							if (mobileEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (listItem.isCacheable() && !listItem.type.isLiveStream())
									activity.audioCacheService.queueDownload(listItem.uri);
							}
							else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
							{
								//
								// The item is playing / streaming but no longer the current track
								//
								if (!isCurrentPlaylist || !isCurrentTrack)
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						//
						// Handle the case where this is the current audio track
						// if audio service is active.
						//
						if (isCurrentPlaylist && isCurrentTrack)
						{
							// Runs for the current track even when it has no cache record yet:
							// playing gives STREAMING or PLAYING depending on the service, paused
							// gives PAUSED, any other service state leaves the record alone.
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									newState = CacheItem.CacheState.STREAMING;
								else
									newState = CacheItem.CacheState.PLAYING;
								activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without an audio service only the flag and DOWNLOADED reconciliation runs;
					// items with no cache record are skipped and no playback states are touched.
					int nItems = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < nItems; ++trackIndex)
					{
						if (isCancelled())
							break;
						
						AudioItem listItem = activity.playlist.getItem(trackIndex);					
						if (listItem == null)
							continue;
						
						String uri = listItem.uri;
						if (!activity.audioCacheService.containsItem(uri))
							continue;
						
						CacheItem cacheItem = activity.audioCacheService.getItem(uri);
						if (cacheItem.flagged)
						{
							boolean hasItem = false;
							if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0)
							{
								File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
								if (file.exists())
									hasItem = true;
							}
							// The file is still present, so the flag stays and this item does not
							// count as a change.
							if (hasItem)
								continue;
							activity.audioCacheService.setItemFlag(uri, false);
							changed = true;
						}
						else
						{
							//
							// Handle actively cached items (that were not flagged)
							//
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean hasItem = false;
								if (onWifi && activity.audioCacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0)
								{
									File file = new File(activity.audioCacheService.getItemPath(cacheItem.fileName));
									if (file.exists())
										hasItem = true;
								}
								if (hasItem)
								{
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else
								{
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			// Boxed result delivered to onPostExecute on the UI thread.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The list is redrawn only for a run that finished uncancelled and changed at least
			// one record.
			if (!isCancelled() && result && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Mirrors broadcasts from the audio service into the controls, title and list while this
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	// Broadcasts about a playlist other than the one shown here are ignored entirely, so
	    	// another screen's playback does not move these controls.
	    	if (!isPlayingCurrentPlaylist())
	    		return;

	    	if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action))
	    	{
	    		String stateStr = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
	    		intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
	    		// Enum.valueOf throws when the state extra is missing or names no PlaybackState
	    		// constant.
	    		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
	    		switch (state)
	    		{
	    			// Preparing: shows the service's title, the pause button, a steady time label
	    			// and a zeroed seek bar before playback starts.
	    			case Preparing:
	    				if (audioService != null)
		    				setTrackTitle(audioService.getTrackTitle());
	    				updatePlayPauseButtons(true);
	    				startTitleBlink();
	    				if (seekBar != null)
	    				{
	    					seekBar.setProgress(0);
	    				}
	    				setCurrentTimeText("0:00");
	    				break;
	    			// Stopped: resets progress and shows the play button; the title is blanked
	    			// unless it already shows the no_track text.
	    			case Stopped:
	    				resetProgress();
	    				updatePlayPauseButtons(false);
	    				startTitleBlink();
	    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	    					setTrackTitle("");
	    				break;
	    			case Playing:
	    				updatePlaybackControls();
	    				updatePlayPauseButtons(true);
	    				startTitleBlink();
	    				break;
	    			// Paused: the current time starts blinking, and it stays blinking until a
	    			// later state calls startTitleBlink.
	    			case Paused:
	    				updatePlayPauseButtons(false);
	    				if (progressBlinker != null)
	    					progressBlinker.start();
	    				break;
	    			default:
	    				break;
	    		}
	    		
	    		// Every state change redraws the rows so per-row playback indicators follow the
	    		// service.
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    	else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action))
	    	{
	    		if (seekBar != null)
	    		{
		    		// Missing position extra reads as 0, which moves the bar and label to the
		    		// start.
		    		int pos = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(pos);
		            setCurrentTimeText(TimeFormatter.formatTime(pos));
	    		}
	    	}
	    	else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	    	{
	    		String nowPlayingText = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
	    		if (nowPlayingText == null || nowPlayingText.length() == 0)
	    			nowPlayingText = getString(R.string.no_track);
	    		else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
	    					&& statusText != null && !statusText.equals(getString(R.string.no_track)))
	    				nowPlayingText = "";
	    		// An empty or missing text becomes no_track; a real text is replaced by an empty
	    		// title when the service is stopped and the title currently shows something other
	    		// than no_track, keeping the stopped screen blank.
	    		setTrackTitle(nowPlayingText);
	    	}
	    	else if ("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(action))
	    	{
	    	}
	    	else if ("com.obmeren.badshahheartless.broadcast.ERROR".equals(action))
	    	{
	    		// Error messages replace the title; a broadcast without a message leaves it
	    		// unchanged.
	    		String message = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
	    		if (message != null)
	    			setTrackTitle(message);
	    	}
	    }
	}

	/**
	 * Registered nowhere in this class; its receive method takes no action.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    }
	}

	/**
	 * Turns playlist manager results into the activity's playlist, adapter and mode indicators,
	 * and chains a failed load into an expand request.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	// A stored playlist finished loading.
	    	if ("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
	    	{
	    		// Computed before the playlist field is replaced, so it compares the service's
	    		// playlist with the old one: the service is reset to the new list only if it had
	    		// none or was on this screen's playlist.
	    		boolean resetService = audioService != null
	    			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	    		// The modes stored in preferences are read before the swap and forced onto the
	    		// loaded playlist, so the user's current choices win over whatever the stored file
	    		// carried.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		
	    		Playlist loadedPlaylist = Audio377602_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null)
	    		{
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			// Lets a loaded playlist pick up the service's current track and state before
	    			// the adapter shows it.
	    			syncWithServicePlaylist(playlist);

	    			refreshPlaylistAdapter();
	    			updateShuffleIndicator(getShuffleMode());
	    			updateRepeatIndicator(getRepeatMode());
	    			// Saving right after a load writes the overridden shuffle and repeat modes
	    			// back to the playlist file.
	    			savePlaylist();
	    			if (resetService)
	    			{
	    				audioService.setPlaylist(playlist);
	    				audioService.startIndex = 0;
	    			}
	    			updatePlaybackControls();
	    			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
	    			{
	    				if (progressBlinker != null)
	    					progressBlinker.start();
	    			}
	    		}
	    	}
	    	else if ("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
	    	{
	    		// No stored playlist could be used, so the playlist is rebuilt from resources; the
	    		// expand reply arrives later as PLAYLIST_EXPANDED or ERROR.
	    		expandPlaylist();
	    	}
	    	else if ("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
	    	{
	    		// Handled like a load, except that no save request is sent here, because
	    		// expandPlaylist already asks the manager to save after expanding.
	    		boolean resetService = audioService != null
	    			&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		
	    		Playlist loadedPlaylist = Audio377602_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null)
	    		{
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncWithServicePlaylist(playlist);

	    			refreshPlaylistAdapter();
	    			updateShuffleIndicator(getShuffleMode());
	    			updateRepeatIndicator(getRepeatMode());
	    			if (resetService)
	    			{
	    				audioService.setPlaylist(playlist);
	    				audioService.startIndex = 0;
	    			}
	    		}
    			// Runs even when the manager has no current playlist, so the refresh spinner never
    			// stays on after an expand reply.
    			stopRefreshAnimation();
	    	}
	    	else if ("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
	    	{
	    	}
	    	else if ("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.ERROR".equals(action))
	    	{
	    		// Only an expand failure needs UI work here: it stops the refresh spinner that
	    		// expandPlaylist started.
	    		String val = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
	    		if (val != null)
	    		{
	    			// valueOf throws when the status names no PlaylistStatus constant.
	    			PlaylistStatus status = PlaylistStatus.valueOf(val);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
	    				case ERROR_EXPANDING:
	    					stopRefreshAnimation();
	    					break;
						default:
							break;
					}
	    		}
	    	}
	    }
	}

	/**
	 * Created with the activity, so posted runnables run on the thread whose looper it bound to,
	 * which lets showTrackInfo be called from background callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Contents of the track info dialog: filled by showTrackInfo, read by onPrepareDialog, and
	 * saved and restored with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
    private int toolbarColor;
	/**
	 * Item whose info is being fetched and the task fetching it; both are cleared when the result
	 * is shown, the progress dialog is cancelled or the activity is destroyed.
	 */
	AudioItem pendingItem;
	LoadTask pendingTask;
	/**
	 * Compared against a stream's uri in hasNewHtml to choose between a new network fetch and
	 * showing an empty result; volatile because it may be read off the UI thread.
	 */
	volatile String lastHtml;
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Created in the constructor; its runnable toggles the current-time label while playback is
	 * paused.
	 */
	private Blinker progressBlinker;
	private boolean blinkVisible = false; 
	/**
	 * True when the track list can be expanded by the playlist manager; it enables refresh, the
	 * save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Switches that decide which context-menu entries onCreateTrackContextMenu adds and which
	 * selections onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Toast toast = null;
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Set while the framework asks for a retained instance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private PlayerType playerType = PlayerType.STREAM;

	private static boolean enabled = true;
	private static ParentChecker themeChecker = new ParentChecker();

	private int appLabelId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Remembers a request to show the refresh spinner made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is available.
	 */
	private boolean refreshProgressActive;
	/**
	 * Keeps the refresh menu item; without it the item is removed from the menu.
	 */
	private boolean needsRefresh;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	boolean showingTrackInfo;

	/**
	 * Polls the service once per second while it is playing: each run updates the bar and label
	 * and posts itself again only if playback continues, so it stops on its own after pause or
	 * stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int pos = audioService.getPosition();
				// A position of -1 is shown as 0:00 instead of a formatted time.
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	public Audio377602()
	{
		super();
		// The blinker's runnable flips the current-time label between visible and invisible on
		// each call and records the new state in blinkVisible.
		progressBlinker = new Blinker(new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);	
					blinkVisible = !blinkVisible;			
				}
			}
		});		
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio377602_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	/**
	 * Clears the pending fetch at once, then does all dialog work in a runnable posted to the
	 * handler, so a callback on any thread can deliver a result.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		pendingTask = null;
		pendingItem = null;
		
    	if (handler != null)
    	{
    		// Removing the progress dialog first means it is recreated, and its fetch started
    		// again, the next time it is shown.
    		handler.post(new Runnable()
    		{
    			public void run()
    			{
    				removeDialog(DIALOG_GETTING_TRACK_INFO);
    				// LoadResult.empty() and null both mean no stream metadata, so only the item's
    				// own title is shown and the stream section stays empty.
    				if (result != null && result != LoadResult.empty())
    				{
    					String newline = System.getProperty("line.separator");
    					
    					// A current song title is appended below the item title after a blank
    					// line; for example "Radio" with song "Tune" becomes "Radio", newline,
    					// newline, "Tune".
    					if (result.getSongTitle().length() > 0)
    					{
    						trackInfoTitle = item.title + newline + newline + result.getSongTitle();
    					}
    					else
    					{ 
    						trackInfoTitle = item.title;
    					}

    					// Any non-zero online value counts as online.
    					String onlineString = 
    						(result.online != 0) ? getString(R.string.metadata_status_online) 
    										: getString(R.string.metadata_status_offline);
    					
   						StringBuilder stringBuilder = new StringBuilder();
    					
           				stringBuilder.append(onlineString);
           				stringBuilder.append(newline);
           				stringBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
        				stringBuilder.append(newline);
        				stringBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
    					stringBuilder.append(newline);
        				stringBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
    					stringBuilder.append(newline);
            			stringBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
    					
            			trackInfoShoutcast = stringBuilder.toString();
    				}
    				else
    				{
    					trackInfoTitle = item.title;
    					trackInfoShoutcast = "";
    				}
   					
   					// Artist, album and year are always blanked here, so onPrepareDialog hides
   					// those three sections for every item shown through this path.
   					trackInfoArtist = "";
   					trackInfoAlbum = "";
   					trackInfoYear = "";
   					
   					trackInfoDescription = item.description;
   					
	    			// New content always opens scrolled to the top; only a restored instance
	    			// brings back a saved offset.
	    			trackInfoScrollY = 0;
					showingTrackInfo = true;
    				// showDialog reuses the managed dialog and calls onPrepareDialog, which copies
    				// the fields above into its views.
    				showDialog(DIALOG_TRACK_INFO);

    				hasNewHtml(item.uri);
    			}
        	});
    	}
	}
	
	// Called by the track-info callbacks Audio377602TrackInfoCallback and Audio377602PlainTrackInfo
	void clearTrackInfoTask()
	{
		pendingTask = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	void clearPendingTrackInfoItem()
	{
		pendingItem = null;
	}
	
	/**
	 * True only for a non-null url that differs from lastHtml; for example with lastHtml null any
	 * real url counts as new, while a null url never does.
	 */
	private boolean hasNewHtml(String url)
	{
		if (url != null && !url.equals(lastHtml))
		{
			return true;
		}
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its children; closing or cancelling clears
			// showingTrackInfo so later prepares leave the views alone.
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
					
				dialog = builder.create();
				break;
			}
			// Indeterminate progress shown while track info loads; cancelling it cancels the
			// running task, clears pending state and removes the dialog so the next showDialog
			// recreates it.
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null; 
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				dialog = progressDialog;
				break;
			}
			// Any other id is left to the base activity.
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Views are filled only while the dialog is meant to be showing; each optional
				// section is a heading, a rule and a text, shown together when its string is
				// non-empty and hidden together otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// A missing or empty title falls back to the track_has_no_title string.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0)
							textView.setText(getString(R.string.track_has_no_title));
						else
							textView.setText(trackInfoTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
						
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
						
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
						
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
						
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
	   						// Restoring the scroll offset is posted so it runs after the new
	   						// description text has been laid out; an immediate scroll could be
	   						// clipped to the old content height.
	   						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								final ScrollView scroll = scrollView;
								scrollView.post(
										new Runnable()
									    {
									        public void run()
									        {
									            scroll.scrollTo(0, trackInfoScrollY);
									        }
									    }
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
						
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Preparing this dialog is what starts the fetch, so a restored instance with a
				// saved pendingItem restarts it when the dialog is shown again.
				final AudioItem listItem = pendingItem;
				
				if (listItem != null)
				{
				   	// Live streams go to DownloadInfoTask when their uri differs from lastHtml;
				   	// otherwise the dialog is shown at once with an empty result.
				   	if (listItem.type.isLiveStream())
					{
						if (hasNewHtml(listItem.uri))
						{
				   			pendingItem = listItem;
				   			DownloadInfoTask.LoadCallback listener = new Audio377602StreamInfoCallback(this, listItem);
				   			DownloadInfoTask downloadTask = new DownloadInfoTask(listener);
				   			pendingTask = downloadTask;
				   			downloadTask.execute(new String[]{listItem.uri});
						}
						else
						{
		   		    		showTrackInfo(listItem, LoadResult.empty());
						}
					}
					else
					{
			   			// Non-stream items are read from an asset file descriptor when they are
			   			// assets, otherwise from their uri by FileInfoLoader; both report through
			   			// the same callback.
			   			pendingItem = listItem;
			   			DialogCallback listener = new Audio377602TrackInfoCallback(this, listItem);
				   		if (listItem.isAsset())
				   		{
				   			AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				   			pendingTask = assetTask;
				   			try
				   			{
				   				String path = listItem.uri;
							    // Assets live under the playlist's folder when it has one; for
							    // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
							    String base = playlist != null ? playlist.folder : null;
							    if (base != null && !"".equals(base))
							    	path = base + "/" + path;
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
				   			catch (IOException e1)
							{
								// If the asset cannot be opened, pending state is cleared and the
								// item's own details are shown without metadata.
								e1.printStackTrace();
								
								pendingTask = null;
								pendingItem = null;
					    		if (handler != null)
					    		{
					    			handler.post(new Audio377602PlainTrackInfo(this, listItem));
					    		}
							}
				   		}
				   		else
				   		{
				   			FileInfoLoader fileTask = new FileInfoLoader(listener);
				   			pendingTask = fileTask;
				   			fileTask.execute(new String[]{listItem.uri});
			   			}
					}
				}
				else
				{
		    		if (handler != null)
		    		{
		    			handler.post(new Audio377602TrackInfoUnavailable(this));
		    		}
				}
				break;
			}
		}
	}
	
	/**
	 * Inflates the list menu, pins share as an always-visible action or removes it, and keeps the
	 * refresh item only when refreshing is possible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
        if (needsRefresh)
        {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	// A spinner requested before the menu existed is started now that refreshMenuItem is
        	// known.
        	if (refreshProgressActive)
        		startRefreshAnimation();
        }
        else
        {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
	     int itemId = item.getItemId();
	     boolean handled = false;
	     
	     switch (itemId)
	     {
	     	// Share text comes from the service's current track title plus its uri for remote
	     	// items, otherwise from the playlist's current item, and finally from the app label;
	     	// for example a service title "Song" on a remote item yields the listening_to text
	     	// followed by a space and the uri.
	     	case R.id.share:
				{
					String shareText = "";
					if (audioService != null && audioService.hasTrack())
					{
						String nowPlayingText = audioService.getTrackTitle();
						if (nowPlayingText != null && nowPlayingText.length() > 0
									&& !nowPlayingText.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, nowPlayingText);
						
						AudioItem listItem = audioService.getCurrentItem();
						if (listItem != null && listItem.isRemote())
						{
							if (shareText.length() > 0)
								shareText += " ";
							shareText += listItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						// Only reached when the playlist has a current index, so getCurrentItem
						// has an entry to return.
						AudioItem listItem = playlist.getCurrentItem();
						shareText = buildNowPlayingText(listItem);
					}
					if (shareText.length() == 0)
						shareText = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(intent);
				}
	    			handled = true;
	    			break;
	    	// Refresh saves the list position and playback state first, then rebuilds the playlist
	    	// from resources; the spinner runs until the expand reply.
	    	case R.id.refresh:
	    	{
    			savePlaybackState();
    			expandPlaylist();
	    		
	    		handled = true;
	    		
	    		getAnalyticsEventName();
	    		getActivityTitleForAnalytics();
	    		break;
	    	}
	    	// Only shows a message; no scrolling happens.
	    	case R.id.goto_current_track:
	    	{
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    	}
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	    		break;
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    		break;
	    	// Each repeat choice applies only when a playlist exists; without one the item is not
	    	// marked handled here.
	    	case R.id.repeat_mode_off:
	    	{
	    		if (playlist != null)
	    		{
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    			handled = true;
	    		}
	    		break;
	    	}
	    	case R.id.repeat_mode_single:
	    	{
	    		if (playlist != null)
	    		{
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    			handled = true;
	    		}
	    		break;
	    	}
	    	case R.id.repeat_mode_all:
	    	{
	    		if (playlist != null)
	    		{
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    			handled = true;
	    		}
	    		break;
	    	}
	    	// Stopping is a start command carrying the service's own stop action, so the service
	    	// handles it whether or not it is bound.
	    	case R.id.stop:
	    	{
            	if (audioService != null)
            	{
            		String action2 = audioService.getStopAction();
            		Intent intent = new Intent(action2, null, this, audioService.getClass());
            		startService(intent);
            	}
        		handled = true;
	    		break;
	    	}
	     }
	     
	     // True when handled here or by the base class, false only when neither took the item.
	     if (!handled && !super.onOptionsItemSelected(item))
	    	 return false;
	     
	     return true;
	 }

	@Override
	public void onTrackSelected(int position)
	{
		//
		// This can be called on down click, so be sure we have a
		// valid item
		//
		if (position < 0)
			return;
		
		// playTrackAt does nothing when the adapter has no item at this position or the service is
		// not connected.
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
    }
	 
	/**
	 * Builds an empty automatic playlist with the current modes, stores it as the manager's
	 * current playlist, then asks the manager service to fill it from the four resource arrays and
	 * save it; the reply arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = null;

		intent = new Intent("com.obmeren.badshahheartless.Audio377602.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio377602_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = Audio377602.PLAYLIST_PREFIX;
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();

		// The manager reads the playlist from this static slot, so it must be set before the
		// service is started.
		Audio377602_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377602_track_files);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377602_track_titles);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377602_track_descriptions);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377602_track_types);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Start order matters only in that the spinner is requested right after sending;
		// stopRefreshAnimation in the reply handler clears it.
		startService(intent);
		
		startRefreshAnimation();
	}

	/**
	 * Group ids encode the action and item ids carry the row position; only groups 1 to 4 and 6
	 * are added here, while onContextItemSelected also handles 11 to 19.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Invalid positions or a missing playlist produce no menu entries at all.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry appears only on devices reporting a phone type.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
    	String appName = "Audio";
    	return appName.toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	int itemId = item.getItemId();
    	// An item id of -1 carries no row position, so it is left to the base class.
    	if (itemId == -1)
    	{
    		return super.onContextItemSelected(item);
    	}
    	
    	int groupId = item.getGroupId();
    	switch (groupId)
    	{
    		// Groups 1 to 3 set a sound: with write-settings permission the flow goes straight to
    		// the storage check, otherwise the same action and row are carried through the
    		// write-settings screen and resumed in onActivityResult.
    		case 1:
    			if (ringtoneEnabled)
    			{
    				if (canWriteSettings())
    					ensureStoragePermissionThenSet(SOUND_SET_RINGTONE, itemId);
    				else
    					requestWriteSettingsPermission(SOUND_SET_RINGTONE, itemId);
    			}
    			break;
    		case 2:
    			if (notificationEnabled)
    			{
    				if (canWriteSettings())
    					ensureStoragePermissionThenSet(SOUND_SET_NOTIFICATION_SOUND, itemId);
    				else
    					requestWriteSettingsPermission(SOUND_SET_NOTIFICATION_SOUND, itemId);
    			}
    			break;
    		case 3:
    			if (alarmEnabled)
    			{
    				if (canWriteSettings())
    					ensureStoragePermissionThenSet(SOUND_SET_ALARM_SOUND, itemId);
    				else
    					requestWriteSettingsPermission(SOUND_SET_ALARM_SOUND, itemId);
    			}
    			break;
    		// Shares the selected row's own details, not the playing track, falling back to the
    		// app label when the row yields no text.
    		case 4:
    			if (shareEnabled)
    			{
    				Intent intent = null;
    				if (playlist != null)
    				{
    					AudioItem listItem = playlist.getItem(itemId);
    					if (listItem != null)
    					{
    						String shareText = buildNowPlayingText(listItem);
    						if (shareText.length() == 0)
    							shareText = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));
    						
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
    					}
    					else
    					{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    					}
    				}
    				else
    				{
    					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    				}

    				if (intent != null)
					    startActivity(intent);
    			}
    			break;
    		case 6:
			{
				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null)
					{
						listItem.type.isLiveStream();
						// Setting pendingItem before showDialog is required: onPrepareDialog reads
						// it to decide what to fetch.
						pendingItem = listItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Downloads the track and plays it when the download completes: a PLAY intent for this
			// row is wrapped in a PendingIntent and handed to the cache service, directly when
			// bound or through a DOWNLOAD start intent otherwise.
			case 11:
			{
				//
				// Download AUDIO item from stream
				//
				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(itemId);
					// Live streams and non-cacheable items are silently ignored.
					if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code, so one created for another
						// download is not matched and reused.
						int requestCode = IdGenerator.nextId();
						Playlist list = playlist;
						String listTitle = listItem.title;
						
						Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY",
												   null,
												   this,
												   AudioService.class);
	
						intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", itemId);
						intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
						
						if (list != null)
							intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", list.id);
	
						intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX",
											Audio377602_PlaylistManager.getActionPrefix());
	
						if (listTitle != null && !listTitle.isEmpty())
							intent.putExtra("com.obmeren.badshahheartless.extra.TITLE", listTitle);
				
						// A nested PendingIntent lets the service load the stored playlist by file
						// name when it starts the track.
						Intent loadIntent = Audio377602_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
	
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					
						if (pendingIntent != null)
						{
			            	// Without a bound cache service the same request goes out as a start
			            	// intent, with autoplay enabled and the play intent attached.
			            	if (audioCacheService != null)
			            	{
	            				audioCacheService.download(listItem.uri, false, true, pendingIntent);
			            	}
			            	else
			            	{
			        	    	Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
			    							    null,
			    							    getApplicationContext(),
			    							    AudioCacheService.class);
		        		    	downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", listItem.uri);
		        		    	downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
		        		    	downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", pendingIntent);
			    			    startService(downloadIntent);
			            	}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();		    			
						}
					}
				}
				break;
			}
			// Queues a cache download without playing it, through the bound service or a DOWNLOAD
			// start intent with autoplay off.
			case 12:
			{
				//
				// Download AUDIO item
				//
				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null && listItem.isCacheable() && !listItem.type.isLiveStream())
					{
		            	if (audioCacheService != null)
		            	{
		            		audioCacheService.queueDownload(listItem.uri);
		            	}
		            	else
		            	{
		        	    	Intent intent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
								    				null,
								    				getApplicationContext(),
								    				AudioCacheService.class);
	        		    	intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", listItem.uri);
	        		    	intent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
		    			    startService(intent);
		            	}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it the selection does nothing.
			case 13:
			{
				//
				// Cancel download AUDIO item
				//
				if (playlist != null && audioCacheService != null)
				{
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null)
					{
		        		audioCacheService.cancelDownload(listItem.uri);
					}
				}
				break;
			}
			// Both groups simply play the row.
			case 14:
			case 15:
			{
				//
				// Play AUDIO item from streaming server
				//
	        	playTrackAt(itemId);
	        	
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause is sent only when the row is the current track of the playlist the service is
			// playing; otherwise nothing happens.
			case 16:
			{
				//
				// Pause AUDIO item from streaming server
				//
				boolean isPlaying = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						isPlaying = true;
				}
				if (isPlaying)
				{
	        		audioService.startIndex = 0;
	        		audioService.setAutoStart(false);
	            	Intent intent = new Intent(audioService.getPauseAction(),
	    										null,
	    										this,
	    										audioService.getClass());
	            	startService(intent);
				}
				break;
			}
			// Stop follows the same rule as pause: it only affects the row that the service is
			// currently playing from this playlist.
			case 17:
			{
				//
				// Stop AUDIO item from streaming server
				//
				boolean isPlaying = false;
				if (audioService != null && playlist != null)
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						isPlaying = true;
				}

				if (isPlaying)
				{
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
	        		Intent intent = new Intent(audioService.getStopAction(),
	        									null,
	        									this,
	        									audioService.getClass());
	        		startService(intent);
				}
				break;
			}
			// Resets a row's progress: the current track is also seeked to 0, and the stored cache
			// progress becomes 0 whenever the cache service is bound; the list is redrawn only if
			// one of these ran.
			case 18:
			{
				//
				// Reset AUDIO item from streaming server
				//
				boolean handled = false;
				if (audioService != null && playlist != null)
				{
					boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
					if (isPlaying)
					{
		        		audioService.startIndex = 0;
		        		audioService.setAutoStart(false);
		        		audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
						handled = true;
					}
					if (handled)
					{
		        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        		if (adapter != null)
		        		{
		        			adapter.notifyDataSetChanged();
		        		}
					}
				}
				break;
			}
			// Deletes the cached copy, through the bound service or a DELETE start intent.
			case 19:
			{
				//
				// Delete AUDIO item
				//
				if (playlist != null)
				{
					AudioItem listItem = playlist.getItem(itemId);
					if (listItem != null)
					{
						if (audioCacheService != null)
						{
	        				audioCacheService.deleteItem(listItem.uri);
						}
						else
						{
		        	    	Intent intent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE",
									    				null,
									    				getApplicationContext(),
									    				AudioCacheService.class);
	        		    	intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", listItem.uri);
		    			    startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups go to the base class; every handled group returns true even when it
			// ended up doing nothing.
			default:
				return super.onContextItemSelected(item);
    	}
    	
    	return true;
    }

    /**
     * Builds "title (album, artist, year)" with missing parts and separators dropped and the uri
     * appended for remote items; without a title the uri alone is used. For example title "Song",
     * artist "A", year "1999" and no album give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				nowPlayingText = title;
				// The parentheses are added only when at least one of album, artist or year is
				// present.
				if (haveAlbum || haveArtist || haveYear)
				{
					nowPlayingText += " (";
					if (haveAlbum)
					{
						nowPlayingText += album;
						if (haveArtist)
							nowPlayingText += ", " + artist;
						if (haveYear)
							nowPlayingText += ", " + year;
					}
					else if (haveArtist)
					{
						nowPlayingText += artist;
						if (haveYear)
							nowPlayingText += ", " + year;
					}
					else if (haveYear)
					{
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote())
				{
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			}
			else
			{
				// In the untitled case the uri is used whether or not the item is remote; a null
				// item or empty uri leaves the text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
			
		}
		// A non-empty result passes through the listening_to format string. Otherwise it is empty.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
	
	/**
	 * Makes a row current and asks the service to play it; nothing is sent when the adapter has no
	 * item at that index or the service is not connected.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			// The index is set on the playlist before it is handed to the service, so the service
			// receives it already pointing at the chosen track.
			playlist.setCurrentIndex(index);
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem listItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

		if (listItem != null && audioService != null)
		{
    		audioService.setPlaylist(playlist);
    		audioService.startIndex = 0;
    		audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(),
										null,
										this,
										audioService.getClass());
			intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// If the connection was lost the same play intent is used to bind again, and
			// updatePlaybackControls runs from onServiceConnected instead.
			if (!serviceBound)
			{
		        bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackControls();
			}
		}
	}
	
	/**
	 * statusText is recorded even when no title view exists yet; the view is looked up once and
	 * cached.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Time labels are looked up lazily and cached; if the layout has no such view the text is
	 * dropped.
	 */
	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Also looks up the seek bar if it was cleared in onStop.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Stores the first fully visible row (0 when none is fully visible) with the playlist's player
	 * state and current track in this activity's own preferences; nothing is written while there
	 * is no layout manager.
	 */
	private void savePlaybackState()
	{
		int listIndex = 0;

		if (layoutManager != null)
		{
	        int first = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (first != RecyclerView.NO_POSITION)
	        {
	        	listIndex = first;
	        }
	        
	        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the caller
					// continues.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, restores the saved scroll position,
	 * then runs any pending auto-play.
	 */
	private void refreshPlaylistAdapter()
	{
        if (recyclerView == null)
        {
        	return;
        }
        
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377602);
        	recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}
		
    	SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
    		if (layoutManager != null)
    			layoutManager.scrollToPosition(listIndex);
		}
	    
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				// Auto-play fires only when the service is stopped, or paused on another playlist;
				// for example a service paused on this same playlist is left paused. The request
				// is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
				{
     				playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Carries the service's current track and state over to a freshly loaded playlist
	private void syncWithServicePlaylist(Playlist loadedPlaylist)
	{
		// Only the service's own playlist is touched when the service exists; with no service
		// nothing changes.
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.sameAs((Object) playlist))
				{
					// Returning here skips setPlaylist below, so a service on an unrelated
					// playlist keeps it.
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					// The service's index is trusted only when it points at the item the service
					// reports as current; otherwise the current item is searched in the loaded
					// playlist, first as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				// The loaded playlist inherits the service's playback state so the list shows the
				// right playing or paused state.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			// Runs both when the service had no playlist and after a successful match, installing
			// the loaded playlist with a start index of 0.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

    /**
     * Applies the mode to the activity's playlist, shuffling it, then to the service's playlist,
     * stores the mode under PLAYLIST_MODE and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
    	if (playlist != null)
    	{
	        playlist.shuffleMode = newMode;
	        if (newMode == Playlist.ShuffleMode.SHUFFLE)
	        	playlist.shuffle();
    	}
    	
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if (list != null)
        {
            list.shuffleMode = newMode;
            // The service list is reshuffled only when there is no activity playlist or the two
            // orders differ, so a shared instance just shuffled above is not shuffled twice.
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            	if (playlist == null ? true : !list.hasSameOrder(playlist))
            		list.shuffle();
        }
        
        updateShuffleIndicator(newMode);

        // Mode preferences live in the named file from getPreferences2, apart from the
        // per-activity preferences used for list position.
        SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Sends the mode to the service, sets it on the activity's playlist, updates the indicator and
	 * stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
	{
		
		if (audioService != null)
			audioService.setRepeatMode(newMode);
        
    	if (playlist != null)
    		playlist.repeatMode = newMode;
    	
        updateRepeatIndicator(newMode);

        SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	// Stops the blinking of the current time and leaves it visible
	private void startTitleBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The stored name defaults to SEQUENTIAL and valueOf never returns null, so the playlist and
	 * service fallbacks apply only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default; the fallbacks apply only without a
	 * preferences object.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getPreferences2();
		if (preferences != null)
		{
			String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPreferences2()
	{
		return getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * True only when the service exists, this activity has a playlist, and the service's playlist
	 * is the same as it.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		if (audioService != null && playlist != null)
		{
			Playlist runningList = audioService.getPlaylist();
			return playlist.isSameAs(runningList);
		}
		return false;
	}

	/**
	 * Puts the playlist in the manager's static slot, then starts a SAVE with the playlist file
	 * name; the reply is PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist()
	{
		Intent intent = null;
		
		intent = new Intent("com.obmeren.badshahheartless.Audio377602.PlaylistManager.action.SAVE", null, this,
				Audio377602_PlaylistManager.class);
		
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// Must precede startService, as the manager takes the playlist from this slot.
		Audio377602_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Brings the seek bar, time labels, title and play or pause buttons in line with the service;
	 * everything stays disabled and reset unless the service is playing this activity's playlist.
	 */
	private void updatePlaybackControls()
	{
		// The seek bar is looked up again on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (!(seekBar != null))
			return;
			
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the current one only when no title view is cached or
				// the title is empty or no_track, so an error or status text stays visible.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getTrackTitle());
				}
				int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.formatTime(pos));					
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");					
				}
				pos = audioService.getDuration();
				if (pos != -1)
				{
					setTotalTimeText(TimeFormatter.formatTime(pos));				
				}
				else
				{
					setTotalTimeText("0:00");					
				}
				// Restarts the one-second poller only while playing; progressUpdater stops
				// rescheduling itself once playback ends.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// A fresh listener is installed on each call; only drags by the user seek, and only
			// while this playlist is playing, but the time label follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                	
                	public void onProgressChanged(SeekBar seekBar,
                									int progress,
                									boolean fromUser)
                        {
                                if (fromUser)
                                {
                                	if (audioService != null)
                                	{
                                		if (isPlayingCurrentPlaylist())
                                			audioService.seekTo(progress);
                                		setCurrentTimeText(TimeFormatter.formatTime(progress));
                                	}
                                }
                        }
			
				public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
			
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
                });
			// Reached only when audioService is non-null, so the call is guarded by the branch
			// condition.
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// With no matching playback the controls show an idle state: disabled bar, zero times,
			// no_track title, steady label and redrawn rows.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");					
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();
    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		if (adapter != null)
    		{
    			adapter.notifyDataSetChanged();
    		}
		}
	}

	/**
	 * The pause button shows only when playing is true and the service is playing this playlist;
	 * in every other case the play button shows. For example playing=true on another screen's
	 * playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{	
		boolean isCurrentPlaylist = false;
		if (playing && audioService != null)
			isCurrentPlaylist = isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
		{
			if (isCurrentPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Saves the pending fetch item, the dialog contents and scroll offset read from the live
     * scroll view, the refresh flags and the title, so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
     
        // Only stored when a fetch is pending; its presence on restore makes onCreate treat track
        // info as pending.
        if (pendingItem != null)
        	outState.putParcelable("GettingTrackInfo", pendingItem);
        
        outState.putString("LastBad7Html", lastHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// The spinner request is saved so it can be replayed once the recreated menu exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
        
    }

	/**
	 * retainingInstance stays true until the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Sets up the controls and list, restores saved state, reads auto-play only on a fresh start,
	 * then either asks the manager to load an expandable playlist or builds one straight from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio377602_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep their own id, which onToolbarSwatchReady later
			// finds as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// The control buttons are looked up once here and routed to onClick; any absent from the
		// layout are skipped.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler, as the next line uses the result without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once and reused for share texts that fall back to the app label.
		if (appLabelId == -1)
			appLabelId = AppColors.getAppLabelId(this);

		// True when a track info dialog was showing or a fetch was pending when the state was
		// saved.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
			intent.getBooleanExtra(FromNotification, false);
		}
		// autoPlayPending always starts false here; only autoPlayTrack can request playback from
		// this point.
		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is sent; its reply
		// reaches the receiver that onStart registers.
		if (!Audio377602_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Expandable playlists are loaded through the manager and keep the refresh action; the
			// others are built synchronously from the four resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio377602_track_types,
					R.array.Audio377602_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// 86400000 ms is 24 hours; 0 is passed instead when a track info dialog is showing
				// or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// Built with the same storage key, modes and id as an expanded playlist, so the
				// service can treat both as the same playlist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = Audio377602.PLAYLIST_PREFIX;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio377602_track_files,
						R.array.Audio377602_track_titles,
						R.array.Audio377602_track_descriptions,
						R.array.Audio377602_track_types);
				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start expandability is computed here; after recreation it came from the
			// saved state.
			if (savedInstanceState == null)
			{
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio377602_track_types,
						R.array.Audio377602_track_files);
			}
			// Resumes the spinner when the manager is still expanding.
			if (Audio377602_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Display rotation is recorded once at creation.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
			rotation = defaultDisplay.getRotation();

		// -1 means no toolbar colour is known yet, so tints are taken from the toolbar theme.
		applyThemeColors(-1);
    }

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves list position and playback state every time the screen loses focus.
		savePlaybackState();
		
		retainingInstance = false;
	}	

	/**
	 * Launch intent extra keys; AutoPlayTrackKey is read in onCreate on a fresh start.
	 */
	public static final String AutoPlayTrackKey = 		     "AutoPlayTrack";
	public static final String FromNotification = 		     "fromNotification";	

  	/**
  	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
  	 */
  	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sound actions; they also serve as the storage permission request codes, which is how
	 * onRequestPermissionsResult knows which sound type to set.
	 */
	private static final int SOUND_SET_RINGTONE = 1;
	private static final int SOUND_SET_NOTIFICATION_SOUND = 2;
	private static final int SOUND_SET_ALARM_SOUND = 3;

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		// Player type is read from preferences on each start.
		PlayerType newType = PodcastPreferences.getPlayerType(this);
		playerType = newType;
        
        // Bind to Service
    	if (!serviceBound && !bindRequested)
    	{
    		// Binding happens at most once per start; the START intent lets AUTO_CREATE create the
    		// service if needed.
    		bindRequested = true;
    		Intent serviceIntent = new Intent("com.obmeren.badshahheartless.audio.action.START",
    									null,
    									this,
    									AudioService.class);
			serviceIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
    		bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
                
        // Listen for audio status
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only while its field is null, so repeated starts do not
            // register it twice; onStop unregisters it and nulls the field.
            IntentFilter mStatusIntentFilter = new IntentFilter(
            		"com.obmeren.badshahheartless.broadcast.STATE_CHANGED");

            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
	            localBroadcastManager.registerReceiver(audioServiceReceiver, mStatusIntentFilter);
            }
        }        

        // Listen for ringtone set
        if (setRingtoneReceiver == null)
        {
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
        
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
	            localBroadcastManager.registerReceiver(setRingtoneReceiver, mStatusIntentFilter);
        }        

        // Listen for playlist loads
        if (playlistManagerReceiver == null)
        {
            // Covers every reply the playlist manager sends, including PLAYLIST_SAVED, which needs
            // no UI work.
            IntentFilter mStatusIntentFilter = new IntentFilter(
            		"com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_LOADED");
        
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mStatusIntentFilter.addAction("com.obmeren.badshahheartless.Audio377602.PlaylistManager.broadcast.ERROR");

            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
	            localBroadcastManager.registerReceiver(playlistManagerReceiver, mStatusIntentFilter);
        }        

		// Runs before the service has connected, so on a first start it shows the idle state until
		// onServiceConnected updates it.
		updatePlaybackControls();
	}

	/**
	 * Undoes onStart: saves an expandable playlist if the manager is idle, cancels the cache sync,
	 * unbinds, unregisters receivers and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is saving or expanding, so requests do not
		// overlap.
		if (playlistExpandable)
		{
			if (!Audio377602_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
        // Unbinds whenever a bind was requested, even if the connection never came up, matching
        // the earlier bindService call.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        if (audioServiceReceiver != null)
        {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
	        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
		// Views are dropped so the next start looks them up again.
		titleView = null;
    	seekBar = null;
    	
    	stopRefreshAnimation();
	}
	
	/**
	 * Expands the refresh item's action view when the item exists; otherwise the flag keeps the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		refreshProgressActive = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressActive = false;
		}
	}

	/**
	 * Clears the pending request even when no menu item exists yet.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshProgressActive = false;
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int titleColor)
	{
        // -1 means no toolbar colour; the controls background keeps its colour and only the tints
        // are updated.
        if (rgb != -1)
        {
        	toolbarColor = rgb;
        	LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
        	if (layout != null)
        		layout.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColors(titleColor);
	}

	/**
	 * Sets defaultTint from the given title colour, or from the toolbar theme when given -1,
	 * derives activeTint by blending it with the theme, and applies them to the controls.
	 */
	private void applyThemeColors(int titleColor)
	{
        if (titleColor == -1)
        {
			int theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				Context titleResId = ThemeUtils.resolveThemeResource(this, theme);
				int color = ThemeUtils.toolbarTextColor(titleResId);
				defaultTint = color;
			}
        }
        else
        {
        	defaultTint = titleColor;
        }
        // activeTint equals defaultTint unless the toolbar theme attribute resolves.
        activeTint = defaultTint;
        
		int theme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			Context titleResId = ThemeUtils.resolveThemeResource(this, theme);
			activeTint = ThemeUtils.blendThemeColor(titleResId, defaultTint);
		}
		
		// Play, pause, previous, next and the time and title texts use defaultTint; the shuffle
		// and repeat indicators use activeTint.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
        	playImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
        	pauseImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
        {
        	titleTextView.setTextColor(defaultTint);
        }
        
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
        {
        	timeTextView.setTextColor(defaultTint);
        }

		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
        	prevImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

		ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
        	nextImageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
        	shuffleImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
        	repeatImageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null)
        {
        	totalTimeTextView.setTextColor(defaultTint);
        }
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Reachability is decided by the theme checker against the "material" name.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeChecker.isReachable(this, "material");
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Parent classes come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * On restart an expandable playlist is refreshed from the manager's last status: an EXPANDED
	 * status re-expands, a SAVED status reloads with a one-day maximum age, others do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        if (!playlistExpandable)
            return;

		AdManager.resumeAds();
		
		PlaylistStatus status = Audio377602_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED)
		{
			expandPlaylist();
		}
		else if (status == PlaylistStatus.SAVED)
		{
			loadPlaylist(86400000L);    // one day
		}
	}

	@Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	/**
	 * Asks the manager to load the stored playlist if it is younger than the given age; the reply
	 * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
	 */
	private void loadPlaylist(long expirationMilliseconds)
	{
		Intent intent = null;
		
		intent = new Intent("com.obmeren.badshahheartless.Audio377602.PlaylistManager.action.LOAD", null, this,
				Audio377602_PlaylistManager.class);

		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMilliseconds);
		
		startService(intent);
	}

	/**
	 * True when the device's API level is at least the given level.
	 */
	private static final boolean androidAtLeast(int apiLevel)
	{
		return Build.VERSION.SDK_INT >= apiLevel;
	}

	/**
	 * Always true below API 23; from 23 on, the system's write-settings grant decides.
	 */
	boolean canWriteSettings()
	{
		boolean result = true;
		if (androidAtLeast(23))
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}
	
	/**
	 * Remembers the request and asks for confirmation; continuing opens the system write-settings
	 * screen for this package and the answer comes back in onActivityResult, while declining or
	 * cancelling clears the request.
	 */
	private void requestWriteSettingsPermission(final int pendingAction, final int pendingTrack)
	{
		this.pendingAction = pendingAction;
		this.pendingTrack = pendingTrack;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						// The result code is PERMISSION_REQUEST_CODE, which onActivityResult
						// checks to resume the request.
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
							startActivityForResult(intent, PERMISSION_REQUEST_CODE);
							break;
						}
						
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio377602.this.pendingAction = -1;
							Audio377602.this.pendingTrack = -1;
							break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Audio377602.this.pendingAction = -1;
					Audio377602.this.pendingTrack = -1;
				}
			}
		);
	}
	
	/**
	 * After the settings screen returns, a granted permission resumes the pending request at the
	 * storage step; a refusal discards it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == PERMISSION_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set; a request cleared while away is not resumed.
				if (pendingAction != -1 && pendingTrack != -1)
					ensureStoragePermissionThenSet(pendingAction, pendingTrack);
			}
			else
			{
				pendingAction = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes are the SOUND_SET_* values; when the first grant succeeds the matching sound
	 * type is set for pendingTrack. The pending request is cleared afterwards for every code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case SOUND_SET_RINGTONE:
			{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// pendingTrack must still hold the row saved in
					// ensureStoragePermissionThenSet, as nothing else carries it to this callback.
					int trackIndex = pendingTrack;
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case SOUND_SET_NOTIFICATION_SOUND:
			{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int trackIndex = pendingTrack;
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case SOUND_SET_ALARM_SOUND:
			{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					int trackIndex = pendingTrack;
					startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingAction = -1;
		pendingTrack = -1;
	}

	/**
	 * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
	 * is shown; unknown repeat modes fall back to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
		    SubMenu submenu = shuffleItem.getSubMenu();
		    if (submenu != null)
		    {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
		    SubMenu submenu = repeatItem.getSubMenu();
		    if (submenu != null)
		    {
				Playlist.RepeatMode repeatMode = getRepeatMode();
		    	int itemId = R.id.repeat_mode_off;
		    	switch (repeatMode)
		    	{
		    		case ONE_TRACK:
		    			itemId = R.id.repeat_mode_single;
		    			break;
		    		case ALL_TRACKS:
		    			itemId = R.id.repeat_mode_all;
		    			break;
		    		default:
		    			break;
		    	}
				MenuItem modeItem = submenu.findItem(itemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A running track info fetch is cancelled so it cannot post into a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
	
		//
		// Release the AudioService connection
		//
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Sends the item, its playlist folder and the sound type to SetRingtoneService, after checking
	 * that external storage is mounted, the row exists and is not a live stream, and ringtones are
	 * only set on devices with telephony; each failed check shows a toast.
	 */
	private void startSetRingtoneService(int trackIndex, int type)
	{
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state))
    	{
    		AudioItem item = null;
    		if (playlist != null)
    		{
    			if (playlist.isValidIndex(trackIndex))
    				item = playlist.getItem(trackIndex);
    			
    			if (item != null)
    			{
    				if (item.type.isLiveStream())
    				{
    	    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
    						getSoundTypeName(type)), Toast.LENGTH_LONG).show();    					
    				}
    				else
    				{
	    				// Notification and alarm sounds are allowed without telephony; only the
	    				// ringtone type needs it.
	    				if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
	    				{
		    	    		final Intent startIntent = new Intent(this, SetRingtoneService.class);
		    				
		    	    		startIntent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", item);
		    	    		startIntent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    	        	startIntent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", type);
		                    startService(startIntent);
	    				}
	    				else
	    				{
		    	    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();	    					
	    				}
    				}
    			}
    			else
    			{
		    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();	    			
    			}
    		}
    		else
    		{
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else
    	{
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
    					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}		
	}
    	
	/**
	 * Registered for both ringtone service results; neither action triggers any work.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	    	String action = intent.getAction();
	    	if ("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(action))
	    	{
	    	}
	    	else if ("com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(action))
	    	{
	    	}
	    }
	}
	
	/**
	 * Request code for the write-settings activity; 50 is outside the SOUND_SET_* range so
	 * onRequestPermissionsResult does not mistake it.
	 */
	private static final int PERMISSION_REQUEST_CODE = 50;

	/**
	 * Records the request, then either asks for storage permission, with a rationale dialog first
	 * when the system says one should be shown, or starts the service at once when permission is
	 * already granted.
	 */
	private void ensureStoragePermissionThenSet(int action, int trackIndex)
	{
		pendingAction = action;
		pendingTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
													Manifest.permission.WRITE_EXTERNAL_STORAGE)
										!= PackageManager.PERMISSION_GRANTED)
		{
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
	    		showConfirmDialog(getString(R.string.file_save_permission_request), 
	    				new DialogInterface.OnClickListener()
	    				{
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// pendingAction doubles as the request code, so the result
										// is routed by sound type.
										ActivityCompat.requestPermissions(Audio377602.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingAction);										
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingAction = -1;
										pendingTrack = -1;
		    							break;
								}
							}
						}, 
	    				new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingAction = -1;
								pendingTrack = -1;
							}
						}
	    		);
	        }
	        else
	        {
	        	// Without a rationale the system prompt is shown directly, again using the action
	        	// as request code.
	        	ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
	        }
		}
		else
		{
			// Maps the action to a RingtoneManager type; an unknown action starts nothing but
			// still clears the request.
			int type = -1;
			switch (action)
			{
				case SOUND_SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					startSetRingtoneService(trackIndex, type);
					break;

				case SOUND_SET_NOTIFICATION_SOUND:
					type = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtoneService(trackIndex, type);
					break;

				case SOUND_SET_ALARM_SOUND:
					type = RingtoneManager.TYPE_ALARM;
					startSetRingtoneService(trackIndex, type);
					break;
			}
			pendingAction = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Handles the control buttons; null views are ignored.
	 */
	@Override
	public void onClick(View v)
	{
		String action;

		if (v == null)
			return;
		
		switch (v.getId())
		{
			// Play hands the activity's playlist to the service and plays its current index, or
			// index 0 when there is no playlist.
			case R.id.play:
				if (audioService != null)
				{
		    		audioService.setPlaylist(playlist);
		    		audioService.startIndex = 0;
		    		action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
					startService(intent);
            		getAnalyticsEventName();
            		getActivityTitleForAnalytics();
				}
        		break;
			case R.id.pause:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
        		break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
        		break;
			// With the service on this playlist, rewind is sent to it; otherwise only the
			// playlist's current index moves back and the list is redrawn, without starting
			// playback.
			case R.id.prev:
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getRewindAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            	adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		    	break;
			}
			// Same rule as previous: skip goes to the service, otherwise the index advances
			// locally as a manual advance.
			case R.id.next:
		    {
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getSkipAction(),
												null,
												this,
												audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            if (adapter != null)
		            	adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
		    	break;
		    }
			// Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
			case R.id.indicator_shuffle:
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with a
			// toast.
			case R.id.indicator_repeat:
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
    	}
	}

	/**
	 * SHUFFLE shows the icon in defaultTint; SEQUENTIAL and any other mode reset the icon and use
	 * activeTint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton imageButton  = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int tintColor = activeTint;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = activeTint;
					break;
				case SHUFFLE:
					tintColor = defaultTint;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; every mode ends with the tint applied on the last
	 * line, defaultTint for ONE_TRACK and ALL_TRACKS and activeTint for OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView imageView  = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
    		int imageId = R.drawable.ic_repeat_black_24dp;
			int tintColor = activeTint;
			switch (repeatMode)
			{
				case OFF:
					tintColor = activeTint;
					break;
				case ONE_TRACK:
					imageId = R.drawable.ic_repeat_one_black_24dp;
					tintColor = defaultTint;
					break;
				case ALL_TRACKS:
					tintColor = defaultTint;
					imageView.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
					break;
				default:
					break;
			}
			imageView.setImageDrawable(getResources().getDrawable(imageId));
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The same listener serves both buttons, so callers switch on the button constant passed to
	 * onClick.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton(R.string.audio_dialog_continue, listener)
						.setNegativeButton(R.string.audio_dialog_not_now, listener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
    {
    	int nameId = -1;
    	switch (type)
    	{
			case RingtoneManager.TYPE_ALARM:
			{
	    		nameId = R.string.alarm_sound; 
				break;
			}
	    		
			case RingtoneManager.TYPE_RINGTONE:
			{
	    		nameId = R.string.ringtone;
				break;
			}
	    		
			case RingtoneManager.TYPE_NOTIFICATION:
			{
	    		nameId = R.string.notification_sound; 
				break;
			}
			default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
		}
    	return getString(nameId);
    }

    /**
     * A single Toast is reused, so a new message replaces the text of the previous one; empty or
     * null text is ignored.
     */
    private void showToast(String text)
    {
    	if (text != null && text.length() > 0)
    	{
	    	if (toast == null)
	    	{
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	}
	    	if (toast != null)
	    	{
	    		toast.setText(text);
	    		toast.show();
	    	}
    	}
    }


	/**
	 * Treated as true when no TelephonyManager is available; otherwise true unless the phone type
	 * is PHONE_TYPE_NONE.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
	}

}
