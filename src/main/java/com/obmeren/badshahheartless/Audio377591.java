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
import android.support.v4.view.MenuItemCompat;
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

public class Audio377591 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the app label id has not been looked up yet; onCreate fills it once, and both share
     * paths use it to build the fallback text when a track gives no text of its own.
     */
    int appLabelId = -1;
    static private boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, so it is null before the
     * first connection and after destruction; almost every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true once the connection callback runs. serviceStarting becomes true as
     * soon as bindService is called and stays true until onStop. Together they keep onStart and
     * playTrackAt from binding twice and tell onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set and cleared by cacheConnection; the context-menu download actions check
     * audioCacheService directly rather than this flag, and fall back to service intents when it
     * is null.
     */
    private boolean cacheBound = false;
    private AudioCacheController serviceCallback;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache-state sync; onStop cancels it and drops the reference, so a later start
     * needs a new task instance.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is carried across recreation in the saved state under "NeedRefreshAction".
     */
    private boolean needRefreshAction;
protected RecyclerView recyclerView;
protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu item existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved across
     * recreation.
     */
    private boolean refreshSpinning;
/**
 * True when the resource arrays describe a playlist that must be expanded by the playlist manager;
 * it selects the load path in onCreate and gates the reload in onRestart and the save in onStop.
 */
private boolean playlistExpandable;
    /**
     * True while the track-info dialog (id 2) should be visible; onPrepareDialog fills that dialog
     * only when this is set, and both of the dialog's close paths clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in the track-info dialog; saved in
     * onSaveInstanceState and restored by a posted scrollTo in onPrepareDialog so it is applied
     * after layout.
     */
    int trackInfoScrollY;
    /**
     * The track whose information is being loaded for dialog 3. It is saved as a parcelable, and a
     * non-null value on restore makes onCreate load the playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo and the static helper clearTrackInfoTask null it when a load
     * finishes.
     */
    LoadTask trackInfoLoader;
    /**
     * The stream URI last recorded for a loaded stream info page; isNewTrackHtml compares a
     * candidate URI against it to avoid fetching the same stream's details again. Volatile because
     * it may be read from a loader thread.
     */
    volatile String lastLoadedHtml;
    /**
     * These six strings feed the track-info dialog; onPrepareDialog hides the heading, line and
     * text of any row whose value is null or empty, and all of them survive recreation through the
     * saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
/**
 * When true, the first track is played as soon as the service connects or the adapter is
 * refreshed; onCreate sets it false and each consumer clears it after trying.
 */
private boolean playFirstPending;
    private boolean retainingInstance;
/**
 * The playlist shown in the list. The playlist manager broadcasts can replace it with a new
 * object, and it may be the very object the playback service holds.
 */
private Playlist playlist;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Read from the podcast preferences in onStart each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Toolbar text color for the controls; applyToolbarColors replaces this initial value with the
     * theme or swatch color, and iconColor is then derived from it.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;

    // Theme
    private int toolbarColor;

/**
 * These switches decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
 * checks the same switch again before acting on groups 1 to 4.
 */
private boolean ringtoneMenuEnabled = true;
private boolean notificationMenuEnabled = true;
private boolean alarmMenuEnabled = true;
private boolean shareMenuEnabled = true;
private boolean shareActionEnabled = true;

    /**
     * Carry a pending sound request across permission dialogs, the settings screen and permission
     * results: the code is 1 for ringtone, 2 for notification, 3 for alarm, paired with the track
     * index. -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

/**
 * Mirrors the text last given to setTrackTitle, even when the view was missing; the broadcast
 * handlers compare it with the no_track string to decide whether to blank or replace the title.
 */
private String statusText;

    /**
     * Phase of the blinking elapsed-time label while paused; the blink runnable flips it on every
     * tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread; track-info results are shown through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index requested by the launching intent extra "AutoPlayTrack", read only on a fresh
     * start; -1 means none. It is consumed once, by whichever of the service connection or
     * refreshAdapter acts on it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the playback service from its binder and reconciles it with the activity: refreshes
     * the control bar, restarts the pause blink, shares or adopts a playlist, starts any pending
     * auto-play and refreshes the mode indicators. blinkTimer is declared further down but is
     * already set when these callbacks run.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder keeps the service behind serviceReference; the result can be null, which
            // is why the code below tests audioService again.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();

            // Start blinking if paused
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A service that was paused on this playlist before the activity connected resumes
                // the blinking elapsed time, just as a live Paused broadcast would.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

                // Check playlist
if (playlist != null && audioService != null) {
    // Three cases: a service with no tracks takes the activity's playlist; a service already
    // holding an equal playlist keeps its object and the activity adopts it; a service playing
    // some other list is left alone.
    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // Transfer the playlist
        audioService.setPlaylist(playlist);
        // startIndex is reset and auto-start turned off on every hand-over, so handing a list to
        // the service never starts playback by itself.
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
    }
    else if (playlist.isSameAs(servicePlaylist)) {
        // Use the playlist loaded by the service
        playlist = servicePlaylist;
        // From here on the activity and the service share one Playlist object, so index and state
        // changes made by either are seen by both.
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        // Refresh the adapter if the list belongs to the adapter
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is rebound to the shared object so the rows reflect the service's current
        // index and state.
        if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
        }
    }

    // Auto-play the requested track, or the first track if needed
    if (autoPlayTrack >= 0) {
        // An explicit track from the launching intent wins over playFirstPending; both flags are
        // cleared so the connection does not start playback again on a later reconnect.
        playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
        playFirstPending = false;
    }
    else if (playFirstPending) {
        playTrackAt(0);
        playFirstPending = false;
    }
}

// Refresh the modes
updateShuffleIndicator(getShuffleMode());
// The indicators are repainted from the stored preferences, which are the source of truth for both
// modes.
updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            // The cache service is told which working file to use and asked to load this
            // activity's own cache file when needed; these calls run only on connection.
            cacheBound = true;

            // Tell the cache service which file to use
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio377591_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
// The cache callback belongs to the connection and is dropped with it.
serviceCallback = null;
        }
    };

    /**
     * Rebuilds the whole control bar from the service. It shows live position, duration and title
     * only when the service is playing this activity's playlist; otherwise it disables the seek
     * bar, zeroes both times, shows no_track, stops the blink and refreshes the list rows.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop clears the seekBar field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title
                    if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        // The service's title is used when no title view is cached yet or when the
                        // current text is empty or no_track, so an error message or a broadcast
                        // title shown earlier is not overwritten.
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Set the current position
                    String positionString;
                    // The service reports -1 when it has no position; for example a stopped track
                    // shows progress 0 and "0:00".
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.formatTime(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }
                    setCurrentTimeText(positionString);

                    // Set the total duration
                    positionString = "0:00";
                    // Duration -1 also falls back to "0:00"; the seek bar maximum is set from
                    // getDuration above, without that check.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        positionString = TimeFormatter.formatTime(duration);
                    }
                    setTotalTimeText(positionString);

                    // Keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain; each run re-posts itself
                        // only while the service is still playing, so pausing ends the chain.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on every refresh. Only user drags act: a drag
                // seeks the service when it plays this playlist, and the elapsed-time text follows
                // the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                });

                // Update the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Reached when no service is bound or the service is playing a different list; the
                // bar is reset to a neutral no_track state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the play and pause buttons
                updatePlayPauseButtons(false);

                // Reset the time text
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Reset the track title
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking
                stopBlinking();

                // Reset the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The list rows are redrawn so no row keeps a playing or paused look.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the analytics event name; for example "Audio" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, repaints
     * the indicator, stores the mode under "PLAYLIST_MODE" and shows the toast when given
     * non-empty text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Shuffle automatically if needed
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles at once, so even an unchanged SHUFFLE choice
                // produces a new order.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                // When the service shares the activity's order (for example both are the same
                // object, shuffled just above) it is not shuffled a second time; a service list
                // with a different order is reshuffled on its own.
                if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The indicator is repainted even when neither playlist exists, so the button always shows
        // the chosen mode.
        updateShuffleIndicator(mode);

        // Save the mode to app preferences
        SharedPreferences preferences = getAppPreferences();
        // The mode is written to the app-wide preferences that getShuffleMode reads; commit writes
        // synchronously before returning.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL and any other value show the shuffle icon in iconColor; SHUFFLE keeps the current
     * drawable and tints it with textColor to mark it active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity's playlist, repaints the indicator,
     * stores it under "REPEAT_MODE" for getRepeatMode and shows the toast when given non-empty
     * text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the mode to shared preferences
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show the toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in iconColor, ONE_TRACK the repeat-one icon in textColor, and
     * ALL_TRACKS the repeat icon in textColor, so the highlight color marks any active repeat.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                    view.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the list scroll position, and when a playlist exists its player state and current
     * index, in this activity's own preferences; refreshAdapter reads "listIndex" back to restore
     * the scroll.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // Get the first visible list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row yields -1, for example during a fling over a tall row, and is
            // stored as 0 so the restore scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            // Save it
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            // getPreferences is private to this activity, unlike getAppPreferences, which holds
            // the shuffle and repeat modes.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // Save the playback state
                        editor.putString("playerState", playlist.playerState.name());
                        // The index is the playlist's own current index, which may differ from the
                        // row on screen.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously; this method runs from onPause and before a
                    // refresh.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377591_activity_title);
    }

    /**
     * Shows exactly one of play and pause. The flag is ANDed with isPlayingCurrentPlaylist, so a
     * service playing another list still shows play here. The buttons are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update the play and pause buttons
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist passes
     * isSameAs with it; most UI updates depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True for a non-null URI that differs from lastLoadedHtml. It does not store the URI, so
     * repeated calls with a new URI keep returning true.
     */
    private boolean isNewTrackHtml(String trackHtml) {
        if (trackHtml != null && !trackHtml.equals(lastLoadedHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Stopping the blink also forces the label visible, so it cannot stay hidden when it stopped
     * mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is found on first use and cached for later calls.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the broadcast checks and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

/**
 * With the menu item present the refresh action view is expanded now; without it the request is
 * remembered in refreshSpinning so onCreateOptionsMenu can start it later.
 */
private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
        MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = false;
    }
    else {
        // The menu is not built yet, for example during onCreate, so the request waits for
        // onCreateOptionsMenu.
        refreshSpinning = true;
    }
}

/**
 * Collapses the action view when the item exists and always clears the pending request, so a later
 * menu build does not restart it.
 */
private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
        MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
}

