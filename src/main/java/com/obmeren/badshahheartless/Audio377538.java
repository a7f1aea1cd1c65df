/*
 * Plays an audio playlist in a list screen. onCreate builds a fixed list straight from resource
 * arrays, or, for an expandable list, asks Audio377538_PlaylistManager to load or expand it and
 * takes the result from its local broadcasts; refreshPlaylistAdapter then shows the list through a
 * PlaylistAdapter. onStart binds AudioService and registers the receivers that onStop removes, so
 * player broadcasts refresh the seek bar, times, title and buttons only while the screen is
 * started. Buttons, menus and track context menus send play, pause, stop, skip, download and
 * ringtone requests to services as intents. The playlist and audioService fields are the state
 * these paths share.
 */
package com.obmeren.badshahheartless;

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
 * Implements the adapter's two callbacks, so PlaylistAdapter rows call onTrackSelected on a tap
 * and onCreateTrackContextMenu on a long press. A context menu choice then returns through
 * onContextItemSelected, with the track index as the item id and the action as the group id. The
 * same object also serves as the click listener for the control buttons and the shuffle and repeat
 * indicators.
 */
public class Audio377538 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
    /* Private class constants */

    /** Current instance of AppCompat parent reachability checker */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

    private static boolean          flagEnabled                 = true;

    /**
     * Gives "audio_event", the lowercased screen type followed by "_event"; the result matches the
     * lowercase of getActivityTypeForAnalytics.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /** Returns the share text for the specified track */
    private String getListeningText(AudioItem item)
    {
        // For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)", and a
        // remote track then gets a space and its URI. Without a title the URI is used alone. A
        // non-empty result is passed through the listening_to string; an empty one stays empty.
        String      msg         = "";

        // A null item, or an item with neither a title nor a URI, yields the empty string. Both
        // share paths replace an empty result with the app-label text.
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = (artist != null && artist.length() > 0);
                boolean showAlbum = (album != null && album.length() > 0);
                boolean showYear = (year != null && year.length() > 0);
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty. The parts keep the fixed order artist, album, year and are joined by
                // ", ". For example, title "Song" with only the year "1999" gives "Song (1999)",
                // and artist "A" with album "B" gives "Song (A, B)".
                if (showArtist || showAlbum || showYear)
                {
                    // Add common artist, album, and/or year info
                    msg = title + " (";
                    if (showArtist)
                    {
                        msg += artist;
                        if (showAlbum)
                            msg += ", " + album;
                        if (showYear)
                            msg += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        msg += album;
                        if (showYear)
                            msg += ", " + year;
                    }
                    else if (showYear)
                        msg += year;
                    msg += ")";
                }
                else
                    msg = title;

                // Only remote items get their URI appended after a space; a local track's text
                // ends with the title part.
                if (item.isRemote())
                {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item.uri;
                }
            }
            else
            {
                // Without a title, a non-empty URI becomes the whole text. Remote or not, nothing
                // else is added in this case.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    msg = item.uri;
            }
        }

        // An empty msg is returned as "" rather than formatted, so callers can test the length to
        // choose their fallback.
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /** Toolbar background color */
    private int                     toolbarColor;

    /** Receiver for broadcasts */
    private AudioServiceReceiver    audioServiceReceiver;

    /** Receiver for broadcasts */
    private SetRingtoneReceiver     setRingtoneReceiver;

    /** Receiver for broadcasts */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager */
    private LocalBroadcastManager   localBroadcastManager;


    // Checking for cache items
    private CacheSyncTask           cacheSyncTask;

    // Track info
    private View                    trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the view while the dialog shows, and onPrepareDialog reapplies it with a posted
     * scrollTo.
     */
    int                             trackInfoScrollY;
    /**
     * These texts feed the track info dialog (id 2). populateTrackInfo sets the title, stream and
     * description texts and clears artist, album and year. onSaveInstanceState stores all six, and
     * onCreate restores them.
     */
    String                          trackInfoTitle;
    String                          trackInfoAlbum;
    String                          trackInfoArtist;
    String                          trackInfoYear;
    String                          trackInfoShoutcast;
    String                          trackInfoDescription;
    /**
     * Track whose info is loading behind the busy dialog (id 3). It is set before showDialog(3)
     * and read by onPrepareDialog. It is cleared when loading finishes, fails or is cancelled. A
     * non-null value is saved, and on recreation it sets retainedFlag in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running loader (stream, asset or file task). It is kept so that cancelling the busy
     * dialog, or onDestroy, can cancel it with cancel(true).
     */
    LoadTask                        trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewTrackHtml: stream info is fetched only when the
     * URI differs from this value. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String                 lastHtml;

    /** Display rotation */
    private int                     rotation                    = -1;

    /** Track to play automatically once the service is connected */
    private int                     autoPlayTrack               = -1;

    /** Whether playlist can be expanded */
    private boolean                 playlistExpandable;

    /** Whether autoplay is pending once service is connected */
    private boolean                 autoPlayPending;

    /** Set while the activity is retained over a configuration change, cleared on pause */
    private boolean                 pausedFlag;

    /**
     * onCreate sets this field. Several methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView          recyclerView;
    /**
     * savePlaybackState reads the first fully visible row from it, and refreshPlaylistAdapter
     * scrolls back to that row.
     */
    protected LinearLayoutManager   layoutManager;
    /**
     * onCreateOptionsMenu sets this only when needRefresh is true; otherwise it stays null. While
     * it is null, a refresh animation is only remembered in refreshAnimating.
     */
    private MenuItem                refreshMenuItem;

    /** Flag set if refresh progress was started prior to refresh action initialized */
    private boolean                 refreshAnimating;

    /** Whether refreshing active list is needed */
    private boolean                 needRefresh;

    /** Flag indicating whether track info is currently being displayed */
    boolean                         showingTrackInfo;

    /** Playlist */
    private Playlist                playlist;

    /** Audio player service connected/bound */
    private AudioService audioService;

    /** Boolean indicating service is bound */
    private boolean                 serviceBound                = false;

    /** Boolean saving the fact that service binding was requested */
    private boolean                 bindRequested               = false;

    /** Audio cache service connected/bound */
    private AudioCacheService cacheService;

    /** Boolean saving whether service is bound */
    private boolean                 cacheBound;

    /** Cache service status listener */
    private AudioCacheController serviceStatusListener;

    // Flags and buttons
    /** Flag indicating ringtone is enabled */
    private boolean                 ringtoneEnabled             = true;

    /** Flag indicating notification sound is enabled */
    private boolean                 notificationEnabled         = true;

    /** Flag indicating alarm sound is enabled */
    private boolean                 alarmEnabled                = true;

    /** Flag indicating share menu item is enabled */
    private boolean                 shareEnabled                = true;

    /** Flag indicating share menu item is visible */
    private boolean                 shareMenuVisible            = true;

    /** Toggle used by blinker */
    private boolean                 blinkVisible                = false;

    /** Handler used to post UI work */
    private final Handler           handler                     = new Handler();

    // Widgets
    private SeekBar                 seekBar;
    /**
     * The time, title and button setters look these views up on first use whenever the field is
     * null. A layout without the view turns each setter into a no-op.
     */
    private TextView                currentTimeView;
    private TextView                totalTimeView;
    /**
     * playTrackAt and onStop reset this to null. The next updatePlaybackUi with a loaded track
     * then rewrites the title from the service.
     */
    private TextView                trackTitleView;
    private ImageButton             playButton;
    private ImageButton             pauseButton;

    // Themes
    int appLabelId = -1;

    // Saved track status messages
    private String                  statusText;

    // Pending permission request
    private int pendingPermissionType                       = -1;
    /**
     * Together with pendingPermissionType, this holds a ringtone, notification or alarm request
     * while a permission dialog or the write-settings screen is open. A value of -1 in both means
     * nothing is pending.
     */
    private int pendingTrackId                              = -1;
    private PlayerType streamType                       = PlayerType.STREAM;

    /** Toast wrapper */
    private Toast                   toast                       = null;

    /**
     * Tint for the play, pause, previous and next buttons, the title and the time texts, and for
     * indicators whose mode is on. applyThemeColors sets it, and onToolbarSwatchReady calls that
     * method.
     */
    private int                     activeColor                 = -536870913; // #DFFFFFFF
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors blends
     * it from the toolbar theme and activeColor, or copies activeColor when no toolbar theme is
     * set.
     */
    private int                     inactiveColor               = -536870913; // #DFFFFFFF

    // Click listener for track clicks
    @Override
    public void onTrackSelected(int position)
    {
        // A negative position is ignored before any playlist index changes or any playback starts.
        if (position < 0)
            return;

        /* Start play service with specified item */
        playTrackAt(position);

        // Analytics
        String eventName = getAnalyticsEventName();
        String labelText = getActivityTitleForAnalytics();
    }

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the current-time text, then reposts itself only if isPlaying is still true, so a
     * pause or stop ends the loop on its next run. It also stops quietly when the service or the
     * seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getPosition();

            // A position of -1 means the service reports none; the time text then shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                String posString = TimeFormatter.formatTime(position);
                setCurrentTimeText(posString);
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText(("0:00"));
            }

            boolean shouldRepeat = false;
            if (audioService.isPlaying())
                shouldRepeat = true;

            if (shouldRepeat)
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    // Service connections
    private ServiceConnection       playerConnection            = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds. It reconciles the service's playlist
        // with this screen's list and starts any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service object. get() may yield null, which is
            // why the later steps check audioService again.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons from the service as soon as the
            // service is available, before the playlists are compared.
            updatePlaybackUi();

            // Blink progress if paused
            if (audioService != null && isServicePlayingPlaylist())
            {
                // A paused service that is playing this list restarts the blinking time display,
                // as the Paused broadcast does.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Sync playlist with service
            if (playlist != null && audioService != null)
            {
                // An empty service receives this screen's list without starting playback. If the
                // service already holds a list that isSameAs reports equal, the activity and its
                // adapter switch to the service's instance, so all three share one Playlist
                // object.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0)
                {
                    // Set the audio service playlist to the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // If the activity playlist is the same as the one already set on the audio service,
                    // change the activity playlist to the one the service was already using.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // The adapter is pointed at the service's list, so the rows read the same
                    // object the player advances.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // Check for autoplay
                if (autoPlayTrack >= 0)
                {
                    // The AutoPlayTrack index from the launching intent plays once here, and both
                    // autoplay markers are then cleared so a later reconnect does not replay it.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Without a launch index, a pending autoplay starts at the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the modes stored in preferences, read through
            // getSavedShuffleMode and getSavedRepeatMode, not the service's own modes.
            updateShuffleIndicator(getSavedShuffleMode());

            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared here. audioService keeps its value; it is set to null
            // only in onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Gates the broadcast handling, the play/pause buttons, seeking and the previous/next routing.
     * It is true only when both objects exist and the service's list isSameAs this screen's list,
     * so playback from another list does not drive this screen's controls.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Service BROADCAST receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * The action is matched as a string against the player's broadcast names. Every action is
         * ignored unless the service is playing this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String msg;
            String action = intent.getAction();

            // Make sure the service is playing items from the playlist used by this activity
            if (!isServicePlayingPlaylist())
                return;

            // Determine intent type and handle
            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action))
            {
                // The extra holds a PlaybackState constant name. valueOf throws if the name is
                // null or unknown, so the sender must always include it.
                final String stateString = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");

                intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // While a track loads, the pause button already shows, the blink stops, and
                    // the seek bar and the time reset to zero.
                    case Preparing:
                    {
                        // Preparing player is loading a track
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText(("0:00"));
                    }
                    break;

                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before it is reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Set the indicator progress & position
                        setCurrentTimeText(("0:00"));

                        // Set the play/pause button according to playing state
                        updatePlayPauseButtons(false);

                        stopBlink();

                        // The title is blanked unless it already shows the no-track text, so a
                        // stop clears a track title but leaves the no-track message in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    }
                    break;

                    case Playing:
                    {
                        updatePlaybackUi();

                        // Set the play/pause button according to playing state
                        updatePlayPauseButtons(true);

                        stopBlink();
                    }
                    break;

                    // Paused starts the blinking time, which runs until a Preparing, Stopped or
                    // Playing state calls stopBlink.
                    case Paused:
                    {
                        // Set the play/pause button according to playing state
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                    }
                    break;
                }

                // The rows are redrawn after each state change so the adapter can show the new
                // playback state on the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position in stream has changed: update seekbar
                if (seekBar != null)
                {
                    // The position uses the same units as getPosition and the seek bar's range; a
                    // missing extra reads as 0.
                    int position = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    String posString = TimeFormatter.formatTime(position);

                    seekBar.setProgress(position);
                    setCurrentTimeText(posString);
                }
            }

            else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                msg = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. While the service is stopped,
                // an incoming text clears the title instead, unless the title already shows
                // no-track.
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        msg = "";
                }
                setTrackTitle(msg);
            }

            else if ("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to update
            }

            else if ("com.obmeren.badshahheartless.broadcast.ERROR".equals(action))
            {
                // Playback error
                String errMsg = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; otherwise the title is left
                // unchanged.
                if (errMsg != null)
                    setTrackTitle(errMsg);
            }
        }
    }

    /** Current time blinker */
    private Blinker blinker = new Blinker(new Runnable()
    {
        // Each tick toggles the current time between visible and invisible. blinkVisible records
        // which state the next tick applies.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinker and forces the time visible, because a stop during the invisible phase
     * would otherwise leave it hidden. Nothing happens until a setter has found the time view.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Service connections
    private ServiceConnection       cacheConnection             = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // When connected, the cache service is given the file to use, then the name of this
            // screen's cache file to load if no data is found.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio377538_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheService keeps its reference; only the bound flag and the status listener are
            // cleared.
            cacheBound = false;
            serviceStatusListener = null;
        }
    };

    // Cache service BROADCAST receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /** Set total time */
    private void setTotalTimeText(String timeText)
    {
        // A missing view is looked up once per null field. A layout without time_total leaves the
        // total time unset without error.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /** Set current time */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /** Set track title */
    private void setTrackTitle(String titleText)
    {
        // statusText is updated even when no title view exists, so the saved text and the no-track
        // checks elsewhere reflect the last title requested.
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /** Returns true if the cached file at the specified path exists */
    private boolean cachedFileExists(String path)
    {
        // Maps a cache key to a file path through the cache service and checks that the file
        // exists on disk. It returns false without a connected cache service or for a null or
        // empty path.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
    }

    /** Hands the specified playlist to the service, keeping the current track position */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands the new list to the service. If the service already holds a different list with
        // the same tracks, its current track carries over. For example, if the service's current
        // index 3 still points to its current item, the new list's current index becomes 3. If the
        // index is -1, or no longer matches that item, the item is searched in the new list, first
        // as an item and then by URI, and the index found, such as 5, is used if it is valid.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.sameAs((Object)playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // A valid carried index is used as is, so this path assumes both lists keep
                    // the same order until the item check below disagrees.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's playback state whether or not an index was
                // carried over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // The service receives the new list whenever both exist, unless the early return above
            // ended the call first.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void savePlaylist()
    {
        // The list reaches the manager service through the static setCurrentPlaylist slot; the
        // intent carries only the action and the file name.
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377538.PlaylistManager.action.SAVE", null, this, Audio377538_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377538_playlist.json");
        Audio377538_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The manager's answer arrives later as a broadcast that PlaylistManagerReceiver handles.
        // maxAgeMillisecs is passed as the age limit for the saved file: onCreate passes 0 when
        // track info was showing or loading, and 86400000 ms (one day) otherwise.
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377538.PlaylistManager.action.LOAD", null, this, Audio377538_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377538_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // The application context is used for the intent, and the builder applies the saved
        // shuffle and repeat modes with this class's name as the playlist id. The built list is
        // placed in the manager's static slot, while the intent names the four resource arrays,
        // the file, and a request to save after expanding. The refresh animation runs until
        // PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent expandIntent = new Intent("com.obmeren.badshahheartless.Audio377538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377538_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio377538/playlist_844566_686881_377538";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.playlistId = getClass().getName();

        Audio377538_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377538_track_files);
        expandIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377538_track_titles);
        expandIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377538_track_descriptions);
        expandIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377538_track_types);
        expandIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377538_playlist.json");
        expandIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Show refresh animation while the playlist is being expanded
        startRefreshAnimation();
    }

    // Playlist manager BROADCAST receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // resumePlayback is decided before playlist is replaced. It is true when the
                // service has no list or holds one equal to the old list, so the new list should
                // take its place.
                boolean resumePlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();

                // Copy the playlist from list manager
                Playlist newPlaylist = Audio377538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The saved preferences override the repeat and shuffle modes that came with
                    // the loaded list.
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded list is written back through the manager at once, carrying the
                    // modes applied above.
                    savePlaylist();

                    // Update the playlist the service is using
                    if (resumePlayback)
                    {
                        // When resumePlayback is true, the service receives the new object in
                        // place of the equal old one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        if (isServicePlayingPlaylist())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }

            else if ("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expanding it from the resource
                // arrays, which also starts the refresh animation.
                expandPlaylist();
            }

            else if ("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Copy the playlist from list manager
                boolean resumePlayback = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode saveRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getSavedShuffleMode();
                // These are the same steps as PLAYLIST_LOADED, without the save-back or the
                // playback UI refresh. The expand request already asked the manager to save. The
                // animation stops even when the manager delivered no playlist.
                Playlist newPlaylist = Audio377538_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Update the playlist the service is using
                    if (resumePlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop refresh animation
                stopRefreshAnimation();
            }

            else if ("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }

            else if ("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws on an unknown status name. Only an expansion error needs
                    // handling here: it stops the animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /** Cache sync task */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The screen whose playlist and services the task reads. It must be set before execute,
         * because doInBackground dereferences it at once.
         */
        Audio377538 activity;

        /**
         * Runs off the UI thread. It reconciles each playlist item's cache entry with the network
         * state, the files on disk and the player, and returns TRUE when any entry changed so that
         * onPostExecute redraws the list. It does nothing without a playlist and a connected cache
         * service.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist list = activity.playlist;
            boolean isDirty = false;

            if (list != null && activity.cacheService != null)
            {
                // Get Wifi and mobile preference
                boolean isWifiEnabled = CacheSettings.isWifiConnected();
                boolean isMobile = CacheSettings.isMobileDataEnabled();

                // With a player, entries are also matched against the track the player is on.
                // Without a player, only the flag and downloaded rules in the else branch apply.
                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // isCurrentItem is computed against that empty item.
                    boolean synchPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get current item on audio player
                    AudioItem currentItem = (synchPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Check each item in playlist to see if it is in the cache.
                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the loop between items.
                    for (int idx = 0; idx < count && !isCancelled(); idx++)
                    {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null)
                            continue;

                        String fileName = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // A flagged entry loses its flag unless Wi-Fi is on and its file exists. A
                        // downloaded entry becomes flagged under that same condition, or otherwise
                        // drops to NONE, and either change marks the list dirty.
                        if (activity.cacheService.containsItem(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);

                            // If item is marked as flagged
                            if (cacheItem.flagged)
                            {
                                // Unflag item unless on Wifi and the cached file exists
                                if (!(isWifiEnabled && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setItemFlag(fileName, false);
                                    isDirty = true;
                                }
                            }

                            // If item is downloaded...
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isWifiEnabled && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    // If so, flag the item
                                    activity.cacheService.setItemFlag(fileName, true);
                                }
                                else
                                {
                                    // Set item to NONE
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }

                                isDirty = true;
                            }

                            // Queued entries are queued again when mobile data is enabled and the
                            // item is cacheable and not a live stream. PLAYING or STREAMING
                            // entries become STOPPED when the player is not on that item in this
                            // list.
                            CacheItem.CacheState state = cacheItem.state;

                            // If item is in queue...
                            if (isMobile && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.queueDownload(item.uri);
                            }

                            // If item was playing, but audio player is not using it, set state to stopped
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!synchPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                        }

                        // The player's current item gets STREAMING or PLAYING while it plays, and
                        // PAUSED while paused. This is set even when the item had no cache entry
                        // above.
                        if (synchPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PLAYING);
                                isDirty = true;
                            }

                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                isDirty = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, continue skips entries that need no change, so isDirty
                    // becomes true only for an entry that was unflagged, flagged or reset.
                    int count = activity.playlist.size();
                    for (int idx = 0; idx < count && !isCancelled(); idx++)
                    {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item == null)
                            continue;

                        String fileName = item.uri;
                        if (activity.cacheService.containsItem(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            if (cacheItem.flagged)
                            {
                                if (isWifiEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemFlag(fileName, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isWifiEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setItemFlag(fileName, true);
                                else
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                            }
                            isDirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Return true if dirty
            return new Boolean(isDirty);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object flag)
        {
            // Rows are redrawn only when the task finished without being cancelled and changed
            // something. This runs on the UI thread, so touching the adapter is allowed here.
            Boolean isDirty = (Boolean)flag;
            if (!isCancelled() && isDirty && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Set ringtone BROADCAST receiver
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

    /** Start play service for track at specified index */
    private void playTrackAt(int index)
    {
        // The playlist's current index moves even if the call returns early below because the item
        // or the service is missing.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Get the reference to the pressed button item
        PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
        // The item is fetched through the adapter, so index is a position in the list the adapter
        // currently holds.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        if (item == null)
            return;

        if (audioService == null)
            return;

        // Set current position to play item's playlist
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        // Initiate track play
        Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // The service picks the track from the TRACK_INDEX extra on its play action, which is sent
        // through startService.
        bindIntent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", index);

        // Start and bind to service
        startService(bindIntent);

        // Reset track title view
        trackTitleView = null;

        // Bind service if necessary
        if (!serviceBound)
        {
            // bindRequested is set together with the bind request, so onStart does not bind a
            // second time and onStop knows to unbind.
            bindRequested = true;
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Initialize UI
        else
        {
            updatePlaybackUi();
        }
    }

    /** Update playback UI elements (if they exist in current screen layout) */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up again on every call because onStop clears it. A layout without
        // one skips every update, including the title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // The controls stay live only when the service is playing this screen's list. Otherwise
        // the seek bar is disabled, the times read 0:00, and the title shows no-track.
        if (audioService != null && isServicePlayingPlaylist())
        {

            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                // The seek bar's range is the track duration, so progress values and service
                // positions share one scale.
                seekBar.setMax(audioService.getDuration());

                // The service's title is written when the title view was reset, when no title was
                // stored, or when the title reads no-track. Otherwise an existing title, such as
                // an error message, stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTrackTitle());
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String posString = TimeFormatter.formatTime(position);
                    setCurrentTimeText(posString);
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText(("0:00"));
                }

                // Update total time
                int duration = audioService.getDuration();
                setTotalTimeText((duration != -1 ? TimeFormatter.formatTime(duration) : "0:00"));

                boolean shouldRepeat = false;
                if (audioService.isPlaying())
                    shouldRepeat = true;

                if (shouldRepeat)
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // Capture progress bar touch events
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // Only user drags seek. Progress set by code also reaches this listener, with
                // fromUser false.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        if (audioService != null)
                        {
                            // The user slid the progress bar - seek to the location specified by the slider
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);

                            String posString = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(posString);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                    // Do nothing
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // Do nothing
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // With another list playing, or no service, every control resets so the screen does
            // not show another list's progress.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText(("0:00"));
            setTotalTimeText(("0:00"));
            setTrackTitle(getString(R.string.no_track));

            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /*
     * Restore repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        // Preferences win: the stored name is used, or OFF when nothing is stored, and valueOf
        // throws for an unknown stored name. The fallbacks to the playlist, the service and OFF
        // apply only when getPrefs returns null.
        Playlist.RepeatMode saveMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            saveMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (saveMode == null)
        {
            if (playlist != null)
                saveMode = playlist.repeatMode;
            else if (audioService != null)
                saveMode = audioService.getRepeatMode();
            else
                saveMode = Playlist.RepeatMode.OFF;
        }

        return saveMode;
    }

    /*
     * Restore shuffle mode
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        // Mirrors getSavedRepeatMode, reading the key "PLAYLIST_MODE" with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode saveMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            saveMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (saveMode == null)
        {
            if (playlist != null)
                saveMode = playlist.shuffleMode;
            else if (audioService != null)
                saveMode = audioService.getShuffleMode();
            else
                saveMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return saveMode;
    }

    /*
     * Save playback state
     */

    private void savePlaybackState()
    {
        if (layoutManager == null)
            return;

        // -1 means no row is fully visible, for example with an empty list; it is saved as 0, the
        // top row.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        // These values go to this activity's own preferences file, separate from the file getPrefs
        // opens for the modes. refreshPlaylistAdapter reads listIndex back to restore the scroll
        // position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;

            editor.putInt("listIndex", listIndex);
            if (playlist != null)
            {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /*
     * Check for can-write settings permission
     */

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so
        // the permission counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check for write-settings permission
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /*
     * Returns true unless the device reports no phone radio
     */

    private boolean isNonPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null TelephonyManager also gives true, so the ringtone entry and the ringtone check
        // treat such a device like a phone.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service plays this screen's list and isPlaying is true; in
        // every other case play shows. When both buttons exist, exactly one is visible.
        boolean isMyPlaylist = (isPlaying && isServicePlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isMyPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isMyPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view is the animation. Before the menu exists, the
        // request is only remembered, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation()
    {
        // The remembered request is cleared as well, so a later menu creation does not restart the
        // animation.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)(findViewById(R.id.indicator_shuffle));
        if (button == null)
            return;

        // SHUFFLE changes only the tint and keeps whatever drawable the button already has.
        switch (mode)
        {
            case SEQUENTIAL:
                // Shuffled to sequential mode
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                // Sequential to shuffled mode
                button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                // Should never happen.
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // The mode goes to this screen's list and to the service's list, is saved under
        // PLAYLIST_MODE, and a non-empty message is shown as a toast. A null message, as the
        // options menu passes, shows nothing.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when hasSameOrder says it is not the
                // activity list that was just shuffled above.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The repeat mode goes to the service and to this screen's list, and is saved under
     * REPEAT_MODE, which getSavedRepeatMode and onPrepareOptionsMenu read back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Set the audio service repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set the repeat mode on the active playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        // Save repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode modeArg)
    {
        // OFF and the default case share the plain repeat drawable in the inactive tint. ONE_TRACK
        // swaps to the repeat-one drawable, and ALL_TRACKS keeps the plain drawable in the active
        // tint.
        ImageView imageView = (ImageView)(findViewById(R.id.indicator_repeat));
        if (imageView == null)
            return;

        // Change repeat mode: off, repeat all, repeat single
        switch (modeArg)
        {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                // Should never happen.
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons go to one listener, which tells them apart by which (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE). Dismissing the dialog without a button calls cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        final android.support.v7.app.AlertDialog dlg = builder.setMessage(message)
                .setPositiveButton(R.string.audio_dialog_continue, listener)
                .setNegativeButton(R.string.audio_dialog_not_now, listener)
                .setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /** Checks the storage permission, then sets the ringtone */
    private void checkPermissionThenSet(int ringtoneType, int trackId)
    {
        // The request is stored first so onRequestPermissionsResult can finish it later. The
        // ringtone type doubles as the permission request code, so codes 1, 2 and 3 arrive there.
        pendingPermissionType = ringtoneType;
        pendingTrackId = trackId;

        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            String permissionNeeded = "android.permission.WRITE_EXTERNAL_STORAGE";
            // The platform asks for a rationale after an earlier denial. The dialog then requests
            // the permission only on Continue; Not now or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionNeeded))
            {
                // Show UI that explains why we need the permission, then ask for the permission.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio377538.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackId = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackId = -1;
                        return;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }

            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { permissionNeeded },
                        ringtoneType);
            }
        }
        else
        {
            // Permission was previously granted- set current ringtone
            switch (ringtoneType)
            {
                // Menu type 3 (alarm) maps to 4, RingtoneManager.TYPE_ALARM. Types 1 and 2 already
                // equal TYPE_RINGTONE and TYPE_NOTIFICATION.
                case 1:
                    startSetRingtoneService(trackId, 1);
                    break;

                case 2:
                    startSetRingtoneService(trackId, 2);
                    break;

                case 3:
                    startSetRingtoneService(trackId, 4);
                    break;
            }

            // With the permission already granted, the request finishes here, so nothing is left
            // pending.
            pendingPermissionType = -1;
            pendingTrackId = -1;
        }
    }

    /** Starts the service that sets the track as ringtone, notification or alarm sound */
    private void startSetRingtoneService(int trackIndex, int ringtoneType)
    {
        // The checks run in order: storage mounted, a playlist present, a valid index, not a live
        // stream, and for the ringtone type a device with a phone radio. Each failure shows a long
        // toast and sends nothing to the service.
        if (!"mounted".equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // isNonPhoneDevice is false when the telephony service reports PHONE_TYPE_NONE. Only the
        // ringtone type (1) is refused then; notification and alarm sounds still proceed.
        if (!isNonPhoneDevice() && ringtoneType == 1)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the RingtoneManager type travel as extras.
        // SetRingtoneReceiver listens for the RINGTONE_SET and ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /** Returns the display name of the ringtone type */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        // Takes RingtoneManager types, not context-menu group ids: 4 is the alarm. Any other value
        // throws IllegalArgumentException, so a raw menu type 3 would fail here.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /** Callback from permissions request */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request codes are the menu types set by checkPermissionThenSet, mapped to
        // RingtoneManager types as they are there. The pending data is cleared after every code,
        // including codes passed on to super.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted- set current ringtone
                    startSetRingtoneService(pendingTrackId, 1);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted- set notification sound
                    startSetRingtoneService(pendingTrackId, 2);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted- set alarm sound
                    startSetRingtoneService(pendingTrackId, 4);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear pending data
        pendingPermissionType = -1;
        pendingTrackId = -1;
    }

    // Handle write settings permission result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 marks a return from the write-settings screen that requestWriteSettings opened.
        // If writing is now allowed, the stored request resumes through checkPermissionThenSet,
        // which goes on to the storage permission.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackId != -1)
                    checkPermissionThenSet(pendingPermissionType, pendingTrackId);
            }
            else
            {
                // Clear pending data
                pendingPermissionType = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Write settings permission dialog */
    private void requestWriteSettings(int ringtoneType, int trackId)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackId = trackId;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the write settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the write-settings page for this app; the result
                        // returns to onActivityResult with request code 50.
                        intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                        startActivityForResult(intent, 50);
                        return;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackId = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackId = -1;
                return;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /*
     * Show a toast
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // A single Toast is created on first use and reused, so each new message replaces the
            // text of that one toast.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /*
     * Check for new track HTML
     */

    private boolean isNewTrackHtml(String trackUri)
    {
        // A null URI counts as not new, as does a URI equal to lastHtml.
        boolean changed = (trackUri != null && !trackUri.equals(lastHtml));
        return changed;
    }

    /*
     * Show track info. Assumes UI thread.
     */

    void populateTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Task complete
        trackInfoTask = null;
        // The loader state is cleared at once. The dialog swap is posted to the handler, which
        // removes the busy dialog (3) and shows the info dialog (2).
        pendingTrackInfoItem = null;

        // Show track info
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove busy dialog
                    removeDialog(3);

                    String shoutcast;
                    // A null or empty result gives the item's title and no stream text. Otherwise
                    // a non-empty stream song title is added after a blank line, for example
                    // "Station", an empty line, then "Song".
                    if (result == null || result == LoadResult.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    else
                    {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title);
                        // Builds five lines joined by the platform line separator: online or
                        // offline, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll resets to the top for each newly loaded track.
                    trackInfoScrollY = 0;

                    // Display track info screen
                    showingTrackInfo = true;
                    // showingTrackInfo is set first, because onPrepareDialog fills the info view
                    // only while that flag is true.
                    showDialog(2);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    // The track-info callbacks (TrackInfoCallback, PlainTrackInfo) clear the task, the scroll
    // position and the item through these.
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem()
    {
        pendingTrackInfoItem = null;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio377538_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // false lets AndromoActivity.onPostCreate colour the status bar with the toolbar colour.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Up navigation targets the first class name in this resource array, if ParentChecker can
        // resolve it.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Check for null view
        if (v == null)
            return;

        int id = v.getId();
        // Play gives the service this screen's list and resumes from the playlist's current index,
        // or from 0 without a playlist. Nothing happens before the service connects.
        if (id == R.id.play)
        {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            Intent bindIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            bindIntent.putExtra(
                    "com.obmeren.badshahheartless.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0
            );
            bindIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

            startService(bindIntent);

            // Analytics
            String eventName = getAnalyticsEventName();
            String labelText = getActivityTitleForAnalytics();
        }

        else if (id == R.id.pause)
        {
            if (audioService == null)
                return;

            // Pause and stop go to the service whatever list it is playing.
            Intent bindIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(bindIntent);
        }

        else if (id == R.id.stop)
        {
            if (audioService == null)
                return;

            Intent bindIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(bindIntent);
        }

        else if (id == R.id.prev)
        {
            // When the service plays this list, rewinding is the service's job. Otherwise
            // playlist.previous() moves only the list's own position and the rows redraw, without
            // starting playback.
            if (isServicePlayingPlaylist())
            {
                Intent bindIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(bindIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next)
        {
            // Same routing as previous: the service skips when it plays this list; otherwise
            // advance(MANUAL) moves the list and the rows redraw.
            if (isServicePlayingPlaylist())
            {
                Intent bindIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(bindIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        // Shuffle / repeat indicators
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode; any mode other
            // than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    break;
                }

                default:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                }
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // Set mode according to current mode
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK, to ALL_TRACKS, and back to OFF, starting from the saved
            // mode.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the context menu position
        int trackIndex = item.getItemId();
        // -1 marks an item without a track index, which is left to super.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Determine action to take
        switch (item.getGroupId())
        {
            // Group ids 6 and 1 to 4 are the ones onCreateTrackContextMenu adds.
            case 6:
            {
                // Display track info
                if (playlist != null)
                {
                    // A null track, or no playlist, leaves the menu choice handled without opening
                    // any dialog.
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        track.type.isLiveStream();
                        pendingTrackInfoItem = track;
                        // showDialog(3) leads to onPrepareDialog, which starts loading info for
                        // pendingTrackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            }

            case 1:
            {
                // A disabled action does nothing. Without write-settings permission, the settings
                // request comes first, and the storage permission follows when onActivityResult
                // resumes it.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionThenSet(1, trackIndex);
                    else
                        requestWriteSettings(1, trackIndex);
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionThenSet(2, trackIndex);
                    else
                        requestWriteSettings(2, trackIndex);
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        checkPermissionThenSet(3, trackIndex);
                    else
                        requestWriteSettings(3, trackIndex);
                }
                break;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem song = playlist.getItem(trackIndex);
                        if (song != null)
                        {
                            // The share text is built from the item's own fields; an empty result
                            // falls back to the listening-to text with the app label.
                            String label = getListeningText(song);
                            if (label.length() == 0)
                            {
                                label = getString(R.string.listening_to,
                                        AppColors.getAppLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            case 11:
            {
                // Download and play
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isCacheable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents whose intents differ only in extras and share a request
                        // code would match, so with flags 0 an earlier one, with its old extras,
                        // would be returned.
                        final int uniqueId = IdGenerator.nextId();
                        final Playlist currentPlaylist = this.playlist;
                        final String trackTitle = track.title;
                        Intent bindIntent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY", null, this, AudioService.class);
                        bindIntent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", trackIndex);
                        bindIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            bindIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        // Add link to playlist manager
                        bindIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX", Audio377538_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            bindIntent.putExtra("com.obmeren.badshahheartless.extra.TITLE", trackTitle);

                        // Add an intent to rebuild the audio player playlist
                        Intent loadIntent = Audio377538_PlaylistManager.createLoadIntent(this, "Audio377538_playlist.json");
                        bindIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // The play intent is wrapped so the cache side can fire it as the autoplay
                        // intent. It goes to the connected cache service, or else rides as the
                        // AUTOPLAY_INTENT extra of a DOWNLOAD intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, bindIntent, 0);
                        if (pendingIntent != null)
                        {
                            // Start download
                            if (cacheService != null)
                                cacheService.download(track.uri, false, true, pendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            // Analytics
                            String eventName = getAnalyticsEventName();
                            String labelText = getActivityTitleForAnalytics();
                            break;
                        }

                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // A null PendingIntent ends with a toast; returning true still marks
                            // the menu item as handled.
                            return true;
                        }
                    }
                }

                break;
            }

            case 12:
            {
                // Queue download
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);

                    if (track != null && track.isCacheable() && !track.type.isLiveStream())
                    {
                        // Queues without autoplay, using the connected cache service or, without
                        // one, a DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null)
                            cacheService.queueDownload(track.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }

                break;
            }

            case 13:
            {
                // Cancel download
                if (playlist != null && cacheService != null)
                {
                    // Cancelling needs a connected cache service; unlike download and delete,
                    // there is no intent fallback.
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }

                break;
            }

            // Both group ids play the track at the chosen index through playTrackAt.
            case 14:
            case 15:
            {
                playTrackAt(trackIndex);

                // Analytics
                String eventName = getAnalyticsEventName();
                String labelText = getActivityTitleForAnalytics();
                break;
            }

            case 16:
            {
                // Pause, if the track is current
                if (audioService != null && playlist != null)
                {
                    // Pause and stop apply only when the service plays this list and the index is
                    // the current one.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent bindIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(bindIntent);
                    }
                }

                break;
            }

            case 17:
            {
                // Stop, if the track is current
                if (audioService != null && playlist != null)
                {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent bindIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(bindIntent);
                    }
                }

                break;
            }

            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isDirty = false;
                    // A current track restarts from 0. In either case, the cache progress of the
                    // item's key is reset to 0 when a cache service is connected. The rows redraw
                    // only if one of these happened.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);

                        isDirty = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        isDirty = true;
                    }

                    if (isDirty)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null)
                    {
                        // Deletion goes through the connected cache service, or a DELETE intent
                        // when none is connected.
                        if (cacheService != null)
                            cacheService.deleteItem(track.uri);
                        else
                        {
                            // Delete via background service
                            Intent deleteIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }

                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // AndromoActivity.onCreate calls setContentView(), so the audio_main views exist before
        // the lookups below.
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Finish initialization that requires UI elements
        setToolbarTitle(R.string.Audio377538_activity_title);

        // Bind playback action buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before any button lookup. NO_ID leaves the
        // inflated root with its own id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Capture button clicks
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Capture button clicks
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Capture button clicks
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Capture button clicks
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Capture shuffle indicator clicks
        ImageButton shuffleIndicator = (ImageButton)(findViewById(R.id.indicator_shuffle));
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        // Capture repeat indicator clicks
        ImageButton repeatIndicator = (ImageButton)(findViewById(R.id.indicator_repeat));
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Layout manager for recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set default label if undefined.
        if (appLabelId == -1)
            appLabelId = AppColors.getAppLabelId(this);

        boolean retainedFlag = false;
        // Restores the track-info and refresh state that onSaveInstanceState stored. A saved
        // pending track info item sets retainedFlag, which later drops the playlist age limit to
        // 0.
        if (savedInstanceState != null)
        {
            // Get retained member data
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            retainedFlag = (pendingTrackInfoItem != null);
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

            // Get retained UI state
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get intent arguments for autoplay
        Intent intent = getIntent();
        // Autoplay extras are read only on a fresh start, so a recreated screen does not play the
        // launch track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Get playlist
        if (!Audio377538_PlaylistManager.isLoadingOrExpanding(this))
        {
            // When the manager is idle, an expandable list is loaded, and its broadcast delivers
            // it later. A fixed list is built from resources at once. When the manager is busy,
            // its pending broadcast delivers the list and only the refresh state is set here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377538_track_types, R.array.Audio377538_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;

                // The age limit is 0 when track info was showing or loading, and 86400000 ms (one
                // day) otherwise.
                long maxAgeMillisecs = (showingTrackInfo || retainedFlag ? 0 : 86400000L);
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // A fixed list is built synchronously from the four resource arrays, with the
                // saved modes and this class's name as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio377538/playlist_844566_686881_377538";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio377538_track_files, R.array.Audio377538_track_titles, R.array.Audio377538_track_descriptions, R.array.Audio377538_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        else
        {
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes expandability; a recreated screen keeps the values
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377538_track_types, R.array.Audio377538_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress shows the refresh animation now, or, before the
            // menu exists, marks it for onCreateOptionsMenu.
            if (Audio377538_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add content ad banner
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again in onDelayedAdLoad, after the first layout.
        AdManager.loadContentAd(this, layout);

        // Get window rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Refresh the theme
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Dialog 2 is the track info view and 3 the busy indicator. showDialog creates each one
        // once, and onPrepareDialog refills it on every show until removeDialog drops it.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing or cancelling clears showingTrackInfo, which
                                // onSaveInstanceState stores and onPrepareDialog checks before
                                // filling the view.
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
                        }).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the busy dialog cancels the loader and removes dialog 3, so
                        // the next request builds a fresh one. With no loader running, the dialog
                        // only closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items for use in the action bar
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Add the share option
        if (shareMenuVisible)
        {
            MenuItem item1 = menu.findItem(R.id.share);
            if (item1 != null)
            {
                item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item1 != null)
                {
                    item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Add the refresh option
        if (needRefresh)
        {
            // The refresh item stays only when needRefresh is true. A refresh started before the
            // menu existed begins its animation now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes to AndromoActivity's three-argument overload, which returns the framework's
        // result for the inflated menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Add content ad banner
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Stop track info loader
        if (trackInfoTask != null)
        {
            // Cancels any track info loader and drops the service reference; unbinding has already
            // happened in onStop.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Release audio player service
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // Handled items return true. Items that set result to false, including the shuffle items,
        // go to AndromoActivity, which turns home into up navigation.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshPlaylistAdapter can
                // restore it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();

                expandPlaylist();

                // Analytics
                String eventName = getAnalyticsEventName();
                String labelText = getActivityTitleForAnalytics();
                result = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                else
                    result = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                else
                    result = false;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                else
                    result = false;
                break;
            }

            case R.id.share:
            {
                // Prefers the service's current track: its title unless it reads no-track, plus
                // the URI for remote items. Without a track in the service, the playlist's current
                // item goes through getListeningText. An empty result falls back to the app label.
                String body = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        body = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (body.length() > 0)
                            body += " ";
                        body += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    body = getListeningText(playlist.getCurrentItem());
                if (body.length() == 0)
                    body = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));

                // Present share options
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode changes, and then the item still falls through to AndromoActivity
                // because result is false.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent bindIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(bindIntent);
                }
                result = true;
                break;
            }

            default:
                result = false;
                break;
        }

        if (result == false)
        {
            // Perform base class options menu handling
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll position and player state are saved each time the screen leaves the
        // foreground, ready for the next refreshPlaylistAdapter.
        savePlaybackState();

        pausedFlag = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:
            {
                // Chooses a loader by track kind. A live stream fetches stream info only when its
                // URI differs from lastHtml, otherwise showing the item alone. An asset reads its
                // file descriptor, and any other track loads by URI. Each loader reports to a
                // callback that holds this activity and the track.
                final AudioItem track = pendingTrackInfoItem;
                if (track != null)
                {
                    if (track.type.isLiveStream())
                    {
                        // pendingTrackInfoItem is set again, so the callback and
                        // onSaveInstanceState still see the track while the download runs.
                        if (isNewTrackHtml(track.uri))
                        {
                            pendingTrackInfoItem = track;
                            DownloadInfoTask.LoadCallback streamListener = new Audio377538StreamInfoCallback(this, track);
                            DownloadInfoTask shoutcastTask = new DownloadInfoTask(streamListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[] { track.uri });
                            break;
                        }

                        // An unchanged stream URI skips the download; populateTrackInfo shows the
                        // title and description with no stream text.
                        populateTrackInfo(track, LoadResult.empty());
                        break;
                    }

                    pendingTrackInfoItem = track;
                    DialogCallback listener = new Audio377538TrackInfoCallback(this, track);

                    // Assets are read through AssetManager.openFd, with the playlist folder as a
                    // path prefix when it is non-empty.
                    if (track.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try
                        {
                            // Get the audio file
                            String filePath = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "audio" and URI "a.mp3" open the asset
                            // "audio/a.mp3". openFd throws IOException for a missing asset, and
                            // the busy dialog then gives way to the item's title and description.
                            if (folder != null && !"".equals(folder))
                                filePath = folder + "/" + filePath;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // The dialog swap is posted rather than done inside onPrepareDialog.
                            if (handler != null)
                                handler.post(new Audio377538PlainTrackInfo(this, track));
                        }
                        break;
                    }

                    // Load track audio file info
                    FileInfoLoader fileTask = new FileInfoLoader(listener);
                    // The task is stored before execute so that cancelling the busy dialog can
                    // stop it.
                    trackInfoTask = fileTask;
                    fileTask.execute(new String[] { track.uri });
                }
                else if (handler != null)
                    handler.post(new Audio377538TrackInfoUnavailable(this));
                break;
            }

            case 2:
            {
                // The view is filled only while showingTrackInfo is true. Each section (artist,
                // album, year, stream, description) shows its heading, line and text only when its
                // value is non-empty, and is hidden otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title)
                        );

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll view position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the description has been
                                // laid out, once the scroll view knows its content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Checks the submenu item matching the saved shuffle mode; any mode other than
                // SEQUENTIAL checks "on".
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        // Check the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // OFF is the default, so any mode not listed below checks the "off" item.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkedId);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On returning from stopped, an expandable list follows the manager's last status:
        // EXPANDED expands again, SAVED reloads with the one-day limit, and any other status does
        // nothing.
        if (playlistExpandable)
        {
            AdManager.resumeAds();

            // The status is read from the manager, so it reflects what the manager last did even
            // if this screen missed the broadcast while its receivers were unregistered.
            PlaylistStatus status = Audio377538_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save reference to pending track info item
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        // Save track information
        savedInstanceState.putString("LastBad7Html", lastHtml);

        // These keys match the ones onCreate reads back.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is written only while the dialog shows and its view exists;
                // otherwise no value is stored and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save state of action item
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Get the player type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        Intent bindIntent;
        // Binding is requested once per start. bindRequested stays set until onStop unbinds, and
        // playTrackAt sets it as well.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action only brings the service up for binding; playback begins with a
            // later play intent.
            bindIntent = new Intent("com.obmeren.badshahheartless.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they hear only broadcasts
        // sent through it within this app. Each is created once per start and removed in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Ringtone has been set broadcast
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager broadcasts
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377538.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Controlling audio player while this activity is running
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        // Call base handler
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio377538_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            // cancel(true) makes the cache loop stop at its next per-item check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // unbindService runs even when a bind was only requested, because a pending
            // bindService must also be undone.
            unbindService(playerConnection);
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

        // The views are forgotten so the next start looks them up again in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /** Returns true if parent activity is reachable */
    @Override
    protected boolean isParentReachable()
    {
        // Asks ParentChecker whether the first parent class name resolves to an activity of this
        // app through the package manager.
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int statusBarColor)
    {
        // AndromoActivity.onPostCreate calls this with the theme's primary colour and -1, so the
        // music controls take the toolbar colour and applyThemeColors(-1) takes the tint from the
        // toolbar theme.
        if (color != -1)
        {
            toolbarColor = color;

            // Set the music controls background
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set default icon tint colors
        applyThemeColors(statusBarColor);
    }

    /*
     * Refresh the playlist adapter
     */

    private void refreshPlaylistAdapter()
    {
        // The adapter is created once, with this screen as its track-select and context-menu
        // listener; later calls only swap in the new list.
        if (recyclerView == null)
            return;
        else if (recyclerView.getAdapter() == null)
        {
            // Set up adapter
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio377538
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls back to the row that savePlaybackState stored, or to 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Check for auto-play
        if (playlist != null && audioService != null)
        {
            // A launch track plays only if the service is stopped, or paused on another list, so
            // playback of this list is not restarted. Either way it is used only once.
            if (autoPlayTrack >= 0)
            {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Without a launch index, a pending autoplay starts the first track under the same
                // condition, and it too is used once.
                if (audioService.isStopped() || (audioService.isPaused() && !matches))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private SharedPreferences getPrefs()
    {
        // The file name is fixed rather than tied to this activity, and the modes are kept in it,
        // separate from the per-activity file used by savePlaybackState.
        SharedPreferences prefs = getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private void applyThemeColors(int color)
    {
        // Determine the active color, either from the toolbar theme or from the given color
        if (color == -1)
        {
            // With -1, the active colour comes from the toolbar theme's text colour, and the
            // previous value stays if the theme attribute is 0. Any other value is used as given.
            int themeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, themeId));
        }
        else
            activeColor = color;

        // Determine the inactive color for the indicators
        inactiveColor = activeColor;
        // The inactive tint blends the toolbar theme with the active colour; without a toolbar
        // theme it equals the active colour.
        int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, toolbarTheme), activeColor);

        // Set the play and pause button colors
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the track title color
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        // Set the current time color
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeColor);

        // Set the previous button colors
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the next button colors
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the shuffle and repeat indicator colors
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator retint them when their mode is on.
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Set total time color
        TextView time = (TextView)findViewById(R.id.time_total);
        if (time != null)
            time.setTextColor(activeColor);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        // No playlist, or an out-of-range index, gives the row no menu items.
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;

        // Add the track name to the context menu header
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Each entry uses the action as its group id and the track index as its item id, which
            // onContextItemSelected decodes. Track info is offered only when the item exists.
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add context menu items
        if (ringtoneEnabled && isNonPhoneDevice())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
        // The ringtone entry also needs a phone radio. The notification, alarm and share entries
        // depend only on their flags.
        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
}
