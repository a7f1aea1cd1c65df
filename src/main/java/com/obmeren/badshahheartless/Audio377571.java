/*
 * Runs a screen that lists audio tracks and drives playback. It builds or loads a Playlist, shows
 * it in a RecyclerView through PlaylistAdapter, and binds to AudioService, sending it intents for
 * play, pause, stop, skip and rewind. Loading, expanding and saving the playlist go through
 * Audio377571_PlaylistManager, whose results return as local broadcasts handled by
 * PlaylistManagerReceiver; AudioServiceReceiver turns service broadcasts into seek bar, button and
 * title updates. Binding and receiver registration happen in onStart and are undone in onStop, so
 * service code must cope with audioService being null. Shuffle and repeat modes persist in
 * SharedPreferences, and track context menus set sounds, show track info, share, and manage cached
 * downloads through AudioCacheService.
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
 * Acts as the adapter's row-selection and context-menu listener and as the click listener for the
 * control bar, so a tapped row, a long-press menu choice and a button press all end up in this
 * activity, which forwards play, pause, stop, skip and rewind to AudioService as intents.
 */
public class Audio377571 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Used by savePlaylist, loadPlaylistWithMaxAge, expandPlaylist and the pending load intent
     * built for download-and-play, so the playlist manager reads and writes a single file for this
     * screen.
     */
    private final static String PLAYLIST_FILENAME = "Audio377571_playlist.json";
    /**
     * Handed to the cache service as its working file when the cache connection comes up, before
     * it is asked to load a cache file.
     */
    private final static String CACHE_FILENAME = "audio_cache.dat";
    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. Passed as the maximum age when a saved playlist is
     * reloaded in onCreate and onRestart; onCreate passes 0 instead while track-info state is
     * being restored.
     */
    private final static long PLAYLIST_CACHE_LIMIT_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * Created in onCreate; playTrack, refreshPlayerUi and the receivers call getAdapter on it
     * directly, so they assume onCreate has already run.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only in onCreateOptionsMenu when a refresh action is wanted, and null until the menu
     * exists, which is why expandRefreshAction may have to defer its work.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh-animation request made while refreshItem was still null;
     * onCreateOptionsMenu replays it. It is saved across recreation under the key
     * StartProgressWhenActionReady.
     */
    private boolean refreshExpanded;
    /**
     * Decides whether the refresh menu item is kept at all; set to true when the playlist comes
     * through the playlist manager, and restored from saved state on recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track-info dialog state: the fields from showingTrackInfo through trackInfoDescription are
     * written in onSaveInstanceState and read back in onCreate, so onPrepareDialog can refill
     * dialog 2 after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    int appLabelId = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata lookup behind dialog 3. Cancelling that dialog cancels the task, and
     * showTrackInfo or the result callbacks clear the field once the lookup finishes.
     */
    LoadTask metadataTask;
    /**
     * The item whose info was requested. The track-info menu choice sets it before showDialog(3),
     * and onPrepareDialog reads it. A non-null value in saved state makes onCreate load the
     * playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * While this equals a live stream's uri, isNewMetadataUrl returns false and dialog 3 opens
     * without starting a new download. Saved and restored under the key LastBad7Html.
     */
    volatile String lastMetadataUrl;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager.
     * It gates manager loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. It is replaced by the service's instance when the two match
     * on connection, and by the manager's playlist on LOADED or EXPANDED broadcasts.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheController cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no pending request. Codes 1, 2 and 3 mean ringtone, notification sound and alarm.
     * The code and the track survive the write-settings screen and the storage permission prompt,
     * so the action can resume in onActivityResult or onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only: applyThemeColors, run from onCreate and onToolbarSwatchReady, replaces
     * both colors. The shuffle and repeat indicators use activeColor when on and inactiveColor
     * when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. Several paths
     * compare it with the no_track string to decide whether a title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * True from onServiceConnected until disconnection or onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop. onStart skips binding when either flag is set, and
     * onStop unbinds when either is set, so a connection still in progress is released too.
     */
    private boolean serviceBinding = false;
    private boolean retainingInstance;
    /**
     * Flags for the context-menu actions and the share option item; each is checked both when its
     * menu is built and when its choice is handled.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;
    /**
     * Reset in onCreate. When set, the first track is played once both the playlist and the
     * service are ready, in onServiceConnected or refreshList, whichever gets there first.
     */
    private boolean autoPlayFirst;
    /**
     * Toggled on each blinker tick so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata tasks
     * and callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, or -1 for none. It is used only
     * once: onServiceConnected and refreshList both reset it to -1 after acting, so the track is
     * not started twice.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * Receives the AudioService instance when binding succeeds and makes the service and this
     * screen agree on one playlist before any autoplay request is honoured.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // get the service from the binder
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The code below checks audioService for null before using it.
            audioService = (AudioService) binder.serviceReference.get();

            // update the service reference
            serviceBound = true;

            // update the UI
            refreshPlayerUi();

            // update the blinker
            if (audioService != null) {
                // When the service is paused on this very playlist, the time text should hold
                // still, so any blinking is stopped.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        blinker.stop();
                    }
                }
            }

            // make sure the service has the current playlist
            if (playlist != null && audioService != null) {
                // A service with no playlist or an empty one is given the local playlist. A
                // service that already holds tracks is only compared with it, so coming back to
                // the screen does not replace what the service is playing.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null && servicePlaylist.size() != 0)) {

                    // compare playlists
                    Playlist compared = playlist;
                    // isSameAs compares playlists, not references. On a match, the local field is
                    // switched to the service's own instance, so index and playback-state changes
                    // made by the service show up directly in the list.
                    boolean isSamePlaylist = compared.isSameAs(servicePlaylist);

                    if (isSamePlaylist) {
                        // make local playlist variable equal service playlist
                        playlist = servicePlaylist;

                        // set service to play first track rather than restoring the loaded playlist's position
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // update
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {

                    // update the service's playlist
                    audioService.setPlaylist(playlist);

                    // service will start with first track, but won't autoplay
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Autoplay is honoured here only if the playlist already existed when the
                // connection arrived. A request for a specific track wins over autoPlayFirst, and
                // both are cleared so refreshList will not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Indicators are drawn from the saved preferences, which take priority over the
            // service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes here; the audioService field keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // update the service reference
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // get the service from the binder
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            // update the service reference
            cacheBound = true;

            // set the cache file to save downloaded media
            audioCacheService.setCurrentFile(CACHE_FILENAME);

            // load the cache if not found
            audioCacheService.loadIfNotFound("Audio377571_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // update the service reference
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips the
     * flag, so ticks alternate. Nothing happens until the time view has been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    /**
     * Copies the service position into the seek bar and time text. It reposts itself every 1000 ms
     * only while isPlaying is true, so a pause or stop ends the chain; refreshPlayerUi starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows the time as 0:00.
                    int position = audioService.getPosition();

                    // update seek bar progress
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // keep the progress bar in sync
                    if (audioService.isPlaying()) {
                        int updateInterval = 1000; // milliseconds
                        seekBar.postDelayed(progressRunnable, updateInterval);
                    }
                }
            }
        }
    };

    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean analyticsEnabled = true;

    /**
     * Called by the adapter when a row is tapped. A negative position, such as RecyclerView's
     * no-position value of -1, is ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        // select the item and start playing it
        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id encodes the action and its item id the track position;
     * onContextItemSelected decodes them as 6 track info, 1 ringtone, 2 notification sound, 3
     * alarm and 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone choice is offered only on devices with a phone radio; setAsRingtone
            // repeats the same check.
            if (showRingtoneAction && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377571_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Applies a shuffle mode to the local playlist and then to the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE, and shows the message if one is given. Menu
     * choices pass null and so show no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {

        // update the local playlist
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reshuffles at once; switching to SEQUENTIAL only sets the mode
            // field and leaves the ordering to Playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // update the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The local list has just been shuffled. The service list is shuffled only
                    // when hasSameOrder reports that its order differs from the local one, so two
                    // lists already in the same order do not each get their own second shuffle.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // update the indicator display
        updateShuffleIndicator(shuffleMode);

        // save the value to Shared Preferences
        SharedPreferences prefs = getAudioPrefs();
        // commit writes synchronously, so a getShuffleMode call right after this sees the new
        // value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Assumes a phone is present when no TelephonyManager is available. Only PHONE_TYPE_NONE, as
     * on a Wi-Fi-only tablet, gives false.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Redraws the shuffle button: off uses the shuffle icon in inactiveColor, on uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE only recolors and keeps whatever drawable the button already shows.
                case SHUFFLE: {
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Redraws the repeat button: OFF uses the plain repeat icon in inactiveColor, ONE_TRACK the
     * repeat-one icon in activeColor, and ALL_TRACKS the plain icon in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColorPrimary(Audio377571.this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

                }
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator, the REPEAT_MODE
     * preference and the optional toast. The service is told directly because its playlist may be
     * a different instance from the local one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // update the service's repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // update the local playlist's repeat mode
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // update the indicator display
        updateRepeatIndicator(repeatMode);

        // save the value to Shared Preferences
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the pending action, then asks whether to open the system screen for modifying
     * settings. The positive button opens it for this package with request code 50, which
     * onActivityResult matches. Any other button, or cancelling, clears the pending fields.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackNumber) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            // showConfirmDialog defines only positive and negative buttons, so the
                            // negative button is the one that reaches this branch; it clears the
                            // pending request.
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            }

                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
                );
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Runs a set-as action once external-storage write access is held. If access is already
     * granted, it dispatches by code (1 ringtone, 2 notification, 3 alarm) and clears the pending
     * fields. Otherwise it asks for permission, after an explanation dialog if needed, and
     * onRequestPermissionsResult finishes the work with the same code. Codes other than 1 to 3 do
     * nothing.
     */
    private void setAsWithPermission(int requestCode, int trackNumber) {

        // save request info
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackNumber;

        // check for permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode becomes the request code that
                                        // onRequestPermissionsResult switches on, so it must still
                                        // hold the code stored at the top of this method when the
                                        // button is pressed.
                                        ActivityCompat.requestPermissions(Audio377571.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    }

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);

                // The callback method gets the result of the request.
            }
        } else {
            switch (requestCode) {
                case 1: {
                    setAsRingtone(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsRingtone(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsRingtone(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // clear request info -- this is no longer needed
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text on screen instead of queueing
     * several toasts. Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {

            // make a Toast to display messages
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Derives the control colors. A colorHint of -1 means there is no hint: the active color is
     * taken from the toolbar theme's text color, or left unchanged when no toolbar theme is set.
     * inactiveColor is activeColor blended through the toolbar theme, or equal to activeColor when
     * there is no theme. onCreate passes -1; onToolbarSwatchReady passes its own hint.
     */
    private void applyThemeColors(int colorHint) {
        if (colorHint == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.resolveThemeResource(this, toolbarTheme);
                colorHint = ThemeUtils.toolbarTextColor(toolbarContext);

                // give the active color priority
                activeColor = colorHint;
            }
        } else {
            activeColor = colorHint;
        }

        // use the active color as the default inactive color
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.resolveThemeResource(this, themeResId);
            inactiveColor = ThemeUtils.blendThemeColor(themeContext, activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // The total-time text also takes the active color, matching the current-time text.
        TextView inactiveTimeText = (TextView) findViewById(R.id.time_total);
        if (inactiveTimeText != null) {
            inactiveTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs a phone radio. Each
     * failure shows its own toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the ringtone type.
     */
    private void setAsRingtone(int trackNumber, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackNumber)) {
                    selectedItem = playlist.getItem(trackNumber);
                }
                if (selectedItem != null) {
                    // Live streams are refused; the toast names the target sound through
                    // getSetAsLabel.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(Audio377571.this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio377571.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();

                    } else {
                        Intent ringtoneIntent = new Intent(Audio377571.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio377571.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio377571.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio377571.this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType))
                    , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other type throws
     * IllegalArgumentException; the callers here pass only those three.
     */
    private String getSetAsLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                label = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                label = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                label = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return label;
    }

    /**
     * Looks up the seek bar on every call because onStop nulls it. When the service is playing
     * this playlist, the bar is enabled and filled from the service's position and duration.
     * Otherwise the bar and times reset to 0:00, the title becomes no_track, blinking starts, and
     * the list is redrawn to clear its play and pause marks.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int progress, duration;
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached yet, no status
                    // text exists, or the screen shows no_track; otherwise a status such as an
                    // error message stays on screen.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    progress = audioService.getPosition();

                    // seek bar progress
                    String formattedTime = "0:00";
                    // -1 means there is no position yet, so the bar goes to 0 and the text stays
                    // 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        formattedTime = TimeFormatter.formatTime(progress);
                    } else {
                        progress = 0;
                        seekBar.setProgress(progress);
                    }
                    setCurrentTimeText(formattedTime);

                    // total time string
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // keep the progress bar in sync
                    if (audioService.isPlaying()) {
                        // Position polling starts only while the service is playing; from here on,
                        // progressRunnable reschedules itself.
                        int updateInterval = 1000; // milliseconds
                        seekBar.postDelayed(progressRunnable, updateInterval);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. Only drags by the user seek, and only
                // while the service is on this playlist; the time text follows any user drag while
                // a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // The bar stays disabled until the service plays this playlist, so this screen
                // cannot seek a track that belongs to another playlist.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                // clear play and pause state in list of audio items
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener handles Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.audio_dialog_continue, listener)
                .setNegativeButton(R.string.audio_dialog_not_now, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Looks the view up on first use and keeps it for later calls.
     */
    private void setCurrentTimeText(String formattedCurrentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedCurrentTime);
        }
    }

    private void setTotalTimeText(String formattedTotalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTotalTime);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons: pause only when isPlaying is true and the
     * service is on this playlist. Example: a service playing another screen's playlist gives
     * false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as not new; any other url that differs from lastMetadataUrl counts as new.
     */
    private boolean isNewMetadataUrl(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastMetadataUrl)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Returns false when no cache service is bound or the name is null or empty; otherwise checks
     * whether a file exists at the service's item path.
     */
    private boolean cachedFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    /**
     * Needs currentTimeView to be looked up already, which setCurrentTimeText does. The view is
     * forced visible so blinking starts from a known state.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {

        // stop the blinking of the current time indicator
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives in
     * saved state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * False when either the service or the local playlist is missing; otherwise the playlists are
     * compared by content with isSameAs, so a separate instance of the same playlist also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when the key is absent. valueOf throws
     * IllegalArgumentException for a stored name it does not know. The fallbacks below apply only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // retrieve the value from Shared Preferences
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        // if not found, try to pull value from the playlist or service or use the default
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode, for REPEAT_MODE with a default of OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // retrieve the value from Shared Preferences
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        // if not found, try to pull value from the playlist or service or use the default
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * The playlist travels through the manager's static holder, which is set before the service
     * starts; the intent carries only the file name. The result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {

        // start the service to save the playlist
        Intent playlistIntent = new Intent("com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.SAVE",
                null, this, Audio377571_PlaylistManager.class);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio377571_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
     * expands the playlist from resources instead. A max age of 0 is passed while track-info state
     * is being restored.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {

        // start the service to load the playlist
        Intent playlistIntent = new Intent("com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.LOAD",
                null, this, Audio377571_PlaylistManager.class);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(playlistIntent);
    }

    /**
     * Builds an empty playlist shell with the saved modes and this class name as its id, places it
     * in the manager's holder, and sends the four resource array ids for the manager to fill it
     * from. SAVE_AFTER_EXPANDING asks the manager to write the result, so the EXPANDED handler
     * does not save again. The refresh animation runs until EXPANDED, ERROR_EXPANDING or onStop
     * collapses it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.obmeren.badshahheartless.Audio377571.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio377571_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Uses the same storage key as the direct build in onCreate, so both paths address one
        // stored playlist.
        playlistBuilder.storageKey = "Audio377571/playlist_844566_686881_377571";
        playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        Audio377571_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377571_track_files);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377571_track_titles);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377571_track_descriptions);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377571_track_types);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);

        // start the refresh button animation
        expandRefreshAction();
    }

    /**
     * With title "Song", artist "A" and year "Y", this gives "Song (A, Y)". URL items then get "
     * " plus the uri appended. An empty title falls back to the uri alone. A non-empty result is
     * wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        // The year is held in a variable named genre. Only the parts that are present are joined
        // with commas: title "Song" with album "B" and nothing else gives "Song (B)"; with none of
        // the three, the text is just "Song".
        String nowPlayingText = "";
        if (item != null) {
            boolean hasMetaData = false;
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String genre = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasGenre = false;
                if (artist != null && artist.length() > 0) {
                    hasMetaData = true;
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasMetaData = true;
                    hasAlbum = true;
                }
                if (genre != null && genre.length() > 0) {
                    hasMetaData = true;
                    hasGenre = true;
                }
                if (hasMetaData) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasGenre) {
                            nowPlayingText += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasGenre) {
                            nowPlayingText += ", " + genre;
                        }
                    } else if (hasGenre) {
                        nowPlayingText += genre;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // append the uri for items that carry one
                if (item.isRemote()) {
                    // Remote items get their uri after a space, so "Song (A)" becomes "Song (A) "
                    // followed by the uri.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }

            } else {
                // Without a title the uri alone is used, whether the item is remote or not. An
                // item with neither gives an empty string, which callers replace with the app
                // label.
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // wrap the text in an "Listening to ___" message
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }

        return nowPlayingText;
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist, restores
     * the scroll position saved by saveListPosition, and then honours a pending autoplay request
     * if the service is connected.
     */
    private void refreshList() {

        // make sure the list is available
        if (trackList == null) {
            return;
        }

        // if there's no adapter assigned to the list, make one
        // otherwise update the existing one with the latest playlist
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio377571);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // retrieve the list's last displayed position from Shared Preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a track of this playlist that is playing or paused is left alone.
                // The request is cleared either way and a skipped autoplay is not retried.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }  else if (autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Moves the local index, reads the item from the adapter, and, if both the item and the
     * service exist, hands the playlist to the service and sends a play intent carrying
     * TRACK_INDEX. Without an adapter item or a service nothing is sent, although the local index
     * has already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // start playing the selected item
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // service should start from the beginning of the playlist
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // update the service and bind the connection
            Intent start = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            start.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", position);
            startService(start);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // set the service to bind to the connection
            if (serviceBound) {
                // When the service is already bound, the UI refreshes now. Otherwise it binds with
                // the same play intent, and onServiceConnected refreshes once the connection
                // arrives.
                refreshPlayerUi();

            } else {
                serviceBinding = true;
                bindService(start, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Before the menu exists, the request is recorded in refreshExpanded for onCreateOptionsMenu.
     * Once the item is expanded here, the flag goes back to false so the menu will not expand it a
     * second time.
     */
    private void expandRefreshAction() {
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        refreshExpanded = start;
    }

    private void collapseRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshExpanded = false;
    }

    /**
     * Routes control-bar clicks. Play hands the current playlist to the service and plays its
     * current index, or index 0 without a playlist. Prev and next move the service when it is on
     * this playlist; otherwise only the local index moves and the list is redrawn. Shuffle toggles
     * between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        // update the service with the current playlist
                        audioService.setPlaylist(playlist);

                        // service should start from the beginning of the playlist
                        audioService.startIndex = 0;
                        Intent start = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int currentIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        start.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", currentIndex);
                        // PLAYER_TYPE 0 is the same value onStart sends when binding.
                        start.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                        startService(start);

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent start = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(start);

                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent prev = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                        startService(prev);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio377571.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent next = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                        startService(next);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio377571.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
            }
        }
    }

    static private String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Loads the content ad into contentAdLayout after the base class has finished its delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatchHint of -1 means there is no swatch, so the control bar background is left as it is;
     * colors are derived from colorHint either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchHint, int colorHint) {
        if (swatchHint != -1) {
            this.toolbarColor = swatchHint;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(colorHint);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position and playback state on every pause, for refreshList to restore
     * later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // save the list's current position
        saveListPosition();

        // make sure the retain instance flag is cleared
        retainingInstance = false;
    }

    /**
     * Only expandable playlists reload when the screen returns. A manager status of EXPANDED leads
     * to a new expansion, and SAVED to a reload limited to 24 hours; any other status keeps the
     * current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // reactivate the ad timeout
        if (playlistExpandable) {
            AdManager.resumeAds();

            // check the status of the playlist
            PlaylistStatus status = Audio377571_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(PLAYLIST_CACHE_LIMIT_MILLISECS);
            }

        }

    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels a
     * cache sync, unbinds the service, unregisters the three receivers and nulls them so onStart
     * registers new ones, and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist, but only if it's not already being saved
        if (playlistExpandable && !Audio377571_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel any pending cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only serviceBinding is set releases a bind that has not connected
        // yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // stop the refresh button animation
        collapseRefreshAction();
    }

    /**
     * The keys here match the reads in onCreate. The dialog's scroll offset is written only while
     * dialog 2 is showing; otherwise no offset is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save track info state if needed
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastMetadataUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshExpanded);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, together with the playlist's player state
     * and current index. Example: row 2 partly scrolled off and row 3 fully shown stores 3.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemPosition == -1) {
                firstItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);

                    // save playlist playback state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds to AudioService unless a bind is in place or pending, registers the three local
     * receivers, and draws the controls. A bind started here connects only after this method
     * returns, so this first refreshPlayerUi shows the idle state until onServiceConnected draws
     * again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // set player type from podcast preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // update the service and bind the connection
            Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // set the broadcast receiver for audio service notifications
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track and error broadcasts;
            // AudioServiceReceiver ignores them while the service is on another playlist.
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // set the broadcast receiver for ringtone notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // set the broadcast receiver for playlist manager notifications
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // configure the UI
        refreshPlayerUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission now holds and a request is pending, setAsWithPermission resumes it, which may
     * still ask for storage access; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    setAsWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Request codes 1, 2 and 3 are the pending set-as codes, and an empty grant array means the
     * prompt was dismissed. The track comes from pendingRequestTrack. The pending fields are
     * cleared after every outcome, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters. The broadcast manager must exist before onStart registers
     * receivers, the control stub must be inflated before its buttons are looked up, and the list
     * must be set up before any path calls refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377571_activity_title);

        // inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, View.NO_ID, lets the inflated layout keep its own id.
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev button
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // next button
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // shuffle button
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // repeat button
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // set up the audio list
        trackList = (RecyclerView) this.findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // update default label resource
        if (appLabelId == -1) {
            appLabelId = AppColors.getAppLabelId(this);
        }

        // restore metadata lookup state
        boolean loadPlaylistFromService = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing or a lookup that was pending sets loadPlaylistFromService,
            // which forces a load with max age 0 below.
            loadPlaylistFromService = this.showingTrackInfo;
            this.lastMetadataUrl = savedInstanceState.getString("LastBad7Html");

            // get the pending item if it exists
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                loadPlaylistFromService = true;
            }


            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown before any update from the service arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            this.refreshExpanded = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get data from intents
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the screen, for example
        // on rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayFirst is reset on every create, so first-track autoplay starts out off on this
        // screen.
        this.autoPlayFirst = false;

        // check for an asychronous playlist
        if (!Audio377571_PlaylistManager.isLoading(this)) {
            // When no manager load is already running, this chooses between an asynchronous load
            // through the manager and a direct build from resources.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377571_track_types,
                    R.array.Audio377571_track_files);
            if (playlistExpandable) {

                long maxAge = PLAYLIST_CACHE_LIMIT_MILLISECS;

                this.needRefreshAction = true;
                // A max age of 0 forces a fresh load while track-info state is being restored;
                // otherwise a saved playlist up to 24 hours old is accepted.
                loadPlaylistWithMaxAge(showingTrackInfo || loadPlaylistFromService ? 0 : maxAge);
            } else {

                // build from string array resources
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio377571/playlist_844566_686881_377571";
                playlistBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio377571_track_files,
                    R.array.Audio377571_track_titles,
                    R.array.Audio377571_track_descriptions,
                    R.array.Audio377571_track_types);
                playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                // The resource path has its playlist at once, so the list is filled now instead of
                // waiting for a manager broadcast.
                refreshList();
            }
        } else {
            // A load already running will deliver its playlist through the receiver. On a fresh
            // start only the expandable flag is recomputed, and an expansion in progress restarts
            // the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377571_track_types,
                        R.array.Audio377571_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Audio377571_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // enable the content ads
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 tells applyThemeColors to derive colors from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info loads; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        View dialogLayout;
        switch (id) {
            case 2: {
                // layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);

                // get the dialog layout
                dialogLayout = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = dialogLayout;

                // build the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(dialogLayout)
                        .setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing or cancelling clears showingTrackInfo, so the dialog is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds and prepares it from scratch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;

                            // update the dialog
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }

        }
        return dialog;
    }

    /**
     * For dialog 2, fills title, artist, album, year, stream status and description, hiding each
     * heading, divider and text whose value is empty. For dialog 3, starts the lookup that ends in
     * showTrackInfo, choosing a stream, asset or file loader according to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // An empty title falls back to the track_has_no_title string.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }


                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // fix scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // pendingTrackItem was set by the track-info menu choice before showDialog(3), or
            // restored from saved state.
            final AudioItem currentItem = pendingTrackItem;
            if (currentItem != null) {

                // When isNewMetadataUrl is false, no download runs and the dialog opens with an
                // empty result, which gives it just the item title and description.
                if (currentItem.type.isLiveStream()) {

                    // only download metadata for a new url
                    if (!isNewMetadataUrl(currentItem.uri)) {

                        // reuse the previously loaded metadata
                        showTrackInfo(currentItem, LoadResult.empty());

                    } else {

                        // update info
                        this.pendingTrackItem = currentItem;

                        // define a callback to use when the task is done loading
                        DownloadInfoTask.LoadCallback postLoad = new Audio377571StreamInfoCallback(this, currentItem);

                        // execute the task
                        metadataTask = new DownloadInfoTask(postLoad);
                        // DownloadInfoTask fetches from the stream url, and
                        // Audio377571StreamInfoCallback receives its result.
                        metadataTask.execute(new String[]{currentItem.uri});
                    }

                } else {

                    // update info
                    this.pendingTrackItem = currentItem;

                    // define a callback to use when the task is done loading
                    DialogCallback postLoad = new Audio377571TrackInfoCallback(this, currentItem);

                    // Bundled assets are opened through the AssetManager, so their metadata is
                    // read from a file descriptor rather than a uri.
                    if (currentItem.isAsset()) {

                        // read the metadata from the bundled asset
                        metadataTask = new AssetMetadataTask(postLoad);
                        try {
                            String filename = currentItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and
                            // Audio377571PlainTrackInfo is posted in place of the metadata result.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            // update the dialog in the UI thread
                            if (handler != null) {
                                handler.post(new Audio377571PlainTrackInfo(this, currentItem));
                            }
                        }

                    } else {

                        // Other items are read by FileInfoLoader from their uri.
                        metadataTask = new FileInfoLoader(postLoad);
                        metadataTask.execute(new String[]{currentItem.uri});
                    }

                }

            } else {

                // update the dialog in the UI thread
                if (handler != null) {
                    // With no pending item, Audio377571TrackInfoUnavailable is posted instead.
                    handler.post(new Audio377571TrackInfoUnavailable(this));
                }
            }
        }
    }

    /**
     * Called when a lookup finishes. The task and the pending item are cleared at once; the rest
     * runs on the UI thread through handler: remove the progress dialog, fill the fields, reset
     * the scroll to the top, then show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        // clear async loading state info
        this.metadataTask = null;
        this.pendingTrackItem = null;

        // show the track info in the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // clear metadata progress dialog
                    removeDialog(3);

                    setTrackInfo(item, result);

                    // scroll position
                    trackInfoScrollY = 0;

                    // show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataUrl(item.uri);
                }
            });
        }
    }

    // The track-info callbacks (TrackInfoCallback, PlainTrackInfo) call these three: the lookup is
    // done, the dialog opens at the top, and no item is pending any more.
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackItem = null;
    }

    /**
     * A non-empty result puts the stream's song title below the item title and builds a five-line
     * status block; otherwise only the item title is used and the status is empty. Artist, album
     * and year are set to empty strings in both cases, so those sections of dialog 2 stay hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String title;

        // metadata
        String status;
        // LoadResult.empty() is compared by reference, so only that exact instance counts as no
        // result.
        if (result != null && result != LoadResult.empty()) {
            String lineEnding = System.getProperty("line.separator");

            // title
            if (result.getSongTitle().length() > 0) {

                // add metadata to name
                title = item.title + lineEnding + lineEnding + result.getSongTitle();
            } else {
                title = item.title;
            }

            // details
            int onlineResId = R.string.metadata_status_online;
            int offlineResId = R.string.metadata_status_offline;
            // Any non-zero online value picks the online string. Example: online 1, 12 current, 9
            // unique, 40 peak, 100 max and bitrate 128 give five lines in that order: status,
            // current and unique listeners, peak, max and bitrate, each formatted by its string
            // resource.
            status = getString(result.online != 0 ? onlineResId : offlineResId) + lineEnding +
                    getString(R.string.metadata_current_listeners, result.currentListeners,
                            result.uniqueListeners) + lineEnding +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnding +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnding +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            title = item.title;
            status = "";
        }

        // metadata fields
        this.trackInfoTitle = title;
        this.trackInfoShoutcast = status;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";

        // description
        this.trackInfoDescription = item.description;
    }

    /**
     * Keeps the share item as an always-shown action when sharing is enabled, keeps the refresh
     * item only when needRefreshAction is set, and replays a refresh expansion that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {

            // get the menu item
            refreshItem = menu.findItem(R.id.refresh);

            // activate the menu item
            if (refreshExpanded) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, checks the radio items that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode not matched below checks the off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items return true. Unhandled ones go to the base class and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved before expanding so the refreshed list reopens at the
            // same row.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle choices leave handled false, so after the change they also pass through the
            // base class.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat choices apply only while a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // The share text uses the service's current title, skipping the no_track string, plus
            // the uri of a remote item. Without a service track it uses nowPlayingText for the
            // local current item, and an empty result falls back to the app label.
            case R.id.share: {
                // create the share intent
                String shareText = "";
                // Example: title "Song" on a remote item gives the listening_to text for "Song"
                // followed by a space and the item's uri.
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getTrackTitle();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = nowPlayingText(currentItem);
                    }
                }

                // use a default message if one can't be generated
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppColors.getAppLabel(this, appLabelId));
                }

                // launch the generic share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio377571.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (!superHandled) {
                return false;
            }
        }

        return true;
    }

    /**
     * Decodes context-menu choices: the group id picks the action and the item id is the track
     * position. Item id -1 and unknown groups go to the base class; every handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int itemGroupId = item.getGroupId();
            switch (itemGroupId) {
                // Group 6 stores the item and opens dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6: {
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(itemId);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();

                            // update info
                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 1 to 3 need write-settings access first and then storage access through
                // setAsWithPermission; either step may pass through the system and resume later.
                case 1: {
                    if (showRingtoneAction) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationAction) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmAction) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                // Group 4 shares the selected row's text built by nowPlayingText, falling back to
                // the app label.
                case 4: {
                    if (showShareAction) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String shareText = nowPlayingText(selectedItem);

                                // use a default message if one can't be generated
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppColors.getAppLabel(this, appLabelId));
                                }

                                // launch the generic share intent
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio377571.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio377571.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected row.
                case 14:
                case 15: {
                    playTrack(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Group 18 resets the row's saved progress to 0 in the cache service. When the row
                // is the service's current track on this playlist, playback also seeks to 0. The
                // list is redrawn only if something was done.
                case 18: {
                    boolean handled = false;
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (isPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            // update the cache controller directly
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            }
                            handled = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(itemId), 0);
                            handled = true;
                        }
                    }
                    if (handled) {

                        // update the list display
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Groups 16 and 17 pause or stop only when this playlist is the service's and the
                // row is its current track; for other rows they do nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Group 11 downloads a cacheable, non-live item and plays it when done. The play
                // intent carries the track index, playlist id, manager prefix, title, and a
                // pending intent that starts the manager's load for this playlist file.
                case 11: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                // Each PendingIntent gets a new request id because PendingIntent
                                // identity includes the request code, so it does not match and
                                // replace one made for another download.
                                int pendingId = IdGenerator.nextId();

                                // create an intent to start playback when done downloading
                                Intent playServiceIntent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY", null, this, AudioService.class);

                                // get track parameters
                                String extraPlaylistId = playlist.id;
                                String extraTitle = item2.title;

                                // modify extras based on properties retrieved from the selected item
                                playServiceIntent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", itemId);
                                playServiceIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playServiceIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", extraPlaylistId);
                                }
                                playServiceIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX", Audio377571_PlaylistManager.getExtraPrefix());
                                if (extraTitle != null && !extraTitle.isEmpty()) {
                                    playServiceIntent.putExtra("com.obmeren.badshahheartless.extra.TITLE", extraTitle);
                                }

                                // add info for this class's playlist loader
                                Intent loadIntent = Audio377571_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadIntent, 0);
                                playServiceIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                // turn the services intent into a generic pending intent
                                PendingIntent playIntent = PendingIntent.getService(this, pendingId, playServiceIntent, 0);
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true and the play
                                // intent starts the cache service.
                                if (playIntent != null) {

                                    // preferable to use service connection
                                    if (audioCacheService != null) {

                                        audioCacheService.download(item2.uri, false, true, playIntent);

                                    } else {

                                        // legacy method
                                        Intent autoplayIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        autoplayIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item2.uri);
                                        autoplayIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                                        autoplayIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", playIntent);
                                        this.startService(autoplayIntent);

                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(Audio377571.this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 12 queues a download without playback, either through the connection or by
                // a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable()) {
                            if (!item2.type.isLiveStream()) {
                                if (audioCacheService != null) {

                                    // queue the file as preferable to use service connection
                                    audioCacheService.queueDownload(item2.uri);

                                } else {

                                    // start service directly if no connection
                                    final Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    // this intent is a generic one, don't initiate playback
                                    downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download and needs the bound cache service; without it
                // nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {

                        // cancel the file download
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached copy, either through the connection or by a DELETE
                // intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {

                            // delete the cache request
                            if (audioCacheService != null) {

                                // preferable to use service connection
                                audioCacheService.deleteItem(item2.uri);

                            } else {

                                final Intent deleteIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item2.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // hand the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track selected in
        // it. If the service playlist fails both sameAs against the playlist field and isSameAs
        // against newPlaylist, nothing changes. If sameAs fails but isSameAs holds, the service's
        // current item is located in newPlaylist first. The playback state is copied onto
        // newPlaylist whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it points at the item the service reports
                    // as current; otherwise that item is searched in newPlaylist with indexOf and
                    // then with indexOfUri. Example: a service index of -1 with the current item
                    // at row 4 of newPlaylist selects 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or outside newPlaylist leaves its selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // transfer playback state
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // update the service's playlist
            audioService.setPlaylist(newPlaylist);

            // service should start from the beginning of the playlist when play is pressed
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's playlist, reapply
     * the saved modes, sync the service and redraw. NOT_LOADED starts an expansion from resources.
     * ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // check for a service playlist
                boolean refreshPlaylist = true;
                // Decided before the local field is replaced: the service is updated below only if
                // it exists and either has no playlist or has one matching the current local
                // playlist, so a service busy with another playlist is not redirected.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    refreshPlaylist = false;
                }

                // Modes come from preferences and overwrite those carried by the loaded playlist,
                // so the user's last choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist thisPlaylist = Audio377571_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {

                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // make sure the played item is in the new playlist
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // save the playlist
                    savePlaylist();

                    // set the service playlist
                    if (refreshPlaylist) {

                        // update the service's playlist
                        audioService.setPlaylist(playlist);

                        // service should start from the beginning of the playlist when play is pressed
                        audioService.startIndex = 0;
                    }

                    // update the UI
                    refreshPlayerUi();
                    // After a reload, a service paused on this playlist keeps the time text
                    // steady.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            stopBlinking();
                        }
                    }
                }

            } else if ("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // load an expanded playlist without delay
                expandPlaylist();

            } else if ("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // check for a service playlist
                boolean refreshPlaylist = true;
                // Same rule as in the LOADED branch.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    refreshPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Unlike LOADED, this branch does not save, since the expand request already asked
                // the manager to save after expanding.
                Playlist thisPlaylist = Audio377571_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null) {

                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // make sure the played item is in the new playlist
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // set the service playlist
                    if (refreshPlaylist) {

                        // update the service's playlist
                        audioService.setPlaylist(playlist);

                        // service should start from the beginning of the playlist when play is pressed
                        audioService.startIndex = 0;
                    }
                }

                // stop the refresh button animation if it's running
                collapseRefreshAction();

            } else if ("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.obmeren.badshahheartless.Audio377571.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; valueOf throws IllegalArgumentException for
                // an unknown name.
                String statusName = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            collapseRefreshAction();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }

    }

    /**
     * Turns AudioService broadcasts into control updates, and returns early while the service is
     * on another playlist, so broadcasts about another screen's playback leave these controls
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // only pay attention to intents for the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action)) {

                String name = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
                intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Stopped: the bar and time go to zero, play is shown, blinking starts, and
                    // the title is cleared unless it already shows no_track.
                    case Stopped:

                        // clear seek bar progress
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // update the play and pause buttons
                        updatePlayPauseButtons(false);

                        // start the blinking
                        startBlinking();

                        // clear the text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing: refreshPlayerUi redraws the controls and restarts position polling.
                    case Playing:

                        // update the UI
                        refreshPlayerUi();

                        // update the play and pause buttons
                        updatePlayPauseButtons(true);

                        // start the blinking
                        startBlinking();

                        break;
                    // Preparing: the service's title is shown, the pause button appears before
                    // playback begins, and the progress is reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // update the play and pause buttons
                        updatePlayPauseButtons(true);

                        // start the blinking
                        startBlinking();

                        // clear the progress
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    // Paused: play is shown and the time text stops blinking.
                    case Paused:

                        // update the play and pause buttons
                        updatePlayPauseButtons(false);

                        // stop the blinking
                        blinker.stop();

                        break;
                }
                // refresh colors
                RecyclerView.Adapter adapter = trackList.getAdapter();
                // The list is redrawn after every state change so rows show the new playback
                // state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once a seek bar is known.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }

            } else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. When the service is stopped and the title holds
                // anything other than no_track, the new text is replaced by an empty title.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);

                // check for a pending status message
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                // display on the controls
                setTrackTitle(titleText);

            } else if ("com.obmeren.badshahheartless.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Reconciles cache entries with the playlist and playback on a background thread and returns a
     * Boolean saying whether the list needs a redraw, which onPostExecute then performs.
     * Everything is read through activity, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377571 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfString) {

            boolean needListRefresh = false;

            // make sure the playlist and cache service still exist
            Playlist currentPlaylist = activity.playlist;
            // Without both a playlist and the cache service nothing is checked, and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Network flags are read once per run and apply to every item in it.
                boolean isWifiConnected = CacheSettings.isWifiConnected();
                boolean isMobileDataEnabled = CacheSettings.isMobileDataEnabled();

                // With a service, cache flags and states are corrected and the service's current
                // item gets a playback state; without one, only the flags are corrected.
                if (activity.audioService != null) {

                    // update the flags based on available connections, current playlist and the cache listings
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // get the currently playing item if it exists
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // sync the cache list
                    int len = activity.playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            // On another playlist, currentItem is AudioItem.empty() instead of the
                            // service's item.
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // validate the file if it exists
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(filename);

                                // A flagged entry keeps its flag only while Wi-Fi is connected and
                                // its file exists. An unflagged DOWNLOADED entry is flagged under
                                // the same condition and reset to NONE otherwise. Example:
                                // DOWNLOADED, file present, no Wi-Fi gives NONE.
                                if (cacheItem.flagged) {

                                    // if the file does not exist, remove the flag
                                    if (!(isWifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(filename, false);
                                        needListRefresh = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    if (isWifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    needListRefresh = true;
                                }

                                // check the applicable cache state options, depending on cache settings
                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // QUEUED entries are queued again when mobile data is enabled, but
                                // only for cacheable, non-live items.
                                if (isMobileDataEnabled && cacheStatus == CacheItem.CacheState.QUEUED) {

                                    if (item.isCacheable() && !item.type.isLiveStream()) {

                                        // queue the download
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }

                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {

                                    // stop the file download
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this playlist becomes STOPPED.
                                    needListRefresh = true;
                                }
                            }

                            // check if the item is currently playing
                            if (isSamePlaylist && isCurrentItem) {
                                // The current item gets STREAMING or PLAYING while playing and
                                // PAUSED while paused; in any other state its entry is left as it
                                // is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    needListRefresh = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    needListRefresh = true;
                                }
                            }
                        }
                    }

                } else {

                    // just update the flags according to the playlist
                    int len = activity.playlist.size();
                    // Same flag rules as above. A flagged item on Wi-Fi with its file present, or
                    // an unflagged item that is not DOWNLOADED, is skipped without marking a
                    // redraw.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String filename = currentItem.uri;
                            if (activity.audioCacheService.containsItem(filename)) {
                                CacheItem item = activity.audioCacheService.getItem(filename);
                                if (item.flagged) {
                                    if (isWifiConnected && activity.cachedFileExists(item.fileName)) {
                                        continue;
                                    }

                                    // the file does not exist, remove the flag
                                    activity.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifiConnected && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Any other cached entry that reaches here marks the list for a
                                // redraw.
                                needListRefresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needListRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object paramObject) {
            // The result is cast back from the Object that doInBackground returned.
            Boolean needUpdate = (Boolean) paramObject;
            // Redraws only when the task was not cancelled, something changed and the list view
            // exists.
            if (!isCancelled() && needUpdate.booleanValue() && activity.trackList != null) {

                // update the displayed music list
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