/**
 * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as
 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAge is in milliseconds, for example 86400000 for 24
 * hours or 0 from onCreate when track info is being restored.
 */
private void loadPlaylist(long maxAge) {
    Intent serviceIntent = new Intent("com.obmeren.badshahheartless.Audio377591.PlaylistManager.action.LOAD", null,
            this, Audio377591_PlaylistManager.class);
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377591_playlist.json");
    // The playlist manager uses this age to decide whether the saved file can be used.
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
}

/**
 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it; the
 * result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the
 * refresh animation.
 */
private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.obmeren.badshahheartless.Audio377591.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio377591_PlaylistManager.class);

    // Store the playlist builder
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // Same storage key and id as the non-expandable path in onCreate, so both paths describe one
    // logical playlist.
    builder.storageKey = "Audio377591/playlist_844566_686881_377591";
    builder.buildMode = Playlist.BuildMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    // The builder is handed over through the manager's static slot before the intent is sent,
    // because the service reads it from there rather than from the intent.
    Audio377591_PlaylistManager.setCurrentPlaylist(builder.build());

    // Resource ids, not values, are passed, so the service reads the arrays itself.
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377591_track_files);
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377591_track_titles);
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377591_track_descriptions);
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377591_track_types);
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377591_playlist.json");
    // Asks the service to save the expanded result to the same JSON file that loadPlaylist reads.
    serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);

    // Start the progress animation
    startRefreshAnimation();
}

    /**
     * Saves the current playlist to the JSON file; like expandPlaylist it passes the object
     * through the manager's static slot, which must be set before startService.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.obmeren.badshahheartless.Audio377591.PlaylistManager.action.SAVE", null,
                this, Audio377591_PlaylistManager.class);
        serviceIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377591_playlist.json");
        // This overwrites whatever builder or playlist the manager held from an earlier request.
        Audio377591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

/**
 * Creates the adapter on first use or rebinds it to the current playlist, restores the stored
 * scroll position, then starts any pending playback when both a playlist and a service exist. It
 * does nothing without a RecyclerView.
 */
private void refreshAdapter() {
    if (recyclerView == null) {
        return;
    }

    // Set the adapter
    if (recyclerView.getAdapter() == null) {
        // Create the list adapter that provides the list items for the main audio playlist
        PlaylistAdapter adapter = new PlaylistAdapter(this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio377591);
        // The activity serves as context, track-select listener and context-menu listener for the
        // adapter.
        recyclerView.setAdapter(adapter);
    }
    else {
        // Later calls keep the adapter instance and only swap its playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setPlaylist(playlist);
        }
    }

    // Restore the scroll position
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
        // Scrolls to the row stored by savePlaybackState; 0 when nothing was stored.
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    // Start pending playback
    if (playlist != null && audioService != null) {
        // Pending playback starts only if the service is stopped, or paused on a different list. A
        // service paused on this list stays paused. autoPlayTrack is cleared even when nothing is
        // played, so the intent's track is tried at most once here.
        if (autoPlayTrack >= 0) {
            // Play the requested track
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            // For example, a service stopped on any list, or paused on a different list, starts
            // the requested track; a service paused on this list leaves the request unplayed.
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (playFirstPending) {
            // Same rule as above, applied to the first track.
            boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                playTrackAt(0);
            }
        }
        else {
            // Nothing pending, so the flags are left as they are.
            return;
        }
        // Reached after either pending case, whether or not a track was played.
        playFirstPending = false;
    }
}

/**
 * A device with no telephony service object counts as having phone service; only a phone type of
 * PHONE_TYPE_NONE returns false. setAsSound and the context menu use it to refuse ringtones on
 * Wi-Fi-only devices.
 */
