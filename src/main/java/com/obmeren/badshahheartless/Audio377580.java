/*
 * Runs an audio playlist screen: a list of tracks above a control bar with play, pause, previous,
 * next, a seek bar and shuffle and repeat indicators. The activity binds to AudioService and
 * steers playback by starting that service with action intents, while isSameAs checks and
 * syncServicePlaylist keep its own playlist in step with the service's. The playlist is either
 * built from resource arrays in onCreate or loaded, expanded and saved by
 * Audio377580_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while AudioServiceReceiver mirrors playback state into the controls. A
 * per-track context menu sets ringtones through a write-settings step and a storage-permission
 * step that share the pending ringtone fields, shares text, shows a track info dialog filled by
 * background tasks, and drives AudioCacheService. Shuffle and repeat modes persist in shared
 * preferences, and the receivers and service binding are set up in onStart and released in onStop.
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

public class Audio377580 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Both share paths pass this id to AppColors.getAppLabel to build the fallback "listening to"
     * text when no track text can be built; -1 marks it as not yet fetched, and onCreate fills it
     * in.
     */
    int appLabelId = -1; // looked up on first use

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about this activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377580_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The parent classes come from the activity_000_classes string array resource rather than
     * being listed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The constant is lower-cased and suffixed, so the result is "audio_event" on every call.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflated when onCreateDialog builds dialog 2 and then filled by onPrepareDialog;
     * onSaveInstanceState also reads its scroll view to remember how far the user scrolled.
     */
    private View trackInfoView;
    /**
     * These fields hold the text of the track info dialog, so the text outlives the dialog and
     * survives recreation: onSaveInstanceState writes them under the TrackInfo* keys and onCreate
     * reads them back. showTrackInfo sets artist, album and year to empty strings, which makes
     * onPrepareDialog hide those sections.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set while an info lookup for this item is pending and cleared when it finishes or is
     * cancelled. onCreate treats a restored non-null value as pending track info, which drops the
     * playlist max age from one day to 0.
     */
    AudioItem trackInfoItem;
    /**
     * The background lookup behind progress dialog 3; cancelling that dialog and onDestroy both
     * cancel it with interruption allowed and drop the reference.
     */
    LoadTask trackInfoTask;
    /**
     * isNewPage compares a live stream's URI against this value, and only a differing URI starts a
     * fresh stream download. It is saved and restored under "LastBad7Html"; volatile makes a write
     * from one thread visible to reads on another.
     */
    volatile String lastHtml;
    /**
     * True while dialog 2 is meant to be on screen; its close button and cancel clear it.
     * onPrepareDialog fills the view only when it is set, and onSaveInstanceState saves the scroll
     * position only then.
     */
    boolean showingTrackInfo;

    /**
     * Keeps the last text handed to setTrackTitle even when no title view exists yet, so it can be
     * saved in the bundle and compared with R.string.no_track to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    /**
     * The seek bar and text views are looked up lazily and cached; onStop sets titleView and
     * seekBar back to null so the next lookup finds the views afresh.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updatePlayPauseButtons shows exactly one of these two at a time, the pause button only while
     * our playlist is playing.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by the PlaylistManager's last playlist when a load or expand
     * broadcast arrives, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences on each onStart; the intents built here pass 0 as
     * PLAYER_TYPE regardless of this value.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null until playbackConnection connects and again after onDestroy. Most methods check it
     * before use, and the prev and next handlers rely on isPlayingCurrentPlaylist having checked
     * it.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection once it connects. Cache menu actions call it directly when
     * present, and otherwise start AudioCacheService with an equivalent DOWNLOAD or DELETE intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController connectTask;
    /**
     * Cancelled and dropped in onStop so a sync cannot keep touching the cache after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * autoPlayTrack comes from the launch intent's "AutoPlayTrack" extra, -1 meaning none, and
     * autoPlayPending asks for track 0 instead. Whichever of onServiceConnected or
     * refreshPlaylistView first finds both the playlist and the service consumes them, the
     * explicit track taking precedence.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Null until onCreateOptionsMenu finds a refresh item, and also when the menu leaves refresh
     * out; showRefreshProgress then falls back to setting startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created once and reused with new text, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colors start with the same ARGB value; applyThemeColors later sets activeColor from the
     * toolbar swatch or theme and derives inactiveColor by blending.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * The swatch color last painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * bindRequested is set before bindService returns, and serviceBound only when the connection
     * arrives, so onStart and playTrack do not bind twice in between. onStop unbinds if either
     * flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries appear and whether their handlers act;
     * ringtone entries also need a cellular device.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blinker runnable on each run, so the current-time text alternates between
     * visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Constructed on the thread that builds the activity, which is the main thread, so dialog
     * changes posted from background callbacks run where the UI may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Hold a ringtone request across the write-settings screen and the permission dialog; -1 in
     * either field means nothing is pending. The type (1 ringtone, 2 notification, 3 alarm)
     * doubles as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Recorded from the default display in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set to true by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu starts the progress once the refresh item is found. It is saved in the
     * instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it mirrors playlistExpandable when onCreate
     * sets it and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true, the playlist
     * goes through the PlaylistManager: it is saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Adopts the bound AudioService and reconciles it with the local playlist: the controls are
     * refreshed first, then the service gets our playlist if it has none, or we adopt its instance
     * if it already holds the same playlist, and only then is a pending auto-play started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; if that yields null, the null checks
            // below skip all playlist work and only the indicators are updated.
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;

            // Called before any playlist adoption, so the controls reflect whatever the service
            // was already playing when we bound.
            updateControls();

            // If the service is paused on our playlist, the current time starts blinking at once
            // instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // Only when both sides have a playlist are they reconciled; with no local playlist
            // yet, PlaylistManagerReceiver does this work once the load finishes.
            if (playlist != null && audioService != null) {
                Playlist playbackPlaylist = audioService.getPlaylist();

                // A null or empty service playlist is replaced by ours with start index 0 and
                // auto-start off, so binding by itself does not begin playback.
                if (playbackPlaylist == null || playbackPlaylist.size() == 0) {
                    // Service has no playlist, assign the local one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // When both describe the same playlist, we take the service's instance, so the
                    // current index and player state shown in the list are the ones the service is
                    // using; the adapter is repointed to it.
                    if (playlist.isSameAs(playbackPlaylist)) {
                        playlist = playbackPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) playlistAdapter.setPlaylist(playbackPlaylist);
                    }
                }

                // Example: launched with AutoPlayTrack 3, the service connects and plays track 3,
                // and both auto-play fields are cleared so a later reconnection does not replay
                // it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the values saved in preferences, not whatever modes the
            // service's playlist carries.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder type as the playback connection, so the cache service is reached through
            // serviceReference as well.
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;

            // The cache service is pointed at "audio_cache.dat" and then told to load this
            // activity's "Audio377580_cache.dat" file when nothing is found.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio377580_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // connectTask is dropped together with the binding so a later connection starts
            // without it.
            connectTask = null;
        }
    };

    /**
     * Second step of setting a sound: records the request, then asks for external-storage write
     * permission, first showing a rationale dialog if Android suggests one. The permission request
     * code is the ringtone type, which onRequestPermissionsResult maps back. With permission
     * already granted, it calls startSetRingtoneService directly and clears the pending request.
     */
    private void requestStoragePermissionThenSet(int ringtoneType, int trackIndex) {
        // Set the ringtone once the storage permission is granted
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        // Without the permission nothing is set now; the request continues in
        // onRequestPermissionsResult using the pending fields recorded above.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Before requesting, the user must confirm the rationale; declining or cancelling it
            // clears the pending request so no later callback acts on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request file permissions with explanation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType is still the type passed in, so the
                                        // request code is 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio377580.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    // The negative button and any other value abandon the request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu's type code to the RingtoneManager constant; for example 2 becomes
            // TYPE_NOTIFICATION. Any other code sets nothing, but the pending fields are still
            // cleared below.
            switch (ringtoneType) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio377580_PlaylistManager to load the playlist file; the result arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The value goes into the MAX_AGE_MILLISECS
     * extra, and callers pass 86400 * 1000 = 86,400,000 (one day in milliseconds) or 0.
     */
    private void loadPlaylist(long maxAgeSecs) {
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377580.PlaylistManager.action.LOAD", null, this,
                Audio377580_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377580_playlist.json");
        // The parameter is a long, so the extra is stored as a long under this key.
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeSecs);
        startService(intent);
    }

    /**
     * Receives a finished lookup. The task and pending item are cleared at once, then on the main
     * thread the progress dialog is removed, the dialog fields are filled and info dialog 2 opens.
     * It may be called from a background thread, which is why all view and dialog work goes
     * through the handler.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posting keeps removeDialog and showDialog on the main thread even when a background
            // task calls in.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing progress dialog 3 rather than dismissing it means onCreateDialog
                    // builds a fresh one next time.
                    removeDialog(3);

                    String shoutcast = "";
                    // A null result and the LoadResult.empty() instance (compared by reference)
                    // both leave just the item title and no stream section.
                    if (result != null && result != LoadResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Hit" give "Radio", two line
                        // breaks, then "Hit"; an empty song title leaves just "Radio".
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero online value counts as online.
                        int statusResId = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String status = getString(statusResId);
                        String current = getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String max = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);

                        // Five lines joined by the platform line separator: status, current and
                        // unique listeners, peak, maximum and bitrate, each formatted from its
                        // string resource.
                        shoutcast = status + lineBreak + current + lineBreak + peak + lineBreak + max + lineBreak + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens at the top; onPrepareDialog posts a scroll to this value
                    // once the view is laid out.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(2);
                    isNewPage(item.uri);
                }
            });
        }
    }
    // The track-info callbacks (TrackInfoCallback, PlainTrackInfo) call these three: the task is
    // done, the dialog opens at the top, and no item is pending any more.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        trackInfoItem = null;
    }


    /**
     * Paints the shuffle button for the given mode. SEQUENTIAL resets the icon and uses the
     * inactive color; SHUFFLE keeps the current icon in the active color; any other value resets
     * the icon, applies the inactive color and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                // No icon change here; only the color marks shuffle as on.
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when switching to SHUFFLE, and then
     * to the service's playlist. The service's list is reshuffled only when we have no playlist or
     * its order differs from ours, which avoids shuffling a second time when both share one order.
     * The mode is then shown, saved under "PLAYLIST_MODE" and toasted if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String shuffleIsMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        // The service's playlist may be the same object as ours after onServiceConnected adopted
        // it.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameOrder(playlist)))
                p.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously, so getSavedShuffleMode sees the new mode straight away.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        // The options menu passes null, so only the shuffle button shows a toast.
        if (shuffleIsMessage != null && shuffleIsMessage.length() > 0)
            showToast(shuffleIsMessage);
    }

    /**
     * Paints the repeat button: OFF uses the plain icon in the inactive color, ONE_TRACK the
     * repeat-one icon in the active color, ALL_TRACKS the plain icon in the active color. The
     * final color filter at the end decides the color that is shown.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                // The icon alone separates ONE_TRACK from ALL_TRACKS, as both end up in the active
                // color.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service first, then on the local playlist, so both agree even
     * when they are different objects. It then updates the indicator, saves the mode under
     * "REPEAT_MODE" with commit() and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.audio_dialog_continue, clickListener)
                .setNegativeButton(R.string.audio_dialog_not_now, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The playing flag alone is not enough: the pause button appears only while the service is
     * playing our playlist, so another screen's playback shows play here. The buttons are looked
     * up again if the cached references are null.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing is true but the service plays another playlist, so isPlaying is false
        // and only the play button is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * First step of setting a sound on devices where canWriteSettings is false: records the
     * request and, after confirmation, opens the system write-settings page for this package with
     * request code 50. onActivityResult continues with requestStoragePermissionThenSet if the user
     * granted the setting.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Display request dialog
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS with a "package:" URI opens the
                                // toggle for this app alone.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Empty or null messages are ignored. The single toast is created with empty text on first use
     * and then reused, so its text is replaced before each show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created lazily because it needs the activity context.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the control colors and applies them. A swatch of -1 means no swatch, so the
     * toolbar theme's text color is used if that theme attribute resolves; otherwise activeColor
     * stays as it was. inactiveColor starts equal to activeColor and is blended with the toolbar
     * theme when it resolves. Play, pause, prev, next and the three text views get the active
     * color; both indicators get the inactive one.
     */
    private void applyThemeColors(int swatchColor) {
        // Color the active widgets
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            // No swatch color, so use the toolbar theme's text color
            int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            // A zero attribute means the theme has no toolbar_theme, and the previous activeColor
            // is kept.
            if (themeAttr != 0)
                activeColor = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, themeAttr));
        }

        // Start the same for both active and inactive
        inactiveColor = activeColor;

        // The attribute is looked up again because the blend must also happen when a swatch color
        // was supplied.
        int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0)
            inactiveColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, themeAttr), activeColor);

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeColor);
        }

        track = (TextView) findViewById(R.id.time_current);
        if (track != null) {
            track.setTextColor(activeColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are painted inactive here whatever their mode; the next
        // updateShuffleIndicator or updateRepeatIndicator call repaints them for the saved mode.
        ImageView indicatorIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        indicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorIcon != null) {
            indicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        track = (TextView) findViewById(R.id.time_total);
        if (track != null) {
            track.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with a non-null
     * item, the item not a live stream, and for TYPE_RINGTONE a cellular device. The first failed
     * check shows a long toast and stops. If all pass, SetRingtoneService is started with the
     * item, the playlist folder and the type.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Mounted storage is checked first, so without it even a missing playlist reports the
        // storage message.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams cannot be set as a sound; the message names the requested sound
                    // type through getSetRingtoneLabel.
                    if (item.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSetRingtoneLabel(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is refused on a non-cellular device; notification
                        // and alarm sounds still reach this step.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSetRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only while the cached reference is null.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Marks the index current in the local playlist, then, if the adapter has an item there and
     * the service is bound, hands our playlist to the service and sends it a play intent for that
     * index. Without a service nothing plays; only the list's current index moves.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        // The item is read from the adapter rather than the playlist, so an index the adapter
        // cannot supply plays nothing.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                playlistAdapter != null
                        ? (AudioItem) playlistAdapter.getItem(index)
                        : null;
        // startService delivers the play action and bindService then reuses the same intent when
        // the binding is not yet in place.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", index);
            startService(intent);

            // Forgetting the title view forces setTrackTitle to look it up again the next time it
            // is needed.
            titleView = null;
            // When bound, the controls are refreshed right away; otherwise onServiceConnected
            // refreshes them once the binding arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Returns the display name for a RingtoneManager type. Only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM are accepted.
     */
    private String getSetRingtoneLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Any other type throws, so callers must pass one of the three constants above.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view cannot be found, so it can be saved and compared
     * later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Asks the PlaylistManager to rebuild the playlist from the resource arrays and save it
     * afterwards, then shows refresh progress. PLAYLIST_EXPANDED or an ERROR_EXPANDING status in
     * PlaylistManagerReceiver hides the progress again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377580.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio377580_PlaylistManager.class);

        // The builder gets the storage key, saved modes and id but not the resource arrays; those
        // travel as intent extras instead.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio377580/playlist_844566_686881_377580";
        playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        // The manager reads this last playlist when it handles the expand request, so it must be
        // set before startService.
        Audio377580_PlaylistManager.setLastPlaylist(playlistBuilder.build());

        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio377580_track_files);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio377580_track_titles);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio377580_track_descriptions);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio377580_track_types);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377580_playlist.json");
        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the menu does not exist yet, this only sets startProgressWhenReady for
        // onCreateOptionsMenu.
        showRefreshProgress();
    }

    /**
     * Connects the current playlist to the list, restores the scroll position saved by
     * savePlaybackState, then starts a pending auto-play if it would not interrupt the service. A
     * pending track plays only if the service is stopped, or paused on a different playlist; &&
     * binds tighter than ||.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null) return;

        // Connect the playlist to the RecyclerView
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, track-select listener and context-menu listener for
            // the adapter.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_audio377580));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The list position lives in the activity's own preferences file (getPreferences), apart
        // from the shared file that holds the shuffle and repeat modes.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Example: autoPlayTrack is 3 and the service is playing another list; nothing is played,
        // but autoPlayTrack still becomes -1, so the request is spent.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSameAs(p);
                // A service playing, or paused on this same playlist, is left alone.
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist p = audioService.getPlaylist();
                boolean playlistsMatch = playlist.isSameAs(p);
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
            } else {
                // With no request pending the method returns here, so autoPlayPending is not
                // touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file with a fixed name, separate from getPreferences, which this
     * activity uses for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode stored under "REPEAT_MODE", or OFF when none is stored. The
     * playlist, the service and finally OFF are consulted only if the preferences object is null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        Playlist.RepeatMode repeatMode =
                prefs != null
                        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                        : null;

        if (repeatMode == null) {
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
     * Same pattern as getSavedRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode =
                prefs != null
                        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                        : null;
        if (shuffleMode == null) {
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
     * Saves the first fully visible list row, the playlist's player state and its current index;
     * refreshPlaylistView reads the row back. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, we have a playlist and the service's playlist isSameAs
     * ours; any missing side gives false.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isMyPlaylist = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            isMyPlaylist = playlist.isSameAs(p);
        }
        return isMyPlaylist;
    }

    /**
     * A null URL is never new; otherwise anything other than lastHtml counts as new, so an unset
     * lastHtml makes every non-null URL new.
     */
    private boolean isNewPage(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the cache service's path for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Both the service and the loaded playlist must exist. Callers have already made
        // loadedPlaylist the activity's playlist before calling this.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkState() runs before the service's playlist is compared.
                Playlist.checkState();
                // If the service's list differs from ours by sameAs but is the same list by
                // isSameAs, its current track is carried over; if it is not the same list either,
                // the method returns without handing anything to the service.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while the item at that index equals the item
                    // the service reports as current; otherwise the current item is looked for in
                    // the loaded list, first as an item and then by URI.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if (currentAudio != null) {
                            // Example: the service is at index 4 but its current item now sits at
                            // index 2 of the loaded list, so 2 becomes the loaded list's current
                            // index.
                            currentTrack = loadedPlaylist.indexOf(currentAudio);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(currentAudio.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // A failed lookup leaves -1, which isValidIndex rejects, so the loaded list
                    // keeps its own current index.
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The loaded list takes the service's playback state, so the list rows show what
                // is really playing.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service has no playlist or one of the matches above held; the start
            // index is reset to 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs the user's grant, which
     * Settings.System.canWrite reports; earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            writeAllowed = Settings.System.canWrite(this);
        else
            writeAllowed = true;
        return writeAllowed;
    }

    /**
     * A missing TelephonyManager also counts as cellular; only PHONE_TYPE_NONE means no telephony.
     */
    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles the control-bar buttons. Play hands our playlist to the service and plays its
     * current index, or 0 with no playlist; pause and stop just send the service's action. Prev
     * and next go to the service only when it plays our playlist; otherwise they move the local
     * playlist's position and redraw the list. Without a bound service, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            switch (id) {
                case R.id.play:
                    // Play needs a bound service; before onServiceConnected the press is ignored.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When this is true the service is bound, so audioService is not null here.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        // Only the list selection moves; nothing starts playing.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Two-way toggle between SEQUENTIAL and SHUFFLE, read from preferences so it
                // matches the menu's checked item.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with a
                // toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    switch (repeatMode) {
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
     * Row taps from PlaylistAdapter land here; negative indexes are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu: each entry's item id carries the track index and its group id the
     * action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
     * onContextItemSelected decodes. An invalid index produces an empty menu; a null item gets a
     * generic header and no track info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists, because the handler reads it
                // again by index.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Display the options
            if (ringtoneEnabled && isCellularDevice())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the track index from the item id and the action from the group id. Handled groups
     * return true even when their checks fail and nothing happens; unknown groups and id -1 go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An id of -1 is not a track index from onCreateTrackContextMenu, so it is left to the
        // superclass.
        if (id == -1) return super.onContextItemSelected(item);
        int index = id;

        // Group ids: 1-3 ringtone types, 4 share, 6 track info, 11-19 cache and playback actions
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share one flow: with write-settings access, go
            // straight to the storage permission step; without it, start with the system settings
            // screen.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsThenSet(1, index);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsThenSet(2, index);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsThenSet(3, index);
                    }
                }
                return true;
            // Shares text built from the item's tags; when none can be built, the fallback is
            // "listening to" with the app's label. A missing playlist or item shows an error toast
            // instead.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    int errorResId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            // buildNowPlayingText returns "" for an item with neither title nor
                            // URI, which triggers the fallback.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppColors.getAppLabel(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorResId != 0) {
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Stores the item and opens progress dialog 3; onPrepareDialog for id 3 starts the
            // lookup for this item.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        //noinspection deprecation
                        showDialog(3);
                    }
                }
                return true;
            // Downloads the track for caching and plays it when done. The play intent names the
            // track index, playlist id, manager prefix and title, and carries a PendingIntent to
            // reload the playlist, so the service can restore the playlist even if this activity
            // is gone. Live streams and non-cacheable items are skipped silently.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.nextId(). With
                        // flags 0, PendingIntent.getService hands back an existing PendingIntent
                        // whenever the code and an equal intent match, and the new extras for this
                        // track are then not used.
                        int requestCode = IdGenerator.nextId();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        // Both pending intents wrap startService calls, so they can fire after the
                        // activity is gone.
                        Intent playIntent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio377580_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obmeren.badshahheartless.extra.TITLE", title);
                        }
                        // The reload intent gets its own IdGenerator code, apart from the play
                        // intent's requestCode.
                        Intent loadIntent = Audio377580_PlaylistManager.createLoadIntent(this,
                                "Audio377580_playlist.json");
                        playIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent the download is not started and the user
                        // gets a toast.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Queues a download without auto-play, through the bound cache service if present,
            // else via a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the chosen track the same way a row tap does.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only if the service plays our playlist and this track is its
            // current one; otherwise they do nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            // Restarts a track from the beginning: for the current track of our playlist the
            // service seeks to 0, and the stored progress for the track's key is reset to 0 when
            // the cache service is bound. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // Playback is restarted without a new play intent; only the position
                        // moves.
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached copy, through the bound cache service if present, else via a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
        }
        // Unknown group ids fall through to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * For example title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)".
     * A Shoutcast item has its URI appended after a space, and a blank title falls back to the URI
     * alone. A non-empty text is passed through R.string.listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = title;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    // Separators go only between parts that are present, so album and year alone
                    // give "Song (Album, 1999)" and year alone gives "Song (1999)".
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // isRemote decides whether the URI is appended, separated by a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    String shoutcast = item.uri;
                    text += shoutcast;
                }
            } else {
                String shoutcast = item.uri;
                if (shoutcast != null && shoutcast.length() > 0) {
                    text += item.uri;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets up the screen in order: toolbar title, the inflated control bar and its click
     * listeners, the list, state restored from the bundle, the auto-play request from the launch
     * intent, then the playlist, sound stream, ad, display rotation and theme colors. The playlist
     * either comes straight from resources or is requested from the PlaylistManager, whose
     * broadcast is handled once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass presumably calls setContentView(), so findViewById below finds views of
        // audio_main.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio377580_activity_title);

        // The music controls exist as a ViewStub until inflated here; each control is looked up
        // only after inflation.
        int contentToolbarId = R.id.music_controls;
        /*
          The music controls are inflated from a ViewStub; setting the layout and id here
          decides what gets inflated in its place.
         */
        ViewStub stub = (ViewStub) findViewById(contentToolbarId);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);       // Do not assign the ID of the stub to the inflated content
            View inflated = stub.inflate();
            // If inflation yields nothing, the stub is hidden so the empty slot takes no space.
            if (inflated == null) {
                // Failed to inflate, so hide it
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause, prev, next and both indicators all route clicks to onClick, which switches
        // on the view id.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain R.id.recycler; the calls right below use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per activity instance; -1 marks it as not fetched yet.
        if (appLabelId == -1)
            appLabelId = AppColors.getAppLabelId(this);

        boolean trackInfoPending;
        // All restored values use the keys written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a lookup was under way when the activity was recreated, so
            // track info counts as pending.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown again right away, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreating the activity does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on every create, so only an explicit AutoPlayTrack starts
        // playback.
        autoPlayPending = false;

        // If the manager is not busy, the playlist is either loaded through the manager
        // (expandable) or built from resources right here.
        if (!Audio377580_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377580_track_types,
                    R.array.Audio377580_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400 * 1000 = 86,400,000, one day in milliseconds; with track info showing or
                // pending, 0 is passed instead.
                long interval = !showingTrackInfo && !trackInfoPending ? 86400 * 1000 : 0;
                loadPlaylist(interval);
            } else {
                // A non-expandable playlist needs no manager: it is built from the four resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio377580/playlist_844566_686881_377580";

                // fromResources returns the builder, which is reassigned before the remaining
                // fields are set.
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio377580_track_files,
                        R.array.Audio377580_track_titles, R.array.Audio377580_track_descriptions,
                        R.array.Audio377580_track_types);
                playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getSavedShuffleMode();
                playlistBuilder.repeatMode = getSavedRepeatMode();
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so no new request is sent; a fresh launch recomputes
            // expandability, and a recreated one keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio377580_track_types,
                        R.array.Audio377580_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress, deferred until the menu exists.
            if (Audio377580_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdManager fills the content ad area; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, layout);

        // The default display's rotation is read here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 means no swatch yet; onToolbarSwatchReady repeats this with real colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info in an inflated view, and 3 is the
     * indeterminate progress shown while info loads. Cancelling dialog 3 cancels the running
     * lookup and removes the dialog, so onCreateDialog builds it again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The new view replaces trackInfoView, which onPrepareDialog fills on every
                // display.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Cancelling only cleans up while a lookup task is running; with no task, the dialog
            // is not removed here.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // cancel(true) lets a running task be interrupted, and the references are
                        // dropped so no result is used.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each display of a managed dialog. For 2 it copies the trackInfo fields into the
     * view, hiding any section whose text is empty. For 3 it starts the lookup that suits the
     * item: a stream info download, an asset metadata read, or a file info load.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Only done while the info should be showing; otherwise the view keeps its old
            // contents.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider line and text together, or hides all
                // three; album, year, stream and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The pending item set by the context menu, or restored from the bundle, is what gets
            // looked up.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // For live streams only a URI different from lastHtml starts a download; the same
                // URI shows the dialog with an empty result, so no stream statistics appear.
                if (audioItem.type.isLiveStream()) {
                    if (isNewPage(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        DownloadInfoTask.LoadCallback callback = new Audio377580StreamInfoCallback(this, audioItem);
                        DownloadInfoTask downloadTask = new DownloadInfoTask(callback);
                        trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // showTrackInfo posts its own work to the handler, so this direct call is fine
                    // on this thread too.
                    showTrackInfo(audioItem, LoadResult.empty());
                    return;
                }

                trackInfoItem = audioItem;
                DialogCallback callback = new Audio377580TrackInfoCallback(this, audioItem);
                // Assets are opened through the AssetManager as a file descriptor; other items go
                // to FileInfoLoader with their URI.
                if (audioItem.isAsset()) {
                    AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
                    trackInfoTask = metadataTask;
                    try {
                        String from = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and URI "a.mp3" give the asset path
                        // "audio/a.mp3"; an empty or null folder leaves the URI alone.
                        if (folder != null && !"".equals(folder))
                            from = folder + "/" + from;
                        AssetFileDescriptor afd = getAssets().openFd(from);
                        metadataTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();

                        // The asset could not be opened, so the pending task and item are dropped
                        // before the plain fallback info is shown.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Dialogs must be changed on the main thread
                        if (handler != null) {
                            handler.post(new Audio377580PlainTrackInfo(this, audioItem));
                        }
                    }
                    return;
                }
                // The same callback serves the file loader, so assets and files report back the
                // same way.
                FileInfoLoader loadTask = new FileInfoLoader(callback);
                trackInfoTask = loadTask;
                loadTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed with a message.
            if (handler != null) {
                // With no pending item, for example after the item was dropped, a message replaces
                // the progress dialog.
                handler.post(new Audio377580TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Inflates the list options menu, keeps the share action on the toolbar when enabled, and
     * keeps the refresh item only when the playlist can be refreshed. If progress was requested
     * before the menu existed, it starts now; the superclass then adds its own entries through its
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share stays on the toolbar as a permanent action with its own icon.
        if (shareMenuEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem must be set before showRefreshProgress, which needs it to expand the
        // action view.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The false argument is passed to the superclass's own overload.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Anything other than SEQUENTIAL checks the shuffle-on entry.
                int id =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles the options menu. Shuffle entries apply the mode but leave consumed false, so the
     * superclass also sees them; repeat entries count as consumed only when a playlist exists.
     * Share, stop, go-to-current-track and refresh are always consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            // Null messages mean no toast from the menu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Without a playlist the repeat entries change nothing here and pass on to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                consumed = true;
                break;
            case R.id.share:
                String text = "";
                // The share text comes from the service's track if it has one, or else from the
                // current local item. A title equal to the no_track string does not count, and a
                // remote item's URI is appended after a space.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        String shoutcast = nowPlayingItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += shoutcast;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    // Local fallback: the playlist's current item goes through
                    // buildNowPlayingText.
                    AudioItem item2 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item2);
                }
                // With no usable text the share falls back to "listening to" with the app's label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getAppLabel(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumed = true;
                break;
            // This entry only tells the user there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The list position and player state are saved before the playlist is rebuilt, so
            // refreshPlaylistView can scroll back to the saved row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsThenSet. If access is now granted and a request is pending, it moves on
     * to the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must be set; a cleared request is not resumed.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types from requestStoragePermissionThenSet. On a
     * grant, the pending track is set as that sound; other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to AudioService unless a binding exists or is under way, registers the three local
     * receivers if not already registered, and refreshes the controls. onStop reverses each step,
     * so the screen receives broadcasts only while started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again in case it changed while the screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action with auto-create makes the service exist even if nothing is playing.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop sets
        // the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects this shows the idle state; onServiceConnected refreshes
        // again.
        updateControls();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info fields, flags and title under the keys that onCreate reads back. The
     * pending item is stored only when set, so onCreate's getParcelable returns null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog only while it is showing; otherwise no
        // scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The list position and player state are saved whenever the screen loses focus, not only on
     * refresh.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Refreshes the seek bar and current time once, and re-posts itself after 1000 ms while the
     * service is playing; it stops when playback stops or the seek bar has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 means no position is available, which shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Posting through the seek bar ties the next run to that view's message queue.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Brings the control bar in line with the service. When the service plays our playlist, the
     * seek bar is enabled with the duration as its maximum, the position and times are shown, the
     * title is filled in if none is shown yet, and polling starts while playing. Otherwise
     * everything is reset to the idle state with the no_track title and the list is redrawn.
     */
    private void updateControls() {
        // The seek bar is looked up on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Monitor progress
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Positions and durations are passed to the seek bar unchanged, so the bar's units
                // are the service's units.
                seekBar.setEnabled(true);

                boolean playbackStarted = audioService.hasTrack();
                if (playbackStarted) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // An existing real title is kept; only a missing view, missing text or the
                    // no_track placeholder is replaced by the service's title.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String audioItemTitle = audioService.getTrackTitle();
                        setTrackTitle(audioItemTitle);
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTime = TimeFormatter.formatTime(seekPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    if (duration != -1) {
                        String totalTime = TimeFormatter.formatTime(duration);
                        setTotalTimeText(totalTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Each call while playing posts another progressUpdater run.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on our playlist; the time text follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            String currentTime = TimeFormatter.formatTime(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean paused = !audioService.isPlaying();
                updatePlayPauseButtons(!paused);
            } else {
                // Idle state: a disabled bar at 0, both times "0:00", the play button, the
                // no_track title, no blinking, and a redrawn list.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sends the current playlist to the manager to save it as Audio377580_playlist.json; a
     * PLAYLIST_SAVED broadcast follows and needs no handling here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377580.PlaylistManager.action.SAVE", null,
                this, Audio377580_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377580_playlist.json");
        // The manager saves whatever it holds as the last playlist, so it must be set before
        // startService.
        Audio377580_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds from the service, unregisters the three receivers, drops the cached views and hides
     * refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Only manager-backed playlists are saved; resource-built ones are rebuilt in onCreate.
        if (playlistExpandable && !Audio377580_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a binding that was requested but not yet connected, which matches
        // the bindRequested bookkeeping in onStart and playTrack.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The views are looked up again after restart, since their references may no longer match
        // the layout.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels any info lookup and drops the pending item and the service reference before the
     * superclass destroys the activity.
     */
    @Override
    protected void onDestroy() {
        // Cancel track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Only the reference is dropped; the binding was already released in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Receives the toolbar colors; -1 means no swatch. The control bar background takes the
     * swatch, and textColor becomes the active color through applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Without a swatch, the controls keep their background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // applyThemeColors treats a textColor of -1 the same as a missing swatch.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stops the blink and makes the current time visible again, but only once the time view has
     * been found; otherwise the blinker keeps its state.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each run flips the current time between visible and invisible; the blinker is started on
     * pause and stopped on other states.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Mirrors AudioService broadcasts into the controls. All broadcasts are ignored unless the
     * service is playing our playlist, so another playlist's playback leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Also false while the service is not bound, so broadcasts before the connection are
            // dropped.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
                intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Preparing already shows the pause button and the service's title, with the
                    // time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and time, shows the play button and blanks any real
                    // title, but leaves the no_track placeholder as it is.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs the full refresh, which also restarts position polling.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Every state change redraws the list so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.formatTime(position);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the text is blanked instead of replacing it.
                String nowPlayingText = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.obmeren.badshahheartless.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED make the manager's last playlist ours
     * with the saved modes, sync it with the service, refresh the list and indicators, and hand it
     * to the service if the service had no playlist or our old one. NOT_LOADED falls back to
     * expanding from resources, and an expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with our
                // previous playlist.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                    playlistsMatch =
                            currentAudioServicePlaylist == null ||
                                    currentAudioServicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio377580_PlaylistManager.getLastPlaylist();
                // A null last playlist leaves the current one untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The saved modes are set before syncing, so the service receives a playlist
                    // with the user's settings.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A loaded playlist is saved again, which refreshes the saved file.
                    savePlaylist();

                    // playlistsMatch can be true only inside the audioService null check above, so
                    // the service is not null here.
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService != null &&
                            isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, except that the manager has already saved the
                // result, so savePlaylist is not called.
                boolean playlistsMatch = false;
                if (audioService != null) {
                    Playlist currentAudioServicePlaylist = audioService.getPlaylist();
                    playlistsMatch =
                            currentAudioServicePlaylist == null ||
                                    currentAudioServicePlaylist.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // Assign last playlist as our common playlist
                Playlist loadedPlaylist = Audio377580_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expand round trip is over whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.obmeren.badshahheartless.Audio377580.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field, which stays unchanged; the STATUS extra
                // must name a PlaylistStatus constant or valueOf throws.
                String statusText = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusText != null ? PlaylistStatus.valueOf(statusText) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Expands the refresh action view as the progress indicator; with no refresh item yet, it
     * records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress and clears any deferred request, so a later menu creation does not
     * start it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On return from stopped, an expandable playlist is refreshed from the manager: EXPANDED
     * status re-runs the expansion and SAVED reloads with a one-day maximum age; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resumeAds();

            // The status comes from the manager and reflects its last operation.
            PlaylistStatus status = Audio377580_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache entries for each playlist item with the network and playback state off
     * the main thread, and redraws the list if anything changed. Every read goes through activity,
     * so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by whoever creates the task; doInBackground uses it without a null check.
         */
        Audio377580 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean cacheUpdated = false;

            if (playlist != null &&
                    activity.audioCacheService != null) {
                // Wi-Fi decides whether downloaded files stay flagged, and mobile data decides
                // whether queued downloads start.
                boolean isWifi = CacheSettings.isWifiConnected();
                boolean isMobile = CacheSettings.isMobileDataEnabled();
                if (activity.audioService != null) {
                    // Without a bound service only the flag reconciliation in the else branch
                    // runs.
                    boolean myPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current track; the current-track checks below also require myPlaylist.
                    AudioItem track = myPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            boolean currentTrack = item.isSameAs(track);
                            if (activity.audioCacheService.containsItem(itemFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFilename);
                                // A flagged item stays flagged only on Wi-Fi with its cached file
                                // present; otherwise it is unflagged.
                                if (cacheItem.flagged) {
                                    // Item is flagged; check if still have it
                                    boolean canKeep = isWifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (!canKeep) {
                                        activity.audioCacheService.setItemFlag(itemFilename, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unflagged item becomes flagged on Wi-Fi with
                                    // its file present; otherwise its state drops to NONE.
                                    boolean canFlag = isWifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (canFlag) {
                                        activity.audioCacheService.setItemFlag(itemFilename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }

                                // The state is read from the cacheItem fetched above, after any
                                // status change just made.
                                CacheItem.CacheState state = cacheItem.state;
                                // On mobile data, queued cacheable items are queued again with the
                                // cache service; live streams are never queued.
                                if (isMobile && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads, but never for live streams
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!myPlaylist || !currentTrack)) {
                                    // A PLAYING or STREAMING mark on any track other than the one
                                    // the service is on for our playlist is reset to STOPPED.
                                    activity.audioCacheService.setItemStatus(itemFilename,
                                            CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its mark alone.
                            if (myPlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemFilename,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemFilename,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemFilename,
                                            CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only flags are reconciled: flagged items keep their flag
                    // on Wi-Fi with the file present, and downloaded items are flagged or reset to
                    // NONE on the same test.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemFilename = item.uri;
                            if (activity.audioCacheService.containsItem(itemFilename)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemFilename);
                                // continue skips the cacheUpdated assignment when nothing changed
                                // for this item.
                                if (cacheItem.flagged) {
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemFilename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemFilename, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemFilename,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(cacheUpdated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground, so the adapter can be redrawn here.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheUpdated = (Boolean) result;
            // A cancelled task or one that changed nothing leaves the list as it is.
            if (!isCancelled() &&
                    cacheUpdated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
