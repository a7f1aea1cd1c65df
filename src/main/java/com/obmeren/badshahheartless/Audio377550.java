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
import android.support.v7.app.AlertDialog;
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
 * Activity that lists one playlist, drives the shared AudioService through start intents and a
 * binding, and sets tracks as ringtone, notification or alarm sounds. The local playlist and the
 * service playlist are kept apart and reconciled on connect, on load and on expand.
 */
public class Audio377550 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Request code for the write-settings screen. It is kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Prefix for the shuffle and repeat preference file.
     */
    private static final String CLASS_PREFIX = "com.obmeren.badshahheartless.";
    private static final String ACTIVITY_PREF_FILE_NAME = CLASS_PREFIX + "AudioActivity";

    // Pref enums.
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    private String statusText;

    // The AudioService.
    private AudioService audioService;

    // Broadcast receivers.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // The LocalBroadcastManager.
    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The track info fields survive recreation through the saved-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem gettingTrackInfoItem;
    LoadTask trackInfoTask;
    /**
     * volatile, so a write from one thread is seen by the others.
     */
    volatile String lastMetadataHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    // The playlist resource.
    private Playlist playlist;

    private AudioCacheController pendingCacheState;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app label has not been looked up yet.
     */
    int appLabelId = -1;
    /**
     * -1 in either field means no sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound follows the connection. bindRequested is set as soon as a bind is asked for.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * -1 means no auto-play track. Any other value is used once, then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * This connection is bound from onStart and from playTrackAt. bindRequested stops a second
     * bind until onStop clears both flags.
     */
    private ServiceConnection playbackServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the service instance from the binder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            syncPlaybackUi();

            // A pause found on connect starts the blinker, just as a Paused broadcast does.
            if ((audioService != null) && isPlayingPlaylist() &&
                (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
            {
                // Start the progress blinker.
                if (progressBlinker != null)
                    progressBlinker.start();
            }

            // Reconciliation rules: an empty service gets the local playlist; a service holding
            // the same playlist wins, and the local list and adapter switch to the service's
            // instance; any other service playlist is left alone. In each case startIndex is reset
            // and auto-start is turned off.
            if ((playlist != null) && (audioService != null))
            {
                // Get the playlist from the service.
                Playlist servicePlaylist = audioService.getPlaylist();

                // Make sure there is a playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Set the service playlist.
                    audioService.setPlaylist(playlist);

                    // Always reset to the first track.
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);
                }
                // Else, if the service and local playlist have the same tracks.
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Use the service playlist.
                    playlist = servicePlaylist;

                    // Always reset to the first track.
                    audioService.startIndex = 0;

                    audioService.setAutoStart(false);

                    // Tell the playlist view adapter to use it.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    // The adapter is null until refreshPlaylistView has run.
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Check if we're auto-starting.
                if (autoPlayTrack >= 0)
                {
                    // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is used only
                    // once. autoPlayPending is cleared with it, so only one of the two auto-plays
                    // fires.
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

            // Shuffle and Repeat mode indicators.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference, so audioService != null
            // checks still pass after a disconnect.
            serviceBound = false;
        }
    };

    // Defines callbacks for the cache service binding.
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // Called when the connection with the service is established.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Get the service instance from the binder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio377550_cache.dat");
        }

        // Called when the connection with the service disconnects unexpectedly.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            pendingCacheState = null;
        }
    };

    // Toggles the current time text on and off while paused.
    private Blinker progressBlinker = new Blinker(new Runnable()
    {
        // Each run flips the visibility and stores the state for the next run. Starting from
        // false, the first tick hides the text.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service is playing. A pause or stop ends the
     * chain, and syncPlaybackUi starts it again. Once onStop clears progressBar, a pending run
     * does nothing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    // Get the media position.
                    int position = audioService.getPosition();
                    // A position of -1 means no position is known, so the text falls back to
                    // "0:00".
                    if (position != -1)
                    {
                        // Update the seek bar and the time text.
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else
                    {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Schedule another update.
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. With title "T", artist "A" and album "B" the core is "T (A, B)". With
     * only album "B" it is "T (B)", and with no artist, album or year it is just "T". A sharable
     * item adds " " plus its URI. An empty title falls back to the URI alone, and an empty URI
     * leaves message empty.
     */
    private String describeTrack(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                String trackInfo = "";

                if (hasArtist || hasAlbum || hasYear)
                {
                    trackInfo += title + " (";

                    if (hasArtist)
                    {
                        trackInfo += artist;
                        if (hasAlbum)
                            trackInfo += ", " + album;
                        if (hasYear)
                            trackInfo += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        trackInfo += album;
                        if (hasYear)
                            trackInfo += ", " + year;
                    }
                    else if (hasYear)
                        trackInfo += year;

                    trackInfo += ")";

                    title = trackInfo;
                }

                message = title;

                if (item.isRemote())
                {
                    if (message.length() > 0)
                        message += " ";

                    message += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    message = item.uri;
            }
        }

        // A non-empty result is wrapped in R.string.listening_to; an empty one stays empty.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * type is the context menu group, 1 to 3. The request and index are kept in the pending fields
     * because the permission result arrives later through a callback. Every path that finishes or
     * gives up sets both back to -1.
     */
    private void setSoundWithPermission(int type, int index)
    {
        // Save the request code and index.
        pendingRequestCode = type;
        pendingTrackIndex = index;

        // See if permission has been granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Check if should show request permission rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show the file save request rationale permission dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // See which button was clicked.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio377550.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // Reset the pending request code and  track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;

                            default:

                                // Reset the pending request code and  track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        // Reset the pending request code and track index.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        // Else, permission was already granted.
        else
        {
            // Perform the save function; the request code maps to a ringtone type.
            switch (type)
            {
                case 1:

                    setSoundFromMenu(index, 1);

                    break;

                case 2:

                    setSoundFromMenu(index, 2);

                    break;

                case 3:

                    setSoundFromMenu(index, 4);

                    break;

                default:

                    break;
            }

            // Reset the pending request code and track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The age is in milliseconds. The manager loads Audio377550_playlist.json and answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
     */
    private void refreshPlaylistIfStale(long ageSettingMilliSeconds)
    {
        // Request that the playlist manager loads the playlist if the existing playlist is older than the given age.
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377550.PlaylistManager.action.LOAD", null, this, Audio377550_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377550_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", ageSettingMilliSeconds);
        startService(intent);
    }

    /**
     * The task and item are cleared before posting, so a later cancel of the progress dialog finds
     * no task and does nothing. The body runs on the handler's thread, whichever thread the loader
     * callback used.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismiss the progress dialog.
                    removeDialog(DIALOG_PROGRESS);

                    // Display the track info.
                    String shoutcast;

                    // LoadResult.empty() is compared by identity and treated like null: only the
                    // item title is shown, with no listener lines.
                    if ((info != null) && (info != LoadResult.empty()))
                    {
                        String endl = System.getProperty("line.separator");

                        // For item title "T" and stream title "S" this gives "T", a blank line,
                        // then "S". An empty stream title leaves just "T".
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + endl + endl + info.getSongTitle() : item.title);

                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + endl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + endl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three rows. Only title, listener info and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Reset the scroll position of the track info view.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    // The track-info callbacks (Audio377550StreamInfoCallback to Audio377550TrackInfoUnavailable)
    // reach the activity through these.
    static void showTrackInfo(Audio377550 activity, AudioItem item, LoadResult info)
    {
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfoTask(Audio377550 activity)
    {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio377550 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio377550 activity)
    {
        activity.gettingTrackInfoItem = null;
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. SEQUENTIAL and any other value
     * set the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // Set the shuffle indicator based on the shuffle mode.
            switch (mode)
            {
                case SEQUENTIAL:

                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;


                case SHUFFLE:

                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    // Should be SEQUENTIAL. Fall back to it in case it isn't.
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Applies the mode locally, then to the service, then to the indicator, then saves it. The
     * saved enum name is read back with valueOf, so renaming a constant makes an already stored
     * value throw IllegalArgumentException.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // Set the local playlist shuffle mode.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // shuffle() runs on every switch to SHUFFLE, so each switch gives a new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Set the service playlist shuffle mode.
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        // When the service holds a playlist with the same tracks as the local one, it is not
        // shuffled a second time.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // See if they match.
            // If they don't, shuffle the service playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
        }

        // Update the shuffle indicator.
        updateShuffleIndicator(mode);

        // Save the setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a message in a Toast.
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ only
     * in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // Set the repeat indicator based on the repeat mode.
            switch (mode)
            {
                case ONE_TRACK:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

               case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:

                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:

                    // Should be OFF. Fall back to it in case it isn't.
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through setRepeatMode and not through its
     * playlist field. The order is service, local, indicator, saved setting, then toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Set the service repeat mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Set the local playlist repeat mode.
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update the repeat indicator.
        updateRepeatIndicator(mode);

        // Save the setting.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show a message in a Toast.
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant.
     * Dismissing through the cancel listener must also clear the pending request.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener,
        final DialogInterface.OnCancelListener cancelListener)
    {
        // Show an alert dialog.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.audio_dialog_continue, clickListener)
            .setNegativeButton(R.string.audio_dialog_not_now, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The pause button shows only when playingState is true and the service is playing this
     * playlist. Exactly one of the two buttons is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playingState)
    {
        // Set the UI to reflect whether the app is playing audio from the playlist.
        boolean playing = playingState && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(!playing ? View.VISIBLE : View.GONE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * A null tag is never new. Otherwise the tag is new when it differs from lastMetadataHtml.
     */
    private boolean hasNewMetadata(String tag)
    {
        return ((tag != null) && !tag.equals(lastMetadataHtml));
    }

    /**
     * False without a cache service or with a null or empty file name. Otherwise it checks the
     * path the cache service gives.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Opens the system write-settings screen for this package. The answer comes back in
     * onActivityResult with request code 50, which differs from the permission codes 1 to 3.
     */
    private void promptWriteSettings(final int requestCode, final int index)
    {
        // Save the request code and index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // Show a permission dialog.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // See which button was clicked.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Launch system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));

                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:

                        // Reset the pending request code and track index.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;

                    default:

                        // Reset the pending request code and track index.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;

                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface arg0)
            {
                // Reset the pending request code and track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the last
     * one. Null or empty messages are dropped.
     */
    private void showToast(String message)
        {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                // Set the toast message.
                toast.setText(message);

                // Show the toast.
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means "use the toolbar theme's text color". If the theme attribute is missing
     * (id 0), activeColor keeps its previous value. inactiveColor starts equal to activeColor and
     * is replaced only when the theme gives one.
     */
    private void applyThemeColors(int color)
    {
          // Use the specified color or the theme color.
        if (color == -1)
        {
            int colorThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (colorThemeId != 0)
                activeColor = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, colorThemeId));
        }
        else
            activeColor = color;

         inactiveColor = activeColor;

        int inactiveThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (inactiveThemeId != 0)
            inactiveColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, inactiveThemeId), activeColor);

        // Set the play icon tint.
        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the pause icon tint.
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the title text color.
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(activeColor);

        // Set the time text color.
        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(activeColor);

        // Set the previous icon tint.
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the next icon tint.
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Set the shuffle indicator tint.
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        // Both indicators are first tinted inactive here. updateShuffleIndicator and
        // updateRepeatIndicator set the active tint later.
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Set the repeat indicator tint.
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Set the total time text color.
        label = (TextView)findViewById(R.id.time_total);
        if (label != null)
            label.setTextColor(activeColor);

           }

    /**
     * ringtoneType must be 1, 2 or 4, because getSoundTypeLabel throws on any other value in the
     * error paths. The checks run in order: storage mounted, playlist present, valid index, not a
     * live stream, then telephony. The actual work happens in SetRingtoneService.
     */
    private void setSoundFromMenu(int trackIndex, int ringtoneType)
        {
        // Make sure the external storage directory is mounted.
        String storageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
        if (mounted)
        {
            // Set the track as the ringtone.
            if (playlist != null)
            {
                AudioItem gettingRingtoneItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (gettingRingtoneItem != null)
                {
                    if (!gettingRingtoneItem.type.isLiveStream())
                    {
                        // Make sure it isn't a WiFi device setting the ringtone.
                        boolean hasTelephony = hasTelephony();
                        // Only the ringtone is refused on a device without telephony. Notification
                        // and alarm sounds are still set.
                        if (!hasTelephony && (ringtoneType == 1))
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        else
                        {
                            // Sets the track as the specified type of sound in a service.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", gettingRingtoneItem);
                            intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            // Set the track as the ringtone.
                            startService(intent);
                        }
                    }
                    else
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is found on first use and then cached.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * recyclerView must already be set, since it is used without a check. The item comes from the
     * adapter at position. Without an item or a service, only the local index moves. Starting the
     * service, and not only binding to it, keeps playback going after onStop unbinds.
     */
    private void playTrackAt(int position)
    {
        // Set the playlist to the specified index.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        // If there is an item at the specified index, play it.
        AudioItem item = ((adapter != null) ? (AudioItem)adapter.getItem(position) : null);
        if ((item != null) && (audioService != null))
        {
            // Hand the playlist to the service and reset its play index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Create an intent for the service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            // Add the starting track index as an extra.
            intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", position);

            // Play the item.
            startService(intent);

            // Forget the cached title view so it is looked up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;

                // Bind to the service.
                bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);
                // While not yet bound, the UI is synced later in onServiceConnected instead of
                // here.
                return;
            }

            syncPlaybackUi();
        }
    }

    /**
     * The view is found on first use and then cached.
     */
    private void setCurrentTimeText(String text)
        {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only 1, 2 and 4 have labels. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType)
    {
        // Get the type label.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:

                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:

                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:

                return getString(R.string.alarm_sound);

            default:

                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState still records it.
     */
    private void setTrackTitle(String title)
        {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The playlist handed to the manager carries the current shuffle and repeat settings and the
     * class name as its id. The track resource arrays travel in the intent. Its key must match the
     * one used in onCreate. The manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        // Request that the PlaylistManager expands the playlist.
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377550_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio377550/playlist_844566_686881_377550";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.playlistId = getClass().getName();

        // Tell the Audio377550_PlaylistManager the local playlist.
        Audio377550_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the files and type resources.
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377550_track_files);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377550_track_titles);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377550_track_descriptions);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377550_track_types);

        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377550_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Start the refresh button animation.
        startRefreshAnimation();
    }

    /**
     * The adapter is created once; later calls only swap its playlist. The scroll position comes
     * from getPreferences, which is a different file from getPrefs. A pending auto-play is handled
     * here when the playlist shows up after the service connected.
     */
    private void refreshPlaylistView()
    {
        // Get the recycler view.
        if (recyclerView == null)
            return;

        // Tell the playlist view adapter to use it.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio377550));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list view position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore the scroll position.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
         }

        // Make sure there is a playlist.
        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // See if the service playlist is the same as the local playlist.
                Playlist serviceList = audioService.getPlaylist();
                boolean havePlaylist = playlist.isSameAs(serviceList);

                // The track plays only while the service is stopped, or is paused on a different
                // playlist. In every case the auto-play request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !havePlaylist))
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // See if the service playlist is the same as the local playlist.
                Playlist serviceList = audioService.getPlaylist();
                boolean havePlaylist = playlist.isSameAs(serviceList);

                if (audioService.isStopped() || (audioService.isPaused() && !havePlaylist))
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * This file holds the shuffle and repeat modes. The list position and playback state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        // Get the activity's shared preferences.
        return getSharedPreferences(ACTIVITY_PREF_FILE_NAME, MODE_PRIVATE);
    }

    /**
     * Enum.valueOf never returns null, so the fallback below runs only when getPrefs() returned
     * null. A missing key gives OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            // Get the mode from the local playlist.
            if (playlist != null)
                return playlist.repeatMode;
                // Get the mode from the service playlist.
                else if (audioService != null)
                return audioService.getRepeatMode();

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * As with repeat, a missing key gives SEQUENTIAL. The playlist and service fallback only runs
     * without prefs.
     */
    private Playlist.ShuffleMode getShuffleModeSetting()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            // Get the mode from the local playlist.
            if (playlist != null)
                return playlist.shuffleMode;
                // Get the mode from the service playlist.
                else if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Without a layout manager nothing is saved. When no row is fully visible, the index is -1 and
     * is stored as 0.
     */
    private void savePlaybackState()
    {
        // Get the currently visible list view entry.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            // Save the scroll position and current track index so we can restore the UI.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save the playback state.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist is the same playlist as the local
     * one. Most controls use this to choose between driving the service and changing only the
     * local list.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony()
    {
        // Wi-Fi-only devices have no telephony and cannot receive a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the menu item does not exist yet, the request is kept in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        // Start the refresh button animation.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Always clears the deferred request, even without a menu item.
     */
    private void stopRefreshAnimation()
    {
        // Stop the refresh button animation.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    // Updates the seek bar, time texts, title and play/pause buttons from the service state.
    private void syncPlaybackUi()
    {
        // The seek bar is looked up again on every call, because onStop clears it. Without a seek
        // bar, nothing is updated.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if ((audioService != null) && isPlayingPlaylist())
            {
                progressBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    progressBar.setMax(audioService.getDuration());

                    // The title is replaced only when it is unset or shows no_track, so
                    // now-playing or error text from broadcasts is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());

                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        positionText = TimeFormatter.formatTime(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.formatTime(duration) : "0:00");

                    if (audioService.isPlaying())
                        progressBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    progressBar.setProgress(0);

                // Each call installs a new listener in place of the old one. Only user drags seek,
                // and only while this playlist is playing. The time text follows the drag either
                // way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // With no service, or with the service on another playlist, the controls are reset to
            // the no-track state.
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            // recyclerView is used here without a check.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions are ignored.
        if (position >= 0)
        {
            // Start the service playing this media.
            playTrackAt(position);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group ids here are the cases in onContextItemSelected: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The item id carries the track index. Invalid indexes get no
     * items at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Make sure the index is valid.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            // Get the item.
            AudioItem item = playlist.getItem(index);

            // Set the menu title.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add the Track Info option.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // If the option is enabled, add the Set as Ringtone option.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            // If the option is enabled, add the Set as Notification Sound option.
            if (notificationSoundEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            // If the option is enabled, add the Set as Alarm Sound option.
            if (alarmSoundEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            // If the option is enabled, add the Share option.
            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio377550_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Back from the write-settings screen with the grant, the saved request runs again through
     * setSoundWithPermission, which still asks for the storage permission. Without the grant, it
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                // Reset the pending request code and track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Play or pause the player.
    @Override
    public void onClick(View view)
    {
        // Make sure there is a view.
        if (view != null)
        {
            // See which view was clicked.
            switch (view.getId())
            {
                // Sends the whole local playlist and its current index. The service is told to
                // play even if the playlist is null, in which case index 0 is sent.
                case R.id.play:

                    if (audioService != null)
                    {
                        // Hand the playlist to the service and reset its play index.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        // Create an intent for the service.
                        Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                        // Add the starting track index as an extra.
                        intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);

                        // Add the player type.
                        intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

                        // Play from the current position.
                        startService(intent);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:

                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));

                    break;

                case R.id.stop:

                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));

                    break;

                // When the service plays another playlist, only the local current index moves and
                // the list redraws. Nothing starts playing.
                case R.id.prev:

                    // If this is the same playlist, use the service to skip to the previous track.
                    if (isPlayingPlaylist())
                        startService(new Intent(audioService.getRewindAction(), null,
                            this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        // Set the playlist to the previous track.
                        playlist.previous();

                        // Refresh the list for the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                     }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                case R.id.next:

                    // If this is the same playlist, use the service to skip to the next track.
                    if (isPlayingPlaylist())
                        startService(new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass()));
                    else if (playlist != null)
                    {
                        // Set the playlist to the next track.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Refresh the list for the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                     }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    break;

                // Toggles from the saved setting, not from the playlist field.
                case R.id.indicator_shuffle:

                    // Toggle the shuffle mode.
                    Playlist.ShuffleMode currentMode = getShuffleModeSetting();
                    if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

                    break;

                case R.id.indicator_repeat:

                    // Toggle the repeat mode.
                    Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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

                    break;
            }
        }
    }

    /**
     * The item id is the track index set in onCreateTrackContextMenu, and -1 means the item has no index.
     * The group id picks the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Get the selected item.
        int index = item.getItemId();

        // Validate the index.
        if (index == -1)
            // Let the super method handle it.
            return super.onContextItemSelected(item);

        // Execute the menu item.
        switch (item.getGroupId())
        {
            case 1:

                // Set the selected track as the ringtone.
                if (ringtoneEnabled)
                {
                    // Check for permission before setting the ringtone.
                    if (canWriteSettings())
                        setSoundWithPermission(1, index);
                    else
                        promptWriteSettings(1, index);

                    return true;
                }

                break;

            case 2:

                // Set the selected track as the notification sound.
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, index);
                    else
                        promptWriteSettings(2, index);

                    return true;
                }

                break;

            case 3:

                // Set the selected track as the alarm sound.
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                        // Set the track as the alarm sound.
                        setSoundWithPermission(3, index);
                    else
                        promptWriteSettings(3, index);

                    return true;
                }

                break;

            case 4:

                // If sharing is allowed,
                if (shareEnabled)
                {
                    Intent intent = null;

                    // Make sure the playlist is valid.
                    if ((playlist != null))
                    {
                        // Get the item.
                        AudioItem item1 = playlist.getItem(index);

                        // If the item is valid,
                        if (item1 != null)
                        {
                            // Get the track name.
                            String trackName = describeTrack(item1);
                            if (trackName.length() == 0)
                                trackName = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));

                            // Show the share dialog.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                         }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                     }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);

                        return true;
                    }
                }

                break;

            case 6:

                // Show the track info.
                if (playlist != null)
                {
                    // Get the item.
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null)
                    {
                        item1.type.isLiveStream();

                        // Save the item.
                        gettingTrackInfoItem = item1;

                        // Show the progress indicator.
                        showDialog(DIALOG_PROGRESS);
                    }
                }

                // Consumes the selection even when there is no playlist or item.
                return true;

            case 11:

                // Download the item and start playing it.
                if (playlist != null)
                {
                    // Get the item.
                    AudioItem item1 = playlist.getItem(index);
                    if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                            // Create an intent for the service.
                            int id = IdGenerator.nextId();
                            Playlist playlist1 = playlist;
                            String title = item1.title;
                            Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY", null,
                                this, AudioService.class);
                            intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", index);
                            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null)
                                intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", playlist1.id);
                            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX", Audio377550_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                intent.putExtra("com.obmeren.badshahheartless.extra.TITLE", title);

                            // Set the playlist load intent.
                            Intent loadIntent = Audio377550_PlaylistManager.createLoadIntent(this, "Audio377550_playlist.json");
                            // Each PendingIntent gets its own IdGenerator id. Otherwise two
                            // PendingIntents built from equal intents with the same request code
                            // would resolve to the same one.
                            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
                            if (pendingIntent != null)
                            {
                                // See if there is a cache service.
                                if (audioCacheService != null)
                                    audioCacheService.download(item1.uri, false, true, pendingIntent);
                                else
                                {
                                    Intent serviceIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item1.uri);
                                    serviceIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(serviceIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                         }
                }

                break;

            case 12:

                // Download the item.
                if (playlist != null)
                {
                    // Get the item.
                    AudioItem item1 = playlist.getItem(index);

                    if ((item1 != null) && item1.isCacheable() && !item1.type.isLiveStream())
                    {
                        // With a bound cache service, the download is queued directly. Otherwise
                        // the service is started with a DOWNLOAD action and AUTOPLAY set to false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(item1.uri);
                            return true;
                        }

                        // Ask the cache service to download it.
                        Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item1.uri);
                        downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);

                        startService(downloadIntent);

                        return true;
                    }
                }

                break;

               case 13:

                // Cancel the download.
                 if ((playlist != null) && (audioCacheService != null))
                {
                    // Get the item.
                    AudioItem item1 = playlist.getItem(index);

                    if (item1 != null)
                    {
                        audioCacheService.cancelDownload(item1.uri);

                        return true;
                    }
                }

                break;

            case 14:
                // Fall through case 15, since both options play the track

            case 15:

                // Play the selected track.
                playTrackAt(index);

                getEventKey();
                getActivityTitleForAnalytics();

                break;

            case 16:

                // Pause the player.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));

                    return true;
                }

                break;

            case 17:

                // Stop the player.
                if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));

                    return true;
                }

                break;

            case 18:

                // Reset the playback to the beginning.
                if ((audioService != null) && (playlist != null))
                {
                    boolean reset = false;

                    // The seek to 0 runs only when this playlist is playing. The cache progress
                    // for the item is reset whenever a cache service is bound, playing or not.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        // Refresh the list for the new track.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            case 19:

                // Delete the item.
                // Make sure the playlist is valid.
                if (playlist != null)
                {
                    // Get the item.
                    AudioItem item1 = playlist.getItem(index);

                    // If the item is valid,
                    if (item1 != null)
                    {
                        // See if there is a cache service.
                        if (audioCacheService != null)
                            audioCacheService.deleteItem(item1.uri);
                        else
                        {
                            // Ask the cache service to delete it.
                            Intent deleteIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item1.uri);

                            startService(deleteIntent);
                        }

                        return true;
                    }
                }

                break;

            default:

                // Let the super method handle it.
                return super.onContextItemSelected(item);
        }

        // Any case that breaks out of the switch still reports the item as handled. Only the
        // default case and index -1 defer to super.
        return true;
    }

    /**
     * Views are looked up after the controls stub is inflated, and recyclerView must exist, since
     * it is used unchecked. Saved state is read before the intent and before the playlist is
     * loaded, because both depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Call the super implementation.
        super.onCreate(savedInstanceState);

        // Set the LocalBroadcastManager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377550_activity_title);

        // Get the controls stub.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            // Set the view to be inflated.
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated layout keeps the id from its own XML instead of taking the
            // stub's id.
            controlStub.setInflatedId(View.NO_ID);

            // Inflate the view.
            View controlLayout = controlStub.inflate();

            // See if it failed to inflate.
            if (controlLayout == null)
                // Hide the stub.
                controlStub.setVisibility(View.GONE);
        }

        // Get the UI views.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        // Shuffle/repeat indicators.
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

         // Look up the app label if it is not set yet.
        if (appLabelId == -1)
            appLabelId = AppColors.getAppLabelId(this);


        // Assume that the Track Info dialog is not displayed.
        boolean dialogPrepared = false;

        // Restore the UI.
        if (savedInstanceState != null)
        {
            // Was the track info dialog shown?
            dialogPrepared = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key here must match the key written in onSaveInstanceState.
            showingTrackInfo = dialogPrepared;
            lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info load that was still running counts as an open dialog.
            if (gettingTrackInfoItem != null)
                dialogPrepared = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the intent for the playlist if there is one.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            // Get the track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
         }

        // Assume playback is not starting.
       autoPlayPending = false;

        // While the manager is still loading, for example across a rotation, no new load starts.
        // An expandable playlist is refreshed with a maximum age of 86,400,000 ms (24 × 60 × 60 ×
        // 1000, one day). When the track info dialog is being restored, the age is 0.
        if (!Audio377550_PlaylistManager.isLoading(this))
        {
            // Get whether the playlist is expandable.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377550_track_types, R.array.Audio377550_track_files);

            // If the playlist is expandable,
            if (playlistExpandable)
            {
                // Always need a refresh button.
                needRefreshAction = true;

                // Get the playlist, or refresh it if it is more than one day old.
                refreshPlaylistIfStale(!showingTrackInfo && !dialogPrepared ? 24 * 60 * 60 * 1000L : 0L);
            }
            else
            {
                // Set the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This key must match the one in expandPlaylist.
                builder.storageKey = "Audio377550/playlist_844566_686881_377550";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio377550_track_files,
                    R.array.Audio377550_track_titles,
                    R.array.Audio377550_track_descriptions,
                    R.array.Audio377550_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleModeSetting();
                resourceBuilder.repeatMode = getRepeatModeSetting();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // Set up the playlist view adapter.
                refreshPlaylistView();
             }
        }
        else
        {
            // Need the refresh action if the playlist is expandable.
            if (savedInstanceState == null)
            {
                // Get whether the playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377550_track_types, R.array.Audio377550_track_files);

                // Only a fresh start recomputes the refresh action. After a rotation, the restored
                // value is kept.
                needRefreshAction = playlistExpandable;
             }

            // See if the playlist is expanding.
            if (Audio377550_PlaylistManager.isExpanding(this))
                // The option may not have been set to start the animation yet if rotating.
                startRefreshAnimation();
        }

        // Set the stream to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

         // Get the display rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
                    displayRotation = display.getRotation();

        // Apply the theme colors.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id. Their content is filled in later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog alert = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                // Inflate the track info view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the alert.
                alert = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener()
                    {
                        // Called when the user selects an item.
                        @Override
                        public final void onClick(DialogInterface dialog, int index)
                        {
                            // Both dismissal paths clear showingTrackInfo, so onSaveInstanceState
                            // stops saving the dialog's state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface arg0)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_PROGRESS:

                // Create a progress dialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        // Acts only while a load is running. After showTrackInfo has cleared the
                        // task, cancelling does nothing.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            // Dismiss the dialog.
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                // Returned directly, skipping the shared return of alert.
                return dialog;

            default:

                // Call the super implementation.
                return super.onCreateDialog(id);
        }

        // Return the alert.
        return alert;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Get a menu inflater.
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the menu.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show or hide the Share item.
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
            menu.removeItem(R.id.share);

        // Add the refresh action if the playlist is expandable.
        if (needRefreshAction)
        {
            // The item is kept so that start and stop calls can reach it. A start requested before
            // the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            // The playlist is not expandable, so the refresh action is not needed.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
         }

         // Call the super implementation.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Call the super implementation.
        super.onDelayedAdLoad();

        // Show the content ad.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;

        audioService = null;

        // Call the super implementation.
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false, so super also receives them after the mode is set.
     * The repeat items act only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Assume the menu item was handled.
        boolean handled = true;

        // See which menu item was selected.
        switch (item.getItemId())
        {
            case R.id.refresh:

                // Save the current playback state so we can restore the playlist.
                savePlaybackState();

                // Expand the playlist.
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();

                break;

            case R.id.share:
            {
                // Get the playing track title.
                String trackName = "";

                // The share text comes from the service's current track when it has one. Otherwise
                // it comes from the local current item, and as a last resort it uses the app
                // label.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null)
                    {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track)))
                            trackName = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    // Get the sharable URL if there is one.
                    if ((item1 != null) && item1.isRemote())
                    {
                        if (trackName.length() > 0)
                            trackName += " ";

                        trackName += item1.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                        trackName = describeTrack(playlist.getCurrentItem());

                if (trackName.length() == 0)
                    trackName = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));

                // Show the share dialog.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);

                break;
            }

            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));

                break;

            case R.id.shuffle_mode_off:

                // Turn shuffle off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;

                break;

            case R.id.shuffle_mode_on:

                // Turn shuffle on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;

                break;

            case R.id.repeat_mode_off:

                // Turn repeat off.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_single:

                // Repeat the current track.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;

                break;

            case R.id.repeat_mode_all:

                // Repeat all tracks.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;

                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            default:

                handled = false;

                break;
        }

        // If the item was not handled, let the superclass handle it.
        if (!handled)
            return super.onOptionsItemSelected(item);

        // We handled the selection.
        return true;
    }

    // Called when the system is about to start resuming a previous activity.
    @Override
    protected void onPause()
    {
        // Call the super implementation.
        super.onPause();

        // Save the playlist position and player state so we can restore the UI.
        savePlaybackState();

        // Turn off the "retaining configuration" flag.
        retainingConfig = false;
    }

    // Called just before an activity's dialog is shown. Used to set dialog parameters such as text,
    // e.g. when the dialog is reused for an alternate use.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Call the super implementation.
        super.onPrepareDialog(id, dialog);

        // See which dialog this is.
        switch (id)
        {
            // Each of the five rows shows or hides its heading, divider and text together. Empty
            // or null values hide the row.
            case DIALOG_TRACK_INFO:

                // Only fill in the dialog while the track info is showing.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Set the dialog text.
                    TextView label = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (label != null)
                        label.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

                    // Artist view.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView labelText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (labelText != null)
                        {
                            labelText.setText(trackInfoArtist);
                            labelText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (labelText != null)
                            labelText.setVisibility(View.GONE);
                    }

                    // Album view.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    labelText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (labelText != null)
                        {
                            labelText.setText(trackInfoAlbum);
                            labelText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (labelText != null)
                            labelText.setVisibility(View.GONE);
                    }

                    // Year view.
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    labelText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (labelText != null)
                        {
                            labelText.setText(trackInfoYear);
                            labelText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (labelText != null)
                            labelText.setVisibility(View.GONE);
                    }

                    // Shoutcast view.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    labelText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (labelText != null)
                        {
                            labelText.setText(trackInfoShoutcast);
                            labelText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (labelText != null)
                            labelText.setVisibility(View.GONE);
                    }

                    // Description view.
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    labelText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (labelText != null)
                        {
                            labelText.setText(trackInfoDescription);
                            labelText.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new text has been
                            // laid out. A scroll made before layout would have nothing to scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (labelView != null)
                            labelView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (labelText != null)
                            labelText.setVisibility(View.GONE);
                    }
                }

                break;

            // This runs each time the progress dialog is shown, and it starts the load for
            // gettingTrackInfoItem. Without an item, the dialog state is reset instead.
            case DIALOG_PROGRESS:

                // Start loading the track info: live streams are queried for metadata,
                // asset tracks and other files are read directly.
                AudioItem item = gettingTrackInfoItem;
                if (item != null)
                {
                    // For a live stream, the stream is queried only when its URI differs from
                    // lastMetadataHtml. Otherwise the dialog opens at once without listener data.
                    if (item.type.isLiveStream())
                    {
                        // Do the download if the metadata has changed for live streams.
                        if (hasNewMetadata(item.uri))
                        {
                            // Save the item, as it could have restored mid-task.
                            gettingTrackInfoItem = item;

                            DownloadInfoTask task = new DownloadInfoTask(new Audio377550StreamInfoCallback(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                       }
                        else
                            showTrackInfo(item, LoadResult.empty());
                    }
                    else
                    {
                        // Save the item, as it could have restored mid-task.
                        gettingTrackInfoItem = item;

                        DialogCallback callback = new Audio377550TrackInfoCallback(this, item);

                        // Check if the track is in assets.
                        if (item.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            trackInfoTask = assetTask;

                            // Load the track info for the asset.
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Folder "music" and URI "a.mp3" give "music/a.mp3". A null or
                                // empty folder leaves the URI unchanged.
                                uri = ((folder == null) || "".equals(folder) ? uri : folder + "/" + uri);
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the load state before the error is shown,
                                // so a cancel or a rotation does not restart it.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Audio377550PlainTrackInfo(this, item));
                            }
                        }
                        else
                        {
                            // Get the track info from the file.
                            FileInfoLoader fileTask = new FileInfoLoader(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                    if (handler != null)
                        handler.post(new Audio377550TrackInfoUnavailable(this));

                break;
        }
    }

    /**
     * Marks the radio items from the saved settings each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffle mode radio button.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem shuffleModeItem = subMenu.findItem((getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);
            }
        }

        // Set the repeat mode radio button.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                int id = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:

                        id = R.id.repeat_mode_single;

                        break;

                     case ALL_TRACKS:

                        id = R.id.repeat_mode_all;

                        break;

                    default:

                        break;
                }

                MenuItem repeatModeItem = subMenu.findItem(id);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);
            }
        }

        // Call the super implementation.
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu groups set in setSoundWithPermission. A cancelled request
     * arrives with empty results and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {

            case 1:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Set the ringtone.
                    setSoundFromMenu(pendingTrackIndex, 1);

                break;

            case 2:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Set the notification sound.
                    setSoundFromMenu(pendingTrackIndex, 2);

                break;

            case 3:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    // Set the alarm sound.
                    setSoundFromMenu(pendingTrackIndex, 4);

                break;

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        // Reset the pending request code and track index.
        pendingRequestCode = -1;
        // The pending fields are cleared after every result, including codes passed to super.
        pendingTrackIndex = -1;
    }

    // Called after onStop() when the current activity is being re-displayed to the user.
    @Override
    protected void onRestart()
    {
        // Call the super implementation.
        super.onRestart();

        // An EXPANDED status expands the playlist again. A SAVED status reloads it from the file,
        // with the same one-day age as onCreate.
        if (playlistExpandable)
        {
            AdManager.resumeAds();

            PlaylistStatus status = Audio377550_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Load the saved playlist in case it was modified while this activity was stopped.
                refreshPlaylistIfStale(24 * 60 * 60 * 1000L);
        }
    }

    // Restores an activity's state from a specified Bundle.
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Call the super implementation.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        // Call the super implementation.
        super.onResume();

    }

    /**
     * retainingConfig is set only on a configuration change and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Turn on the "retaining configuration" flag.
        retainingConfig = true;

        // Call the super implementation.
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Saves the current activity's state in the supplied Bundle.
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Call the super implementation.
        super.onSaveInstanceState(savedInstanceState);

        // Save the current UI state.
        AudioItem item = gettingTrackInfoItem;

        // The item is stored only while a load is pending. A missing key reads back as null in
        // onCreate.
        if (item != null)
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        savedInstanceState.putString("LastBad7Html", lastMetadataHtml);

        // Is the track info dialog shown?
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog shows. Otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // Save the scroll position.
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

        // Save whether the refresh button animation should be started when the action bar is ready.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds once, registers the three receivers on LocalBroadcastManager, then syncs the UI. Only
     * broadcasts sent inside this process reach them. onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

            playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackServiceConnection, Context.BIND_AUTO_CREATE);

        }

        if (audioServiceReceiver == null)
        {
            // Filter broadcasts based on action.
            IntentFilter audioServiceFilter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");

            audioServiceFilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");

            audioServiceFilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");

            audioServiceFilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");

            // Add the default category for broadcast receivers.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

             audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // Set up the set-as-ringtone receiver.
        if (setRingtoneReceiver == null)
        {
            // Filter broadcasts based on action.
            IntentFilter setRingtoneFilter = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");

            // Add the default category for broadcast receivers.
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Set up the playlist manager receiver.
        if (playlistManagerReceiver == null)
        {
            // Filter broadcasts based on action.
            IntentFilter playlistManagerFilter = new IntentFilter("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.ERROR");

            // Add the default category for broadcast receivers.
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Sync up the playback UI in case the service was already running.
        syncPlaybackUi();
    }

    // Called when the activity is no longer visible.
    @Override
    protected void onStop()
    {
        // Call the super implementation.
        super.onStop();

          // Save the playlist if it is expandable and not already being saved.
        if (playlistExpandable && !Audio377550_PlaylistManager.isSaving(this))
            savePlaylist();

        // Stop the cache sync task.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService
        if (serviceBound || bindRequested)
        {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(playbackServiceConnection);
            serviceBound = false;
            bindRequested = false;

        }

        // Unregister the broadcast receivers.
        if (audioServiceReceiver != null)
        {
            // The receivers are set to null so that onStart registers new ones.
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

        // Clear the cached views so they are looked up again when the activity is restarted.
        trackTitleView = null;
        // Clearing progressBar also ends any pending progressUpdater run at its null check.
        progressBar = null;

        // Stop the refresh action.
        stopRefreshAnimation();
     }

    /**
     * A swatch of -1 means none, so the controls keep their background. The text color is always
     * applied, with -1 meaning the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
        {
            toolbarSwatchColor = swatchColor;

            // Give the music controls the toolbar background color.
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
        {
        }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action.
            String action = intent.getAction();

            if (!"com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles replies from the playlist manager. The loaded or expanded list replaces the local
     * one but keeps the user's saved shuffle and repeat modes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action.
            String action = intent.getAction();

            // playingList is computed before playlist is replaced, because it must be compared
            // with the old list. A service with no playlist counts as playing this one.
            if ("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // See if the playlist is playing.
                boolean playingList = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)));

                // Save the current settings prior to the playlist being loaded.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // Use the loaded playlist.
                Playlist localList = Audio377550_PlaylistManager.getCurrentPlaylist();

                if (localList != null)
                {
                    playlist = localList;

                    // Apply the settings saved prior to the load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the service playlist's track index while not changing tracks.
                    syncPlaylists(playlist);

                    // refreshPlaylistView can also fire a pending auto-play now that the playlist
                    // exists.
                    refreshPlaylistView();

                    // Shuffle and Repeat mode indicators.
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // Save the playlist.
                    savePlaylist();

                    // If the service is playing this playlist, apply the new playlist.
                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    syncPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        // Start the progress blinker.
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
             }
             else if ("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist.
                expandPlaylist();
            }
            else if ("com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // See if the playlist is playing.
                boolean playingList = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist)));

                // Save the current settings prior to the playlist being loaded.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // Get the new playlist.
                Playlist newPlaylist = Audio377550_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Apply the settings saved prior to the load.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the player state and current track.
                    syncPlaylists(playlist);

                    // Refresh the playlist view.
                    refreshPlaylistView();

                    // Shuffle and Repeat mode indicators.
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // If the service is playing this playlist, apply the new playlist.
                    if (playingList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Turn the refresh button animation off.
                stopRefreshAnimation();
            }
            else if (!"com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.obmeren.badshahheartless.Audio377550.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING changes the UI, by stopping the refresh animation. A status
                // that is not a PlaylistStatus name makes valueOf throw.
                String status = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                if (status != null)
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:

                            break;

                        case ERROR_EXPANDING:

                            // Turn the refresh button animation off.
                            stopRefreshAnimation();

                            break;

                        default:

                            break;
                    }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to the controls. Broadcasts about any other playlist are dropped
     * by the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Get the action.
            String action = intent.getAction();

            // Make sure the service playlist matches.
            if (!Audio377550.this.isPlayingPlaylist())
                return;

            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action))
            {
                // See if the track is playing or paused.
                String playbackState = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");

                intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

                // Preparing already shows the pause button and resets the time, before any sound
                // plays.
                switch (AudioService.PlaybackState.valueOf(playbackState))
                {
                    case Preparing:

                        // Set the track title.
                        if (audioService != null)
                            setTrackTitle(Audio377550.this.audioService.getTrackTitle());

                        updatePlayPauseButtons(true);

                        // Stop blinking the time text.
                        stopTimeBlink();

                        // Reset the progress bar and time text.
                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:

                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null)
                            progressBlinker.start();

                        break;

                    // After a stop, a track title is cleared to an empty string, while a no_track
                    // text is kept.
                    case Stopped:

                        // Reset the progress bar and time text.
                        if (progressBar == null)
                            progressBar = (SeekBar)findViewById(R.id.seekbar);
                        if (progressBar != null)
                            progressBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking the time text.
                        stopTimeBlink();

                        // If the status is a track title,
                        if ((Audio377550.this.statusText != null) &&
                            !statusText.equals(getString(R.string.no_track)))
                            // Clear it.
                            setTrackTitle("");

                        break;

                    default:
                        break;
                }

                // Update the list view.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.notifyDataSetChanged();
             }
            else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the playback seek bar.
                if (progressBar != null)
                {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set the title using the extra.
                String text = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the no-track text is already showing.
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                    (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    // Clear it.
                    text = "";

                setTrackTitle(text);
             }
            else if (!"com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(action) &&
                "com.obmeren.badshahheartless.broadcast.ERROR".equals(action))
            {
                // Set the title to the error message.
                String errorMessage = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Off the UI thread, this brings each playlist item's cache entry in line with the files on
     * disk and with the service's current track. The activity field must be set before execute().
     * It returns TRUE when any entry changed, so the list is redrawn at most once per run.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        // Member Variables
        Audio377550 activity;

        // Called on a background thread after onPreExecute().
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            // Returns true if any tracks were updated.
            boolean updated = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // A file only counts as downloaded while on Wi-Fi, because downloaded is onWiFi &&
                // the file exists. Off Wi-Fi, every flagged item loses its flag and every
                // DOWNLOADED item is reset to NONE, even if its file is present.
                boolean onWiFi = CacheSettings.isWifiConnected();
                boolean allowMobileDownload = CacheSettings.isMobileDataEnabled();

                // Get the track that the service is either preparing or playing, if the service is running.
                if (activity.audioService != null)
                {
                    // See if the service playlist matches.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isSameAs() is run against an empty
                    // item. The result is only used together with samePlaylist.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    // Step through the items.
                    int count = activity.playlist.size();
                    // isCancelled() is checked before every item, so cancel(true) from onStop ends
                    // the scan between items.
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);

                            // See if the cache contains the item.
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                // Get the CacheItem.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // See if the item is flagged.
                                if (cacheItem.flagged)
                                {
                                    // See if the file exists.
                                    boolean downloaded = (onWiFi && activity.cachedFileExists(cacheItem.fileName));
                                    if (!downloaded)
                                    {
                                        // Remove the flag.
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the file exists.
                                    boolean downloaded = (onWiFi && activity.cachedFileExists(cacheItem.fileName));
                                    if (downloaded)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                // Get the state.
                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items are queued again only when mobile downloads are
                                // allowed. Live streams and uncacheable items are never queued.
                                if (allowMobileDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        // Queue the download.
                                        activity.audioCacheService.queueDownload(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                    (!samePlaylist || !current))
                                {
                                    // The item is no longer the current track.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                    updated = true;
                                }
                            }

                            // Set the item state from the service if it is the current track.
                            if (samePlaylist && current)
                            {
                                // The service's state for the current track is written last and
                                // overrides the branches above. Playing becomes STREAMING or
                                // PLAYING, paused becomes PAUSED, and any other state leaves the
                                // entry as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState status = (activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setItemStatus(uri, status);

                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
                // Else, the service is not running.
                else
                {
                    // Step through the items.
                    int count = activity.playlist.size();
                    // Without a running service, only the flag and DOWNLOADED checks run. PLAYING,
                    // STREAMING and QUEUED entries are left untouched.
                    for (int index = 0; (index < count) && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;

                            // See if the cache contains the item.
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                // Get the CacheItem.
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // See if the item is flagged.
                                if (cacheItem.flagged)
                                {
                                    // See if the file exists.
                                    boolean downloaded = (onWiFi && activity.cachedFileExists(cacheItem.fileName));
                                    if (!downloaded)
                                    {
                                        // Remove the flag.
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if the file exists.
                                    boolean downloaded = (onWiFi && activity.cachedFileExists(cacheItem.fileName));
                                    if (downloaded)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Return whether any values changed.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Called on the UI thread after doInBackground() if the task was not cancelled.
        @Override
        protected final void onPostExecute(Boolean result)
        {
            // doInBackground always returns a non-null Boolean, so the unboxing here cannot fail.
            // The adapter is refreshed only when something changed.
            if (!isCancelled() && result)
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    // Sync the local playlist with the audio service's playlist.
    private void syncPlaylists(Playlist resPlaylist)
    {
        // Moves the service onto resPlaylist while keeping its current track. With no service or a
        // null resPlaylist, nothing changes. With no service playlist, resPlaylist is handed over
        // without any index matching.
        if ((audioService != null) && (resPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();

                // Callers assign playlist = resPlaylist first, so this compares the service list
                // with the new list. When they are sameAs each other, the current index is already
                // right.
                if (!servicePlaylist.sameAs(playlist))
                {
                    // A service playing a different set of tracks keeps its own playlist. The
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSameAs(resPlaylist))
                        return;

                    // If the playing item is valid and the same as the pending item,
                    // set the index to the playing item.
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service index is -1, or points at another item than the one
                    // playing, the playing item is looked up in the new list, first by item and
                    // then by URI. For example, a track at index 3 in the service list that sits
                    // at index 5 in the new list makes 5 the new current index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        // Get the playing item and find the matching one in the pending playlist.
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null)
                        {
                            index = resPlaylist.indexOf(playingItem);

                            // Fall back to looking for the URI.
                            if (index == -1)
                                index = resPlaylist.indexOfUri(playingItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An index of -1 or out of range leaves resPlaylist's current index unchanged.
                    if (resPlaylist.isValidIndex(index))
                        resPlaylist.setCurrentIndex(index);
                }

                // Set the player state.
                resPlaylist.playerState = audioService.getPlaybackState();
            }

            // Use the pending playlist for the service.
            audioService.setPlaylist(resPlaylist);
            // Every setPlaylist call in this class is followed by startIndex = 0.
            audioService.startIndex = 0;
        }
    }

    /**
     * The manager is given the playlist before the SAVE intent starts, so it is in place when the
     * intent is handled.
     */
    private void savePlaylist()
    {
        // Save the playlist.
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377550.PlaylistManager.action.SAVE", null, this, Audio377550_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377550_playlist.json");

        // Tell the Audio377550_PlaylistManager the local playlist.
        Audio377550_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Stops the progress blinker and shows the current time text.
    private void stopTimeBlink()
    {
        // Leaves the time text visible, since the blinker may have stopped on a hidden tick.
        if ((progressBlinker != null) && (currentTimeView != null))
        {
            progressBlinker.stop();

            // Display the current time text.
            currentTimeView.setVisibility(View.VISIBLE);
       }
    }
}