private boolean hasPhoneService() {
    // Check wifi-only devices
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasPhoneService = (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return hasPhoneService;
}

/**
 * Walks the playlist in the background and brings each track's cache entry in step with the files
 * on disk and with the playback service, then redraws the list when anything changed. The activity
 * field must be set before execute, since doInBackground reads everything through it.
 */
final class CacheSyncTask extends AsyncTask {
    Audio377591 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Returns Boolean true when at least one cache entry was changed; a missing playlist or cache
     * service yields false. isCancelled is checked before each item, so cancel(true) in onStop
     * ends the loop early.
     */
    @Override
    protected final Object doInBackground(final Object[] objects) {
        boolean synced = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both checks are taken once per run; a network change during the loop is not seen
            // until the next run.
            boolean hasWifi = CacheSettings.isWifiConnected();
            boolean hasMobileData = CacheSettings.isMobileDataEnabled();
            if (activity.audioService != null) {
                // Whether the service is playing this playlist decides below which item may keep a
                // PLAYING or STREAMING state.
                boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentAudioItem;
                if (isCurrentPlaylist) {
                    currentAudioItem = activity.audioService.getCurrentItem();
                }
                else {
                    // With the service on another list, the empty item is compared against
                    // instead, so the current-item tests below do not match.
                    currentAudioItem = AudioItem.empty();
                }

                // The count is read once; the loop checks each item for null before use.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String audioUrl = audioItem.uri;
                        boolean isCurrentAudioItem = audioItem.isSameAs(currentAudioItem);

                        // Bring the cache state of the items in the current tracklist up to date
                        if (activity.audioCacheService.containsItem(audioUrl)) {
                            // A flagged entry stays flagged only if Wi-Fi is connected and its
                            // file exists under the cache service's path; otherwise the flag is
                            // cleared.
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                            if (cacheItem.flagged) {
                                boolean isCachedOnPhone = hasWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&  cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                // For example, a flagged entry checked while only mobile data is
                                // on fails the Wi-Fi test and loses its flag.
                                if (!isCachedOnPhone) {
                                    activity.audioCacheService.setItemFlag(audioUrl, false);
                                    synced = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry whose file is found with Wi-Fi on gets the
                                // flag; otherwise its status is reset to NONE. Either way it
                                // counts as a change.
                                boolean isCachedOnPhone = hasWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&  cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (isCachedOnPhone) {
                                    activity.audioCacheService.setItemFlag(audioUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                                synced = true;
                            }


                            // Queue the downloads that are waiting when mobile data is allowed,
                            // and stop the tracks that are no longer playing
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry is sent to the download queue only when mobile data
                            // is enabled and the item is cacheable and not a live stream.
                            if (hasMobileData && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark is kept only on the service's
                                // current item of this playlist; every other such entry becomes
                                // STOPPED.
                                if (!isCurrentPlaylist || !isCurrentAudioItem) {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                        }


                        // Set the status of the current track
                        if (isCurrentPlaylist && isCurrentAudioItem) {
                            // The current item is marked STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left unchanged when stopped.
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setItemStatus(audioUrl, status);
                                synced = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                CacheItem.CacheState status = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(audioUrl, status);
                                synced = true;
                            }
                        }
                    }
                }
            }
            else {
                // No audio service
                int count = activity.playlist.size();
                // Without a service no entry is marked playing; only the flag and DOWNLOADED
                // checks run.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String audioUrl = audioItem.uri;

                        // Bring the cache state of the items in the current tracklist up to date
                        if (activity.audioCacheService.containsItem(audioUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
                            // Here a flagged entry whose file is still present is skipped without
                            // counting as a change, while an unflagged entry in any state but
                            // DOWNLOADED is skipped outright.
                            if (cacheItem.flagged) {
                                boolean isCached = hasWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&  cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                // Losing the flag falls through to the synced assignment at the
                                // end of the block.
                                if (!isCached) {
                                    activity.audioCacheService.setItemFlag(audioUrl, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                // Entries in states other than DOWNLOADED are left untouched when
                                // no service is bound.
                                continue;
                            }
                            else {
                                boolean isCached = hasWifi && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&  cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (isCached) {
                                    activity.audioCacheService.setItemFlag(audioUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached for every entry that was changed above; the skipped entries
                            // never get here.
                            synced = true;
                        }
                    }
                }
            }
        }
        else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
        }
        // The result is boxed so onPostExecute can read it through the Object parameter.
        return new Boolean(synced);
    }

    @Override
    protected final void onPostExecute(final Object o) {
        // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it is.
        Boolean synced = (Boolean) o;
        if (!isCancelled() && synced) {
            // Refresh the adapter
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

    /**
     * Moves the seek bar and elapsed text once a second while the service plays, re-posting itself
     * on the seek bar only while isPlaying stays true. It does nothing once onStop has cleared
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                     int position = audioService.getPosition();
                     if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                     }
                     else {
                        // A position of -1 is passed to setProgress unchanged while the text shows
                        // "0:00".
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                     }

                     // Keep updating while playing
                     if (audioService.isPlaying()) {
                         // Posting on the seek bar ties the runnable to that view's message queue.
                         seekBar.postDelayed(progressUpdater, 1000L);
                     }
                }
            }
        }
    };

    // BroadcastReceiver to receive updates from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns service broadcasts into UI changes, but ignores all of them while the service is
         * playing a different list, so another player's state never reaches this control bar.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // STATE_CHANGED carries the state as an enum name in a string extra.
            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action)) {
                // Update the UI based on the new state

                // Get the player type
                String stateString = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
                // The player type is read but the handling below depends only on the state.
                int receiverPlayerType = intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws for a missing or unknown name, so the sender must use a
                // PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped resets the bar to zero and shows play; a real title is blanked,
                    // while no_track is left in place.
                    case Stopped:
                        // Reset the seek bar and time text
                        if (seekBar == null) {
                            // The seek bar is looked up again because onStop may have cleared it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Leave the current value if "No Track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // An empty title marks a stopped track; NOW_PLAYING_TEXT_CHANGED uses
                            // the same convention.
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows pause straight away, so a tap during buffering pauses rather
                    // than starting again.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also starts the progress chain, then
                    // forces the pause button and a steady time label.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts the blinking elapsed time; the blink stops on
                    // the next Stopped, Preparing or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update the track list items in case the playback state changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the playing row's look follows the
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and time text
                if (seekBar != null) {
                    // A missing extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            }
            else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title
                String title = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                // Title rules: null or "" shows no_track; any other text is replaced by "" when
                // the service is stopped and the current text is not no_track; otherwise the text
                // is shown as sent.
                if (title != null) {
                    if (title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else {
                        // Look for the no track state
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            title = "";
                        }
                    }
                }
                else {
                    title = getString(R.string.no_track);
                }

                // Set the title
                setTrackTitle(title);
            }
            else if ("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.obmeren.badshahheartless.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a null message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed label between visible and invisible; blinkVisible starts false,
     * so the first tick hides it and the second shows it. stopBlinking stops the ticks and forces
     * the label visible.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered nowhere in this class and ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the
     * activity's list, a missing saved file starts an expansion, and expansion errors stop the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Handle the load
                final boolean serviceUsesPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // serviceUsesPlaylist is computed before the field is replaced, so it tells
                // whether the service held no list or the old one, which decides whether the new
                // object is pushed to the service below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist
                Playlist newPlaylist = Audio377591_PlaylistManager.getCurrentPlaylist();

                // Set the modes
                if (newPlaylist != null) {
                    // The stored modes override whatever modes were saved with the loaded
                    // playlist.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the state with the audio service playlist
                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshAdapter();
                    // Indicators are repainted from the stored preferences, matching the modes
                    // just applied.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // Use the newly loaded object in the service
                    if (serviceUsesPlaylist) {
                        // The service also takes the new object when it was using the old list,
                        // though syncServicePlaylist has usually handed it over already.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh the playback UI
                    refreshPlaybackUi();


                    // Start blinking if paused
                    if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // A service paused on this list resumes the pause blink after the reload.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            }
            else if ("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handle the load
                boolean serviceUsesPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // Same steps as PLAYLIST_LOADED except that the expanded playlist is not saved
                // again here and the playback UI is not refreshed; the refresh animation stops
                // even when no playlist arrived.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();


                // Get the playlist
                Playlist newPlaylist = Audio377591_PlaylistManager.getCurrentPlaylist();

                // Set the modes
                if (newPlaylist != null) {
                    // The expanded list keeps the user's stored shuffle and repeat modes.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize the state with the audio service playlist
                    syncServicePlaylist(playlist);

                    // Refresh the UI
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Use the newly loaded object in the service
                    if (serviceUsesPlaylist) {
                        // startIndex is reset on each hand-over, as in the other hand-over paths.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }

                // Revert the refresh action
                stopRefreshAnimation();
            }
            else if ("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status arrives as an enum name; a name matching no PlaylistStatus
                // constant makes valueOf throw.
                String stateString = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    // Only ERROR_EXPANDING needs UI work, since only expansion starts the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            // Stops the spinner that expandPlaylist started.
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Copies the service's current track index and playback state onto a newly loaded
        // playlist, then hands it to the service. Nothing happens without a service or playlist,
        // and a service list that fails sameAs with the activity's list and isSameAs with the new
        // one returns early, leaving the service untouched.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist simply receives the new one.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playing an unrelated list returns here without handing over the
                    // new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Are we currently playing a track?
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // item the service reports as current; -1 or a mismatch sends the lookup
                    // through the current item instead.
                    if (serviceTrackIndex == -1 ||
                            !AudioItem.areSame(
                                    servicePlaylist.getItem(serviceTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Use the audio service to set the new track index
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // The item is found by identity first and then by URI; for example, a
                            // track at index 4 of the old list and index 6 of the rebuilt one
                            // gives 6.
                            serviceTrackIndex = newPlaylist.indexOf(audioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            // No current item leaves the index at -1, which isValidIndex rejects
                            // below.
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index missing from the new list leaves its own current index as it was.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }

                // Copy the playback state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Transfer the new playlist to the audio service
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset after each hand-over, as in the connection callback.
            audioService.startIndex = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; both branches
     * do nothing, so results produce no UI change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The ancestor class names come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Get the list of ancestor class names from resources
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent activity can be reached, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Runs after write-settings permission is known. It records the request, asks for storage
     * write permission when needed, through an explanation dialog first if the system says one is
     * due, and otherwise sets the sound at once and clears the pending state.
     */
    private void requestStorageAndSetSound(int permission, int trackIndex) {
        // These fields are what onRequestPermissionsResult and the dialog listeners read later, so
        // they are set before any request starts.
        permissionRequestCode = permission;
        pendingTrackIndex = trackIndex;
        // ContextCompat gives the same check on every API level.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both buttons share this listener, so the button constant
                                // decides: positive retries the request with the stored code, and
                                // negative or any other value drops the pending request.
                                switch (i) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // After the user sees the explanation, try again
                                        ActivityCompat.requestPermissions(
                                                Audio377591.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    // Declining, like cancelling, clears both fields so a later
                                    // permission result does nothing.
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset the state
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Reset the state
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permission);
            }
}
else {
    // Set the track as a sound
    switch (permission) {
        // Permission codes map to ringtone types, for example 2 to TYPE_NOTIFICATION; any other
        // value sets nothing.
        case 1: // Ringtone
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2: // Notification
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3: // Alarm
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
    }

    // Reset the state
    permissionRequestCode = -1;
    // Cleared only after the sound request has been sent, since setAsSound receives its values as
    // arguments.
    pendingTrackIndex = -1;
}
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for ringtones, that the device has phone service; each
     * failure shows a toast and returns. Otherwise the ringtone service receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int trackIndex,int soundType) {
        // A missing or read-only external storage is refused before any other check.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Get the playlist
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        // An invalid index leaves the item null, which shows the could-not-get-item toast.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to install as a sound.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Check wifi-only devices
        if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
            // Only ringtones are refused on Wi-Fi-only devices; notification and alarm sounds go
            // on.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The ringtone service does the file work and reports back through the RINGTONE_SET or
        // ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", audioItem);
        // The folder is passed so the service can locate asset tracks.
        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its label for the toasts in setAsSound.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three sound types are valid; anything else throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    // Builds the "listening to" text for the given track
    private String buildListeningText(AudioItem item) {
        // Example: title "Song", artist "Ann", album "Live", no year and URL "a.mp3" give "Song
        // (Ann, Live) a.mp3", wrapped in listening_to. With no title only the URL is used. With
        // neither, the text stays empty.
        String text = "";
        // A null item also gives an empty result.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        // Only a year gives "Song (1999)".
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        // Album without artist gives "Song (Live)" or, with a year, "Song (Live,
                        // 1999)".
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    // Without any detail the title stays bare, for example "Song".
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // Without a title only the URI is used, remote or not.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text is returned unwrapped so callers can test its length and use their own
        // fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the control bar and list, restores the saved dialog and refresh state, reads the
        // auto-play request, then either asks the playlist manager to load or builds the playlist
        // from resources, unless a load is already running.
        super.onCreate(savedInstanceState);

// Create the local broadcast manager
localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Update the toolbar
        setToolbarTitle(R.string.Audio377591_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub at runtime; a stub that is missing in the layout
        // is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so R.id.music_controls still finds the
            // control bar later.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            // A null result hides the stub so no blank space remains.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the play button click handlers
        if (playButton == null) {
            // Cached here so updatePlayPauseButtons reuses the same view.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }


        // Shuffle and repeat are wired to onClick, which cycles their modes.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the list of tracks
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because savePlaybackState and refreshAdapter read
        // and set the scroll position through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppColors.getAppLabelId(this);
        }

        // Get values from saved state
        boolean infoDialogOnScreen = false;
        // All restored values come from onSaveInstanceState; a fresh start leaves them at their
        // defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Get values for the track info delay handler
            lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means the info progress dialog was on screen when the
            // activity was destroyed.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                infoDialogOnScreen = true;
            }

            // Get the values for the dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Missing scroll offset defaults to 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the status text
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Check if we need to continue showing the animation
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            // Needed to determine whether playlist is expandable
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Used to determine whether to expand playlist on restart
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the auto-play track
        Intent i = getIntent();
        // Only a fresh start reads the request, so rotation does not play the track again.
        if (i != null && savedInstanceState == null) {
            // -1 means no track was requested.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);

            // Check if this was started by the ongoing notification
            i.getBooleanExtra("fromNotification", false);
        }
        // The first track is never auto-played from here.
        playFirstPending = false;

        // Do not reload if already loading
        if (!Audio377591_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track-type and track-file arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio377591_track_types,
                    R.array.Audio377591_track_files);
            if (playlistExpandable) {
                // Reload immediately when track info is being restored
                needRefreshAction = true;
                // Uses a 0 ms age when a track-info dialog is being restored, forcing a fresh
                // load; otherwise a saved file up to 86400000 ms (24 hours) old is accepted.
                loadPlaylist(showingTrackInfo || infoDialogOnScreen ? 0 : 86400000L);

            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // without the playlist manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio377591/playlist_844566_686881_377591";
                // fromResources returns the builder to keep using, so it is assigned back.
                builder = builder.fromResources(this, R.array.Audio377591_track_files,
                        R.array.Audio377591_track_titles,
                        R.array.Audio377591_track_descriptions,
                        R.array.Audio377591_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // Built with the stored modes, so the list starts in the user's shuffle and repeat
                // settings.
                playlist = builder.build();
                // Binds the adapter now; pending playback waits for the service connection.
                refreshAdapter();
            }
        }
        else {
            // Determine the playlist properties using resources
            if (savedInstanceState == null) {
                // With a load already running, a fresh start recomputes expandability, while
                // recreation keeps the values restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio377591_track_types,
                        R.array.Audio377591_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Start the refresh action
            if (Audio377591_PlaylistManager.isExpanding(this)) {
                // An expansion already under way shows the spinner; startRefreshAnimation
                // remembers it until the menu exists.
                startRefreshAnimation();
            }
        }


        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a content ad into the layout; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Update the last rotation
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves lastRotation at -1.
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Paint the toolbar and controls
        applyToolbarColors(-1);
    }

/**
 * Repeats the content-ad load after the superclass's delayed load.
 */
@Override
public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
}

    @Override
    protected void onDestroy() {
        // A running info loader is cancelled and dropped so its result cannot reach the destroyed
        // activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        // The pending item and service reference are cleared before the superclass finishes
        // teardown.
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track details, and dialog 3 is the indeterminate progress dialog shown
        // while they load; any other id goes to the superclass.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by button or back both clear the flag, so the dialog is
                                // not rebuilt on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            // onPrepareDialog starts the actual load for this dialog each time it is shown.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface cancelDialog) {
                        // Cancelling stops the loader and removes the dialog so it is created
                        // fresh next time; without a loader the cancel does nothing else.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
                        }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields, or starts the metadata load for dialog 3.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Set the title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows track_has_no_title instead.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Show/hide and set the artist text
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, Shoutcast and description rows repeat one rule: a
                // non-empty value shows the heading, separator line and text, and null or empty
                // hides all three.
                if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Show/hide and set the album text
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Show/hide and set the year text
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Show/hide and set the Shoutcast text
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Show/hide and set the description text
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Only the description row restores the scroll offset, and only when it
                        // has text.
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Posted so the scroll is applied after the dialog has
                                            // been laid out.
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // Chooses the loader from the pending item: a stream URI loader for live streams,
                // an asset metadata task for assets and a file info loader for everything else;
                // each callback comes back through the static helpers below.
                final AudioItem loadedItem = pendingTrackInfoItem;
                if (loadedItem == null) {
                    if (handler != null) {
                        // No pending item posts the unavailable handler instead of loading.
                        handler.post(new Audio377591TrackInfoUnavailable(this));
                    }
                    return;
                }
                // Live streams are fetched over the network only when their URI is new; otherwise
                // the dialog opens at once with an empty result.
                if (loadedItem.type.isLiveStream()) {
                    // Only load if the url is different from the last loaded one
                    boolean newHtml = isNewTrackHtml(loadedItem.uri);
                    if (newHtml) {
                        // Start an asynchronous load and handle the result on the UI thread.
                        pendingTrackInfoItem = loadedItem;

                        // Store the track info in the loaded callback
                        DownloadInfoTask.LoadCallback loadedCallback = new Audio377591StreamInfoCallback(this, loadedItem);

                        // The loader is kept so it can be cancelled, and its URI is passed to
                        // execute.
                        DownloadInfoTask loader = new DownloadInfoTask(loadedCallback);
                        trackInfoLoader = loader;
                        loader.execute(loadedItem.uri);
                    } else {
                        // An empty result makes showTrackInfo use just the item's title and
                        // description.
                        showTrackInfo(loadedItem, LoadResult.empty());
                    }
                }
                else {
                    // Set again for the non-stream path so it is saved if the activity is
                    // recreated mid-load.
                    pendingTrackInfoItem = loadedItem;

                    DialogCallback loadedCallback = new Audio377591TrackInfoCallback(this, loadedItem);

                    // Assets are opened here on the UI thread, and the loader gets the file
                    // descriptor.
                    if (loadedItem.isAsset()) {
                        // Get the asset file path
                        String audioPath = null;
                        String audioUrl = loadedItem.uri;
                        // For example, folder "music" and URI "a.mp3" give the asset path
                        // "music/a.mp3"; a null or empty folder uses "a.mp3" as is.
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioPath = audioFolder + "/" + audioUrl;
                        } else {
                            audioPath = audioUrl;
                        }

                        // Load the metadata
                        AssetMetadataTask loader = new AssetMetadataTask(loadedCallback);
                        trackInfoLoader = loader;
                        try {
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor.
                            AssetFileDescriptor assetFile = getAssets().openFd(audioPath);
                            loader.execute(assetFile);
                        }
                        catch (IOException e) {
                            // On failure the load state is cleared and the item's own title and
                            // description are shown.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;

                            // Show the item's own title and description on the UI thread
                            if (handler != null) {
                                handler.post(new Audio377591PlainTrackInfo(this, loadedItem));
                            }
                        }
                    }
                    else {
                        // Local files and remote non-stream tracks are read by the file loader
                        // from the URI.
                        FileInfoLoader loader = new FileInfoLoader(loadedCallback);
                        trackInfoLoader = loader;
                        loader.execute(loadedItem.uri);
                    }
                }

                break;
            }
        }
    }

    // Called by the track-info callbacks Audio377591StreamInfoCallback to Audio377591PlainTrackInfo
    static void showTrackInfo(Audio377591 activity, AudioItem item, LoadResult result) {
        // These package-level helpers let the separate callback classes reach this activity's
        // private track-info state.
        activity.showTrackInfo(item, result);
    }

    static void clearTrackInfoTask(Audio377591 activity) {
        activity.trackInfoLoader = null;
    }

    static void resetTrackInfoScroll(Audio377591 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio377591 activity) {
        activity.pendingTrackInfoItem = null;
    }

    /**
     * Clears the load state at once, then on the UI thread removes the progress dialog, fills the
     * trackInfo fields from the item and the result, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 here makes it rebuild next time, with a fresh cancel
                    // listener.
                    removeDialog(3);
                    // A null or the shared empty result gives the item title and an empty
                    // Shoutcast row, which hides that row.
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A song title from the stream is added two lines below the track
                            // title.
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String onlineValue;
                        // Any non-zero online value counts as online.
                        if (result.online != 0) {
                            onlineValue = getString(R.string.metadata_status_online);
                        }
                        else {
                            onlineValue = getString(R.string.metadata_status_offline);
                        }


                        // The Shoutcast row holds five lines: online status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = onlineValue + newLine +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }

                    // Artist, album and year are always blanked here, so those rows stay hidden
                    // for every result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts at the top of the description.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    // The flag is set before showDialog so onPrepareDialog fills the view.
                    showDialog(2);
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending info item, the dialog flag and fields, the refresh state,
        // expandability and the title, all of which onCreate reads back.
        super.onSaveInstanceState(outState);

        // Save loader handling values
        if (pendingTrackInfoItem != null) {
            // Only a non-null pending item is stored; its presence on restore makes onCreate
            // reload with a zero age.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastLoadedHtml);

        // Save the dialog display value
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the dialog values
        if (showingTrackInfo) {
            // Save the scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The live scroll offset is captured only while the info dialog shows;
                    // otherwise the last stored offset is saved.
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }

            }
        }

        // Save the dialog values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a refresh animation running at rotation restarts once the new menu exists.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

@Override
protected void onRestart() {
    // Only expandable playlists need a resync after the activity returns from the background.
    super.onRestart();
    if (playlistExpandable) {
        AdManager.resumeAds();

        // Check the playlist status
        PlaylistStatus status = Audio377591_PlaylistManager.readStatus(this);
        // An EXPANDED status means the expansion was never saved, so expansion is run again.
        if (status == PlaylistStatus.EXPANDED) {
            // Returns so it does not also load the file.
            expandPlaylist();
            return;
        }
        // A SAVED file is reloaded, accepting an age of up to one day, to pick up changes made
        // while stopped.
        if (status == PlaylistStatus.SAVED) {
            // Reload from the file to keep in sync
            loadPlaylist(86400000L);
        }
    }
}

    @Override
    protected void onPause() {
        // Saves the scroll position and playback state each time the activity leaves the
        // foreground.
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();

        // Cleared on pause and set again if the system retains a configuration instance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records the retention; the superclass value is returned unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

@Override
protected void onToolbarSwatchReady(int rgb, int textColor) {
    // -1 means the swatch has no background color, so only the text colors are applied.
    if (rgb != -1) {
        // Paint the player controls
        toolbarColor = rgb;
        // The control bar background follows the toolbar color.
        LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
        if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
        }
    }

    // The swatch's text color is passed on; -1 makes applyToolbarColors take it from the theme.
    applyToolbarColors(textColor);
}

/**
 * Sets textColor from the argument or, for -1, from the toolbar theme, derives iconColor by
 * blending it with the theme, and tints every control. A -1 argument with no toolbar theme keeps
 * the earlier textColor.
 */
private void applyToolbarColors(int textColor) {
    // Set the text color
    if (textColor == -1) {
        // Check the toolbar theme
        int resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        // 0 means the theme does not define a toolbar theme.
        if (resId != 0) {
            textColor = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, resId));
            this.textColor = textColor;
        }
    }
    else {
        // An explicit color is stored as given.
        this.textColor = textColor;
    }

    // iconColor starts equal to textColor and is blended only when a toolbar theme exists.
    iconColor = this.textColor;
    int resId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
    if (resId != 0) {
        iconColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, resId), this.textColor);
    }

    // Set the text colors
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    // Play, pause, previous and next use the full text color, while shuffle and repeat use
    // iconColor, which matches the inactive state of updateShuffleIndicator and
    // updateRepeatIndicator.
    if (playImageView != null) {
        playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
        pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleTextView = (TextView) findViewById(R.id.track_title);
    if (titleTextView != null) {
        titleTextView.setTextColor(this.textColor);
    }

    TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentTextView != null) {
        timeCurrentTextView.setTextColor(this.textColor);
    }

    ImageView prevImageView = (ImageView) findViewById(R.id.prev);
    if (prevImageView != null) {
        prevImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextImageView = (ImageView) findViewById(R.id.next);
    if (nextImageView != null) {
        nextImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleImageView != null) {
        shuffleImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatImageView != null) {
        repeatImageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
    if (timeTotalTextView != null) {
        timeTotalTextView.setTextColor(this.textColor);
    }
}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // 50 is the request code of the write-settings screen opened by
            // requestWriteSettingsAndSetSound.
            case 50: {
                // The result code is ignored; the permission is checked directly, since the
                // settings screen may not report a result.
                boolean granted = canWriteSettings();
                if (granted) {
                    // Once granted, the stored request goes on to the storage step.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetSound(permissionRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    // Reset the state
                    permissionRequestCode = -1;
                    // Refused, so the pending sound request is dropped.
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Write-settings permission is a runtime grant only from Android 6.0 (M); earlier versions
     * always return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected void onStart() {
        // Reads the player type, binds the playback service unless a bind is already under way,
        // registers the three local receivers once each and refreshes the bar. onStop undoes the
        // binding and registrations.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Go ahead and bind to the playback service
        if (!serviceBound && !serviceStarting) {
            // Set before bindService so a second onStart, or playTrackAt, does not bind again
            // before the callback arrives.
            serviceStarting = true;
            Intent i = new Intent("com.obmeren.badshahheartless.audio.action.START", null, this,
                    AudioService.class);
            // The START action and player type travel with the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            i.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive changes from the audio service
        if (audioServiceReceiver == null) {
            // Create the filter
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            // These five service broadcasts are the actions AudioServiceReceiver handles.
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register with the broadcast manager
            audioServiceReceiver = new AudioServiceReceiver();
            // Registered with the local broadcast manager, so only broadcasts from inside this app
            // arrive.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register to receive changes from the ringtone setter service
        if (setRingtoneReceiver == null) {
            // Create the filter
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            // Registered for both ringtone results, although SetRingtoneReceiver ignores them.
            intentFilter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register with the broadcast manager
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register to receive playlist manager intents
        if (playlistManagerReceiver == null) {
            // Create the filter
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // The manager's five replies, with the action names scoped to this activity's manager.
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obmeren.badshahheartless.Audio377591.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Register with the broadcast manager
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Shows the neutral no_track bar until the service connects and refreshes again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves the playlist, cancels the cache sync, unbinds the service, unregisters the
        // receivers and drops cached views; onStart recreates all of it.
        super.onStop();

// Saving is skipped while the manager is already saving or expanding, so the two writes don't
// overlap.
if (playlistExpandable && !Audio377591_PlaylistManager.isSavingOrExpanding(this)) {
    savePlaylist();
}

// Cancel the cache sync task
if (cacheSyncTask != null) {
    // Stops the background sync; a task still in its loop ends at the next isCancelled check.
    cacheSyncTask.cancel(true);
    cacheSyncTask = null;
}

        // Unbinding follows a bind that may still be pending, so both flags are reset together.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and nulled so onStart can register a fresh one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

// Unregister
if (setRingtoneReceiver != null) {
    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
    setRingtoneReceiver = null;
}

        // Unregister
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the UI state
        trackTitleView = null;
        // Cleared so the next refresh looks the views up again.
        seekBar = null;

// Stop the animation
stopRefreshAnimation();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control-bar buttons by view id.
        if (view == null) {
            return;
        }

        // Handle the button clicks
        switch (view.getId()) {
            case R.id.play:
                // Play always pushes the activity's playlist into the service, replacing any other
                // list, before asking it to play.
                if (audioService != null) {
                    // Transfer the loaded playlist
                    audioService.setPlaylist(playlist);
                    // startIndex is reset on each hand-over, as elsewhere.
                    audioService.startIndex = 0;

                    // Ensure playback
                    Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 when there is no playlist.
                    i.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                    startService(i);
                    String eventName = getAnalyticsEventName();
                    String eventAction = getActivityTitleForAnalytics();
                    }
                break;

            // Pause and stop go straight to the service and act on whatever list it is playing.
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                break;

            case R.id.prev:
                // Ensure playback
                if (isPlayingCurrentPlaylist()) {
                    // While the service plays this list, the rewind action goes to the service;
                    // otherwise only the highlighted index moves back.
                    Intent i = new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass());
                    startService(i);
            }
            else if (playlist != null) {
                // Moving the index without a service redraws the list but starts nothing.
                playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.next:
                // Ensure playback
                if (isPlayingCurrentPlaylist()) {
                    Intent i = new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
                else if (playlist != null) {
                    // Same rule for next: the service skips while playing this list, otherwise the
                    // list advances manually without playing.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode turns
                // shuffle on.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String toastText;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, toastText);
                break;
            }

            case R.id.indicator_repeat: {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; for example a stored ONE_TRACK
                // becomes ALL_TRACKS with the repeating_all_songs toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                String toastText;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;

                    default:
                        // An unexpected mode leaves the setting unchanged.
                        return;
                }
                setRepeatMode(repeatMode, toastText);
                break;
            }
        }
    }

/**
 * One Toast is reused so a new message replaces the one on screen instead of queuing behind it.
 */
private void showToast(String text) {
    if (text != null && text.length() > 0) {
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }
}

// Play the selected track; negative indexes are ignored
@Override
public final void onTrackSelected(int trackIndex) {
    // Negative indexes are dropped before playTrackAt, which has no such check.
    if (trackIndex < 0) {
        return;
    }

    playTrackAt(trackIndex);
    String eventName = getAnalyticsEventName();
    String eventAction = getActivityTitleForAnalytics();
}

/**
 * Moves the playlist to the index, checks that the adapter has an item there and that a service
 * exists, hands the playlist to the service without auto-start and sends the play intent for that
 * index; the service is bound with the same intent when not yet bound.
 */
private void playTrackAt(int trackIndex) {
    // Update the track index
    if (playlist != null) {
        // The index is set before the checks below, so it stays moved even when nothing plays.
        playlist.setCurrentIndex(trackIndex);
    }

    // Ensure there is an audio item at the selected index
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item comes from the adapter, so the index must be valid for the adapter's list.
    AudioItem audioItem = (adapter != null ?
            (AudioItem) adapter.getItem(trackIndex) :
            null);
    if (audioItem == null) {
        return;
    }

    // Ensure everything needed to start the audio playback is available
    if (audioService == null) {
        // Without a service the index change is all that happens until the connection.
        return;
    }

    // Start the service with playlist data
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
    // Auto-start is off; playback starts only through the play intent below.
    audioService.setAutoStart(false);

    Intent i = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
    // The explicit index overrides whatever index the service had.
    i.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", trackIndex);
    startService(i);

    // Reset the display
    trackTitleView = null;

    // Binding with the play intent starts the connection; onServiceConnected then refreshes the
    // bar.
    if (!serviceBound) {
        serviceStarting = true;
        bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
    }
    else {
        // Already bound, so the bar is refreshed now.
        refreshPlaybackUi();
    }
}

// Build the context menu for the selected track
@Override
public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
    // Builds the menu for one row: the group id selects the action and the item id carries the
    // track index that onContextItemSelected reads back. An invalid index adds nothing.
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
        return;
    }

    // Get the track for assigning ringtones
    AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // Group 6 is track info, offered only when the row has an item.
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
    }
    else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone
    if (ringtoneMenuEnabled && hasPhoneService()) {
        // The ringtone entry also needs phone service, so Wi-Fi-only devices never see it.
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
    }

    // Notifications
    if (notificationMenuEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
    }

    // Alarm
    if (alarmMenuEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
    }

    // Share
    if (shareMenuEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {

    // Inflate menu from XML resource
    MenuInflater inflater = getMenuInflater();
    // Inflates the options menu, then keeps or removes the share and refresh items according to
    // the flags.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

// Set the share action
    if (shareActionEnabled) {
        // With sharing on, the share item always shows on the toolbar with the share icon.
        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else {
        menu.removeItem(R.id.share);
    }

// The refresh item stays only for playlists that need refreshing; it is found and kept so the
// animation methods can expand or collapse it.
if (needRefreshAction) {
    refreshMenuItem = menu.findItem(R.id.refresh);
    // Replays a refresh that was requested before the menu existed.
    if (refreshSpinning) {
        startRefreshAnimation();
    }
}
else {
    // Clearing the reference makes later animation calls only record the state.
    refreshMenuItem = null;
    menu.removeItem(R.id.refresh);
}


    // The superclass overload receives the same inflater and menu, and its result is returned.
    return super.onCreateOptionsMenu(inflater, menu, false);
}

// Handle the menu button
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled item returns true; unhandled ones, including the two shuffle items, go to the
    // superclass.
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    switch (item.getItemId()) {
        case R.id.goto_current_track: {
            // Show a no-track message
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            // This item always answers with the no_current_track toast.
            handled = true;
            break;
        }


        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            // handled stays false, so after the mode change the superclass also sees the item.
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.repeat_mode_all:
            // Repeat items act only when a playlist exists; without one they fall through to the
            // superclass.
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.refresh: {
// Save the current list position and playback state
savePlaybackState();

// Expand the playlist again
expandPlaylist();

String eventName = getAnalyticsEventName();
String eventAction = getActivityTitleForAnalytics();
// The scroll position and playback state are saved before expandPlaylist rebuilds the list.
handled = true;

break;
        }

        case R.id.share: {
            // Set the text to the current track
            String text = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a service track the playlist's current item is described by
                // buildListeningText.
                text = buildListeningText(playlist.getCurrentItem());
            }

            // Can be empty for an empty playlist
            if (text.length() == 0) {
                // Falls back to the app label so a share always has text.
                text = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));
            }

            // Invoke chooser
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // A plain-text ACTION_SEND intent is started directly, without a chooser wrapper.
            sendIntent.setType("text/plain"); //$NON-NLS-1$
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            handled = true;
            break;
        }

        case R.id.stop: {
            // Stop is handled even without a service, so the item never reaches the superclass.
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }
            handled = true;
            break;
        }
    }

    // Unhandled items return the superclass's answer.
    if (!handled) {
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    else {
        return true;
    }
}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle menu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // Checks the shuffle and repeat submenu entries that match the stored modes before the
        // menu shows.
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Set the checked state
                Playlist.ShuffleMode mode = getShuffleMode();
                // Anything other than SEQUENTIAL checks the "on" item.
                int shuffleId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem checkableItem = subMenu.findItem(shuffleId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        // Set the repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Set the checked state
                Playlist.RepeatMode mode = getRepeatMode();

                // ONE_TRACK and ALL_TRACKS check their own items; OFF and any other value check
                // the "off" item.
                int repeatId;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkableItem = subMenu.findItem(repeatId);
                if (checkableItem != null) {
                    checkableItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The repeat mode is read from the app preferences, defaulting to OFF; the playlist, service
     * and OFF fallbacks are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            // A stored name matching no RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Check for the current playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle: the app preferences first with SEQUENTIAL as the default, then the
     * playlist, the service and SEQUENTIAL only when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode mode = null;
        if (preferences != null) {
            // A stored name matching no ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Check for the current playlist
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * The preferences file name is not tied to this class, so any code opening the same name reads
     * and writes the same shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by requestStorageAndSetSound; a grant
        // sets the pending track as that sound, and a refusal or empty result does nothing.
        switch (requestCode) {
            case 1: {
                // An empty result array, which occurs when the request is interrupted, counts as
                // not granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                // Other request codes go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the state
        permissionRequestCode = -1;
        // The pending request is cleared after every result, including ones passed to the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Shows a message with Continue and Not now buttons; both report to the same click listener,
     * which tells them apart by button constant, and back or outside-tap goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.audio_dialog_continue, okClickListener)
                .setNegativeButton(R.string.audio_dialog_not_now, okClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * itemId carries the track index set in onCreateTrackContextMenu; -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Look up the menu item ID
        int itemId = item.getItemId();
        // Uses the group id to pick the action and the item id as the track index. A disabled menu
        // switch breaks out of the switch and still returns true, so the item is consumed.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // Check for category groups
        switch (item.getGroupId()) {
            // The sound groups first check write-settings permission: with it the storage step
            // runs at once, without it the settings-permission dialog is shown first.
            case 1: { // Ringtone
                if (!ringtoneMenuEnabled) {
                    break;
                }

                // Check write settings permissions
                if (canWriteSettings()) {
                    // Check storage permissions
                    requestStorageAndSetSound(1, itemId);
                }
                else {
                    // Get write settings permission
                    requestWriteSettingsAndSetSound(1, itemId);
                }
                // The request continues asynchronously, so the item is reported handled straight
                // away.
                return true;
            }

            case 2: { // Notification
                if (!notificationMenuEnabled) {
                    break;
                }

                // Check write settings permissions
                if (canWriteSettings()) {
                    // Check storage permissions
                    requestStorageAndSetSound(2, itemId);
                }
                else {
                    // Get write settings permission
                    requestWriteSettingsAndSetSound(2, itemId);
                }
                return true;
            }

            case 3: { // Alarm
                if (!alarmMenuEnabled) {
                    break;
                }

                // Check write settings permissions
                if (canWriteSettings()) {
                    // Check storage permissions
                    requestStorageAndSetSound(3, itemId);
                }
                else {
                    // Get write settings permission
                    requestWriteSettingsAndSetSound(3, itemId);
                }
                return true;
            }

            case 4: { // Share
                if (!shareMenuEnabled) {
                    break;
                }

                // Share builds its text from the selected row rather than from the playing track.
                Intent sendIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Set the text to the current track
                        String text = buildListeningText(audioItem);

                        // Can be empty for an empty playlist
                        if (text.length() == 0) {
                            // Empty text falls back to the app label, as in the toolbar share.
                            text = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));
                        }

                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain"); //$NON-NLS-1$
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null) {
                    startActivity(sendIntent);
                }
                // Returns true whether or not a share was started.
                return true;
            }

            case 6: // Track info
                // Track info stores the row's item and shows the progress dialog, whose
                // onPrepareDialog starts the load.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // Load the metadata in a worker thread
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 11: // Download and play
                // Handle cacheable check
                if (playlist != null) {
                    // Download and play works only for cacheable, non-live items: it builds a play
                    // intent for this row, wraps it and a playlist-load intent in pending intents,
                    // and asks the cache service to download and play when ready.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Generate unique code for the pending intent
                        int playNowCode = IdGenerator.nextId();

                        // Get values from the selected item to send in the play now intent
                        Playlist targetPlaylist = playlist;
                        // The title goes with the play intent only when it is non-empty.
                        String title = audioItem.title;

                        // Create an intent to start playing the selected item immediately
                        Intent playNowIntent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY", null,
                                this, AudioService.class);
                        // The index and playlist id let the service find this track without the
                        // activity running.
                        playNowIntent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", itemId);
                        playNowIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playNowIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        // The manager prefix and the load intent below let the service reload the
                        // full playlist itself.
                        playNowIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX", Audio377591_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playNowIntent.putExtra("com.obmeren.badshahheartless.extra.TITLE", title);
                        }

                        // The playlist load intent lets the audio service get the full playlist
                        Intent loadIntent = Audio377591_PlaylistManager.createLoadIntent(this, "Audio377591_playlist.json"); //$NON-NLS-1$
                        // Each pending intent gets a fresh id from IdGenerator so it does not
                        // replace an earlier one.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playNowIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Create the pending intent
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                playNowCode, playNowIntent, 0);

                        // Download the item and play it when ready
                        if (pendingIntent != null) {
                            // A connected cache service downloads directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with autoplay and the pending
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                // Alternative to binding to the service
                                Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // A null pending intent means the service could not be addressed.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;

            case 12: // Queue download
                // Handle cacheable check
                if (playlist != null) {
                    // Queue download accepts the same cacheable, non-live items but without
                    // autoplay.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            // Alternative to binding to the service
                            Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            case 13: // Cancel download
                // Cancelling needs a connected cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14: // Play
            case 15: // Play cached
                // Play and play-cached both go through playTrackAt with the row index.
                playTrackAt(itemId);

                String eventName = getAnalyticsEventName();
                String eventAction = getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Send a pause intent
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing; for any other row the item is consumed with no
                    // effect.
                    boolean isPlayingTrack =
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId));
                    if (isPlayingTrack) {
                        // Pause the player
                        audioService.startIndex = 0;
                        // Auto-start is turned off before pausing so the service does not restart
                        // by itself.
                        audioService.setAutoStart(false);

                        Intent i = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                return true;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack =
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId));
                    if (isPlayingTrack) {
                        // Stop the player
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent i = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(i);
                        return true;
                    }
                }
                return true;

            case 18: // Mark as played
                // Mark as played rewinds the service when the row is the one it is playing and
                // resets the stored progress for the row's key; other rows only lose their stored
                // progress, which needs a connected cache service.
                boolean changed = false;

                // Rewind the track if it is the current one, and reset its stored progress
                if (audioService != null && playlist != null) {
                    boolean isPlayingTrack =
                            (playlist.isSameAs(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(itemId));
                    if (isPlayingTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // Rewind the track
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // For a row that is not playing, only the stored progress changes.
                        audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);

                        changed = true;
                    }

                    // Refresh the adapter
                    if (changed) {
                        // The list is redrawn only when something changed.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19: // Delete download
                // Delete the track from the cache
                if (playlist != null) {
                    // Deletes the row's cached file, directly or by a DELETE intent when the cache
                    // service isn't connected.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            // Alternative to binding to the service
                            Intent deleteIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(item);
        }

        // Reached only by the break out of a disabled sound or share case.
        return true;
    }

/**
 * Stores the pending sound request, then asks the user to open the system write-settings screen;
 * onActivityResult with request code 50 checks the permission and carries the request on to the
 * storage step.
 */
private void requestWriteSettingsAndSetSound(final int permissionRequestCode, int trackIndex) {
    // Show the permission request
    this.permissionRequestCode = permissionRequestCode;
    // Stored first, so the result handler still knows which sound and track to set after the
    // settings screen closes.
    pendingTrackIndex = trackIndex;

    showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case android.content.DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system screen where the user grants this package
                            // permission to modify system settings.
                            Intent requestIntent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI sends the user straight to this app's entry.
                            requestIntent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                            startActivityForResult(requestIntent, 50);
                            break;
                        }

                        case android.content.DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset the state
                            Audio377591.this.permissionRequestCode = -1;
                            // Declining or cancelling drops the request, so a later settings
                            // result does nothing.
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Reset the state
                    Audio377591.this.permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
}

@Override
public void onBackPressed() {
    super.onBackPressed();
}

}
