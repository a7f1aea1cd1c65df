/*
 * Shows one playlist of audio tracks with transport controls, a seek bar and per-track context
 * menus, and drives playback by sending intents to AudioService and downloads by calling or
 * starting AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, requested from Audio377676_PlaylistManager, which answers through local broadcasts
 * handled by PlaylistManagerReceiver. Playback state comes back through AudioServiceReceiver
 * broadcasts and through refreshPlaybackUi, which reads the bound service directly. onStart binds
 * the service and registers the receivers, and onStop undoes both. Shuffle and repeat modes are
 * stored in shared preferences and copied onto both the local and the service's playlist. Setting
 * a track as a system sound goes through a write-settings step and then a storage-permission step,
 * with pendingRequestCode and pendingTrackIndex carrying the request across those callbacks.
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
 * Listens to its own control buttons through onClick and to playlist rows through the adapter's
 * track-select and context-menu callbacks. The deprecation suppression covers the managed dialog
 * calls (showDialog, removeDialog, onCreateDialog, onPrepareDialog), ProgressDialog and
 * Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class Audio377676 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs. Showing GETTING_TRACK_INFO_DIALOG starts the metadata fetch in
     * onPrepareDialog, and TRACK_INFO_DIALOG shows the result that showTrackInfo stored in the
     * trackInfo fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Sound types passed to SetRingtoneService as the RINGTONE_TYPE extra and turned into a label
     * by getTypeLabel. Any other value makes getTypeLabel throw, so new types must be added there
     * as well.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * The first three codes are both the runtime-permission request codes and the values held in
     * pendingRequestCode, so the permission result alone tells which sound type to set. The
     * settings code 50 arrives only through onActivityResult and must stay distinct from the other
     * three.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM = 3;
    private static final int PERMISSION_REQUEST_FOR_CHANGE_SETTINGS = 50;

    /**
     * Private preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(0), which holds the list scroll position and player state.
     */
    private static final String PREFS_NAME = "com.obmeren.badshahheartless.AudioActivity";

    /**
     * Filled in onCreate when still -1. It supplies the app label used as fallback share text when
     * no track text can be built.
     */
    int appNameResId = -1;
    /**
     * A pending sound-setting request, where -1 in either field means none. Both are set before
     * any permission prompt and reset after the request completes, is refused or is cancelled, so
     * a stale index is never reused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start-up tints only. applyThemeColors replaces both once the toolbar theme or swatch is
     * known.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private Playlist playlist;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is true, and onStop unbinds if either is true,
     * so a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every Blinker tick to alternate the elapsed-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra on first creation, where -1 means none. It
     * is consumed either in onServiceConnected or in refreshAdapter, whichever runs with both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Null whenever the refresh action was removed from the menu or the menu is not built yet.
     * startRefreshAnimation falls back to progressPending in that case.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Set true when the activity hands over a retained instance for a configuration change, and
     * reset in onPause.
     */
    private boolean retainedInstance;
    /**
     * True when the refresh spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu starts the animation later, and the flag survives recreation through the
     * saved state.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. It is true only
     * for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a list that the playlist manager must expand. It
     * selects the manager path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready. It is cleared by
     * whichever of onServiceConnected or refreshAdapter acts on it.
     */
    private boolean pendingAutoPlay;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache service binding state. cacheConnection sets audioCacheService, and the context-menu
     * download actions fall back to service intents while it is null.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private AudioCacheController loadingTask;

    /**
     * Shared by all instances. isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /**
     * Lower-cases the type name and appends a suffix, so "Audio" yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377676_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Maps a sound type to its user-facing label for the error toasts in setAsSound. An unknown
     * type such as 3 reaches the throw.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * isSameAs this one. It does not look at the playback state, so a paused or stopped service on
     * the same list still counts. Most UI paths use it to ignore a service that is busy with
     * another list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The play and pause buttons are shown exclusively: pause shows only when asked and only when
     * the service is on this playlist, otherwise play shows. The buttons are looked up once and
     * cached in fields.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        showPause = showPause && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before onStart, which registers every receiver through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377676_activity_title);

        // Inflates the music controls into the stub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button routes to onClick, which tells them apart by view
        // id.
        if (playButton == null) {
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is not null-checked here, and later code assumes the layout provides
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppColors.getAppLabelId(this);
        }

        // trackInfoPending is true when a restored dialog was visible or when a fetch was in
        // flight, shown by a saved GettingTrackInfo item. It forces a fresh playlist load below.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is reapplied at once so the title does not flash the "no
            // track" placeholder while the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        // AutoPlayTrack is read only on first creation, so recreating after rotation does not
        // start the same track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the playlist manager is loading or expanding, nothing is requested here, and the
        // list arrives through the manager's broadcasts.
        if (!Audio377676_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are fetched through the manager service and arrive later by
            // broadcast. Fixed ones are built synchronously from the resource arrays and shown
            // right away.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio377676_track_types,
                    R.array.Audio377676_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload right away when track info is being restored, otherwise accept a day-old list
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // The storage key, modes and playlist id match those used in expandPlaylist, so
                // both paths describe the same list to the service and the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio377676/playlist_844566_686881_377676";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio377676_track_files,
                        R.array.Audio377676_track_titles,
                        R.array.Audio377676_track_descriptions,
                        R.array.Audio377676_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                // Installs or updates the adapter, restores the scroll position and may trigger a
                // pending auto-play.
                refreshAdapter();
            }
        } else {
            // On first creation, expandability is computed here. On recreation it was already
            // restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio377676_track_types, R.array.Audio377676_track_files);
            }
            // The menu does not exist yet, so startRefreshAnimation only records progressPending.
            // onCreateOptionsMenu starts the spinner when the refresh item appears.
            if (Audio377676_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener() {
                            // Both closing and cancelling clear showingTrackInfo, so the dialog is
                            // not reopened after recreation.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a new one and onPrepareDialog starts a new fetch. Nothing
                // happens when no task is stored.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog displays them,
     * and they are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        AudioItem infoItem;
        DownloadInfoTask badTask;
        View headingView;
        View lineView;
        TextView textView;

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the placeholder string instead of an empty
                    // line.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional section (artist, album, year, stream details, description) shows
                // its heading, divider and text only when the value is non-empty, and hides all
                // three otherwise.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the
                        // description. This restores the position saved in onSaveInstanceState, or
                        // 0 for fresh info.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG) {
            // The progress dialog only means something while an item is being fetched. Without
            // one, the unavailable message is posted at the end of this branch.
            infoItem = gettingTrackInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // Live streams are fetched only when the uri differs from lastHtml. Otherwise
                    // the dialog is shown at once with the shared empty result.
                    if (isNewHtml(infoItem.uri)) {
                        gettingTrackInfoItem = infoItem;
                        // The task is stored in trackInfoTask so that cancelling the dialog or
                        // destroying the activity can stop it. The callback reports back through
                        // the static helpers at the end of this class.
                        badTask = new DownloadInfoTask(new Audio377676StreamInfoCallback(this, infoItem));
                        trackInfoTask = badTask;
                        badTask.execute(new String[]{infoItem.uri});
                    } else {
                        showTrackInfo(infoItem, LoadResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = infoItem;
                    DialogCallback callback = new Audio377676TrackInfoCallback(this, infoItem);
                    // Bundled assets are opened as file descriptors, and any other item is read by
                    // its uri string through FileInfoLoader.
                    if (infoItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name, so folder
                            // "audio" with uri "a.mp3" opens "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            // The fetch state is cleared so a later request can start over. The
                            // item's own details are posted rather than shown inline.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio377676PlainTrackInfo(this, infoItem));
                            }
                        }
                    } else {
                        FileInfoLoader fileInfoLoader = new FileInfoLoader(callback);
                        trackInfoTask = fileInfoLoader;
                        fileInfoLoader.execute(new String[]{infoItem.uri});
                    }
                }
            } else {
                // Posted rather than run inline, so it executes after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Audio377676TrackInfoUnavailable(this));
                }
            }
        }
    }

    /**
     * The share item is forced onto the toolbar when enabled and removed otherwise. The refresh
     * item is kept only for expandable lists, and a spinner requested earlier starts here now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.share:
                // Prefers what the service is playing: the title (unless it is the "no track"
                // placeholder) wrapped in the listening-to string, then a space and the uri for
                // remote items. Without a service track, the text comes from this playlist's
                // current item.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // With no usable track text, the app label is shared instead, so the share text is
                // never empty.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppLabel(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and player state are stored first, so the list can be
                // restored after the expanded playlist replaces it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so after the mode changes the item still goes
            // on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items are handled only when a playlist exists. Without one they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Sends the service's own stop action to its own class, so this does not depend on the
            // service's concrete action strings.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()
                    );
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items not consumed above go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the radio item that matches the stored shuffle and repeat modes each time the menu is
     * shown, so it matches changes made with the indicator buttons. Unknown repeat modes check
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = subMenu.findItem(R.id.repeat_mode_off);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // The menu item id is the track index. An id of -1 never reaches the action switch.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent;

            // The item id carries the track index and the group id carries the action. The ids 1,
            // 2, 3, 4 and 6 match those added in onCreateTrackContextMenu.
            switch (groupId) {
                case 1: //RINGTONE
                    // On API 23+ the write-settings permission is obtained first. Only then is the
                    // storage permission checked and the sound set.
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
                        } else {
                            requestStorageAndSet(PERMISSION_REQUEST_FOR_RINGTONE, trackIndex);
                        }
                    }
                    break;

                case 2: //NOTIFICATION
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION, trackIndex);
                        } else {
                            requestStorageAndSet(PERMISSION_REQUEST_FOR_NOTIFICATION, trackIndex);
                        }
                    }
                    break;

                case 3: //ALARM
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM, trackIndex);
                        } else {
                            requestStorageAndSet(PERMISSION_REQUEST_FOR_ALARM, trackIndex);
                        }
                    }
                    break;

                case 4: //SHARE
                    // Shares text for the chosen row, with the same app-label fallback as the
                    // toolbar share. A toast explains a missing playlist or item.
                    if (shareEnabled) {
                        shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppColors.getAppLabel(this, appNameResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6: //track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            // Storing the item before showDialog matters, because onPrepareDialog
                            // reads gettingTrackInfoItem to choose and start the loader.
                            gettingTrackInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;

                case 11:  //DOWNLOAD AND PLAY
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Only cacheable, non-live items can be downloaded. Everything below
                        // builds a play request that the cache service fires once the download
                        // finishes.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. Equal
                            // intents with the same code would otherwise map to one PendingIntent,
                            // and an older request's extras would be reused.
                            int requestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;

                            Intent playIntent = new Intent(
                                    "com.obmeren.badshahheartless.audio.action.PLAY", null, this, AudioService.class
                            );
                            playIntent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.obmeren.badshahheartless.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }
                            playIntent.putExtra(
                                    "com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio377676_PlaylistManager.getPrefix()
                            );

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.obmeren.badshahheartless.extra.TITLE", title);
                            }

                            // The load PendingIntent is carried inside the play intent and points
                            // at the saved playlist file, so the service can reload this playlist
                            // if it has lost it by the time the download ends.
                            Intent loadIntent = Audio377676_PlaylistManager.createLoadIntent(
                                    this, "Audio377676_playlist.json"
                            );
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.nextId(), loadIntent, 0
                            );
                            playIntent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, requestId, playIntent, 0
                            );
                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    String musicUrl = trackItem.uri;
                                    Intent downloadIntent = new Intent(
                                            "com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", musicUrl);
                                    downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                case 12: //QUEUE DOWNLOAD
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        // Same filter as download-and-play, but AUTOPLAY is false, so the file is
                        // only cached.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(trackItem.uri);
                            } else {
                                String musicUrl = trackItem.uri;
                                Intent downloadIntent = new Intent(
                                        "com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", musicUrl);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13: //CANCEL DOWNLOAD
                    // Cancelling needs the bound cache service, and there is no intent fallback
                    // here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14: //PLAY
                // Both group ids play the selected track through playTrack.
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: //PAUSE
                    // Pause and stop act only on the service's current track of this same
                    // playlist. Any other row leaves playback alone and falls to the final return
                    // true.
                    if (audioService != null && playlist != null) {
                        boolean isSelectedPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (isSelectedPlaylistPlaying) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(
                                        audioService.getPauseAction(), null, this, audioService.getClass()
                                );
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                case 17: //STOP
                    if (audioService != null && playlist != null) {
                        boolean isSelectedPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (isSelectedPlaylistPlaying) {
                            if (playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(
                                        audioService.getStopAction(), null, this, audioService.getClass()
                                );
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                case 18: //RESET
                    if (audioService != null && playlist != null) {
                        boolean requestListRefresh = false;
                        // For the track now playing, playback seeks back to 0 as well. In either
                        // case the saved progress for the item key is zeroed in the cache, and the
                        // list is redrawn to show it.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            }
                            requestListRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                            requestListRefresh = true;
                        }
                        if (requestListRefresh) {
                            RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                            if (trackAdapter != null) {
                                trackAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19: //DELETE
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            // Deleting uses the bound cache service when present, and otherwise a
                            // DELETE intent carrying the item uri.
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.obmeren.badshahheartless.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class
                                );
                                deleteIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text, wrapped in the "listening to" string unless empty. For example,
     * title "T", artist "A" and year "Y" give "T (A, Y)", and album "B" alone gives "T (B)".
     */
    private String getNowPlayingText(AudioItem item) {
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items append their uri after a space, so title "T" with uri U gives "T
                // U". Local items give the title alone. An item without a title falls back to its
                // uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Empty text stays empty so that callers can substitute their own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View v) {
        int viewId;
        if (v != null) {
            viewId = v.getId();
        } else {
            return;
        }
        // Play hands this playlist to the service and starts at the playlist's current index, or 0
        // without a playlist. Nothing happens before the service connects.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // only the local cursor moves and the list is redrawn, and nothing plays.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between two states. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast naming the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, then updates the
     * indicator, persists the choice and shows the optional toast. The service's list is
     * reshuffled only when its order differs from the local one, so a shared list that was just
     * shuffled above is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist activePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean setPlaylist = (playlist != null ? !activePlaylist.hasSameOrder(playlist) : true);
                if (setPlaylist) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                String shuffleModeName = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", shuffleModeName);
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active color. SEQUENTIAL and any other
     * mode reset the icon and tint it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int indicatorColor = inactiveColor;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    break;

                case SHUFFLE:
                    indicatorColor = activeColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorColor = inactiveColor;
                    imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator and persists the
     * mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences.Editor editor;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                String repeatModeName = repeatMode.name();
                editor.putString("REPEAT_MODE", repeatModeName);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the other modes use the plain repeat icon. The tint
     * finally applied is activeColor for ONE_TRACK and ALL_TRACKS and inactiveColor for OFF or an
     * unknown mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int indicatorColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                    indicatorColor = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = inactiveColor;
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called after the service connects or the playlist is replaced, so the indicators show the
     * stored modes.
     */
    private void refreshRepeatAndShuffleButtons() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the visible text instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1 the active color comes from the toolbar theme's text color, and stays unchanged when
     * the theme attribute is missing. The inactive color is that theme blended with the active
     * color. Transport buttons and texts get the active tint and both indicators the inactive one,
     * until the indicator updates re-tint them by mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, themeAttr));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, themeAttr), activeColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        // -1 means no window color, so the controls background is left as it is. The text color is
        // always reapplied to the controls.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(
                    R.id.music_controls
            );
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Refuses with a toast when external storage is not mounted, when there is no playlist or
     * item, when the item is a live stream, or when a ringtone is asked for on a device without
     * telephony. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int type) {
        Intent intent;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    if (!isPhoneDevice() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Returning from the system write-settings screen: if permission is now held, the stored
     * request continues to the storage step. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same listener serves both buttons. Callers tell the choice apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener yesClickListener,
                                   DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.audio_dialog_continue, yesClickListener)
                .setNegativeButton(R.string.audio_dialog_not_now, yesClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A grant for one of the three sound codes sets that sound for the stored track. Pending state
     * is cleared afterwards on every path, including denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, explains why, and on confirmation opens the system write-settings
     * screen for this package. The answer arrives in onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                                startActivityForResult(intent, PERMISSION_REQUEST_FOR_CHANGE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The action code doubles as the permission request code, so onRequestPermissionsResult knows
     * which sound type to set. When the permission is already held, the sound is set at once and
     * the pending state cleared.
     */
    private void requestStorageAndSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the system reports that the user refused
            // before. Otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio377676.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Audio377676.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_FOR_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_FOR_ALARM:
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 the system settings are writable without a runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Counts as a phone when no TelephonyManager is available or its phone type is not NONE. This
     * gates the ringtone entry and the ringtone request.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and refreshes the UI. If the service has
        // no playlist, it receives this one. If it holds the same list, the activity adopts the
        // service's instance so both share the cursor and state. A pending auto-play runs
        // afterwards.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Blinking signals paused playback of this playlist.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist trackList = audioService.getPlaylist();
                if (trackList == null || trackList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(trackList)) {
                    playlist = trackList;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (trackAdapter != null) {
                        trackAdapter.setPlaylist(trackList);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            refreshRepeatAndShuffleButtons();
        }

        // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The cache service is pointed at its working file and told which file to load if it has
        // nothing loaded.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio377676_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadingTask = null;
        }
    };

    /**
     * Moves the playlist cursor, then plays only when the adapter yields an item and the service
     * is connected. Clearing trackTitleView makes refreshPlaybackUi fetch the new title. If not
     * yet bound, the same play intent is used to bind, and the UI refreshes when the connection
     * arrives.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (trackAdapter != null ? (AudioItem) trackAdapter.getItem(position) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
            );
            intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Runs once per second while the service is playing and stops rescheduling itself once
     * playback stops. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int cursor = audioService.getPosition();
                    if (cursor != -1) {
                        seekBar.setProgress(cursor);
                        setCurrentTimeText(TimeFormatter.formatTime(cursor));
                    } else {
                        seekBar.setProgress(cursor);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    /**
     * Re-finds the seek bar because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Paused playback blinks the elapsed-time label. Stopping requires the label to exist and
     * leaves it visible.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Blinker blinkHelper = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * "no track" placeholder elsewhere.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is on this playlist, so another list's
         * playback never touches these controls. The state name goes through valueOf, which throws
         * for an unknown or missing name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
                intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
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
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // On stop the progress resets, and the title is blanked unless it already
                    // shows the "no track" placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                }
                // Every state change redraws the rows so they can show the new state.
                RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }

            } else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatTime(seekPosition));
                }
            } else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes the "no track" placeholder. While the service is stopped and
                // a real title is shown, the incoming text is replaced with "" so the title blanks
                // out.
                String nowPlayingText = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.obmeren.badshahheartless.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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
            String intentAction = intent.getAction();
            if ("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's current playlist with the stored modes
            // and hand it to the service. requestStart is computed before the field is replaced,
            // so it compares the service against the old list. Only LOADED saves the list back,
            // because the expand request already asks the manager to save.
            boolean requestStart;
            String intentAction = intent.getAction();
            if ("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                requestStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio377676_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    refreshAdapter();
                    refreshRepeatAndShuffleButtons();
                    savePlaylist();
                    if (requestStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                requestStart = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio377676_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistFromReceiver(playlist);
                    refreshAdapter();
                    refreshRepeatAndShuffleButtons();
                    if (requestStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
            } else if ("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // Only an expansion error needs handling here, to stop the spinner. valueOf throws
                // for an unknown status name.
                String errorStatus = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus;

                if (errorStatus != null) {
                    playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                    }
                }
            }
        }
    }

    @Override
    public void onTrackSelected(int track) {
        // Negative positions are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track index and its group id the action, as decoded in
     * onContextItemSelected. An invalid index adds nothing. The ringtone entry needs a
     * telephony-capable device.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int track) {
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(track)) {
                audioItem = playlist.getItem(track);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, track, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneDevice()) {
                    menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, track, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * With the menu item available the action view expands at once. Otherwise progressPending asks
     * onCreateOptionsMenu to do it later.
     */
    private void startRefreshAnimation() {
        boolean startRefreshPending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startRefreshPending = false;
        }
        progressPending = startRefreshPending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Brings cache entries for this playlist in line with the files on disk and with playback, off
     * the main thread. The result is true when any entry changed, and then onPostExecute redraws
     * the list. isCancelled is checked on every item so onStop can end the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio377676 outerActivity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            Playlist currentPlaylist = outerActivity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && outerActivity.audioCacheService != null) {
                boolean hasWifi = CacheSettings.isWifiConnected();
                boolean allowMobile = CacheSettings.isMobileDataEnabled();
                if (outerActivity.audioService != null) {
                    boolean isCurrentPlaylist = outerActivity.playlist.isSameAs(outerActivity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used so that no row here
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? outerActivity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = outerActivity.playlist.size();
                    for (int k = 0; k < trackCount && !isCancelled(); k++) {
                        AudioItem item = outerActivity.playlist.getItem(k);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (outerActivity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);
                            // A flagged entry stays flagged only while on Wi-Fi with its file
                            // present. An unflagged DOWNLOADED entry becomes flagged under those
                            // conditions and otherwise falls back to NONE.
                            if (cacheItem.flagged) {
                                if (!(hasWifi && outerActivity.isCachedFileAvailable(cacheItem.fileName))) {
                                    outerActivity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (hasWifi && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // With mobile data allowed, QUEUED items are queued again. PLAYING or
                            // STREAMING states left on rows that are not the current track become
                            // STOPPED.
                            if (allowMobile && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    outerActivity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                    cacheItemState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                        // service. When it is neither playing nor paused, the entry is left
                        // unchanged.
                        if (isCurrentPlaylist && isCurrent) {
                            CacheItem.CacheState playbackState;
                            if (outerActivity.audioService.isPlaying()) {
                                if (outerActivity.audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!outerActivity.audioService.isPaused()) {
                                    continue;
                                }
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            outerActivity.audioCacheService.setItemStatus(uri, playbackState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only the flag and file checks apply, and playback states
                    // are left untouched.
                    int trackCount = outerActivity.playlist.size();
                    for (int k = 0; k < trackCount && !isCancelled(); k++) {
                        AudioItem item = outerActivity.playlist.getItem(k);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (outerActivity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = outerActivity.audioCacheService.getItem(uri);
                            if (cacheItem.flagged) {
                                if (hasWifi && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                outerActivity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasWifi && outerActivity.isCachedFileAvailable(cacheItem.fileName)) {
                                    outerActivity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    outerActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (outerActivity.playlist != null) {
                AudioCacheService audioCacheService = outerActivity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean retval = (Boolean) changed;
            // The list is redrawn only for a completed run that changed something.
            if (!isCancelled() && retval && outerActivity.recyclerView != null) {
                RecyclerView.Adapter adapter = outerActivity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the same storage key, modes and id as the
     * fixed path in onCreate. It then sends the resource array ids and the file name, asks for a
     * save after expanding and starts the spinner. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obmeren.badshahheartless.Audio377676.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio377676_PlaylistManager.class
        );

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);

        String playlistFilename = "Audio377676_playlist.json";

        playlistBuilder.storageKey = "Audio377676/playlist_844566_686881_377676";
        playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();

        Audio377676_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377676_track_files);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377676_track_titles);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377676_track_descriptions);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377676_track_types);

        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", playlistFilename);

        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expanded but unsaved list is expanded again, and a saved
        // one is reloaded with a day limit (24*60*60*1000 = 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio377676_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing an age limit. onCreate passes 0
     * while track info is being restored, and 86,400,000 otherwise. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.obmeren.badshahheartless.Audio377676.PlaylistManager.action.LOAD",
                null,
                this,
                Audio377676_PlaylistManager.class
        );

        String playlistFilename = "Audio377676_playlist.json";
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The manager saves the playlist it holds, so the current list is placed there before the
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obmeren.badshahheartless.Audio377676.PlaylistManager.action.SAVE",
                null,
                this,
                Audio377676_PlaylistManager.class
        );

        String playlistFilename = "Audio377676_playlist.json";

        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio377676_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * player state and current index. refreshAdapter reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, and later lists are swapped into it so the recycler keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio377676
            ));
        } else {
            PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (trackAdapter != null) {
                trackAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play happens only when the service is stopped, or paused on a different playlist,
        // so ongoing playback is not interrupted. autoPlayTrack is consumed even when nothing
        // plays. Without a service nothing is consumed, and onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws for a name that no constant
     * matches. The chain below supplies a mode from the playlist, the service, or OFF whenever the
     * preferences give none.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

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
     * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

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
     * True for a non-null url that differs from lastHtml, and false for null or for a repeat of
     * it.
     */
    private boolean isNewHtml(String url) {
        if (url != null) {
            if (!url.equals(lastHtml)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so refreshAdapter can restore the list position later.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * gettingTrackInfoItem being non-null means a fetch is in flight and the progress dialog
     * belongs on screen. trackInfoTask is the running loader that cancellation and onDestroy stop.
     */
    int trackInfoScrollY;
    AudioItem gettingTrackInfoItem;
    volatile String lastHtml;
    LoadTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * The info dialog's scroll position is captured only while it is showing. Otherwise onCreate
     * reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem infoItem = gettingTrackInfoItem;
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner, refresh-action and expandability flags are restored in onCreate before the menu
        // is built.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    private String statusText;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds with a START intent only when not bound and not already binding, so repeated
        // starts never stack connections. Each receiver is registered once and set to null again
        // in onStop, and the UI then refreshes from whatever service is connected.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent(
                        "com.obmeren.badshahheartless.audio.action.START", null, this, AudioService.class
                );
                intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.badshahheartless.Audio377676.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding it. The sync
     * task is cancelled, the service unbound, every receiver unregistered, and cached views
     * dropped so they are found again after restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio377676_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        stopRefreshAnimation();
    }

    /**
     * The seek bar is found again every time. It is enabled only while the service holds this
     * playlist, with its maximum set to the track duration. The title is refreshed only when none
     * is shown yet or it shows the placeholder. Otherwise everything resets to zero and the
     * placeholder.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title;
                        title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    String position;
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        position = TimeFormatter.formatTime(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);
                    String totalTime;
                    int totalTimeSeconds = audioService.getDuration();
                    if (totalTimeSeconds != -1) {
                        totalTime = TimeFormatter.formatTime(totalTimeSeconds);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist.
                        // Updates driven by the service do not loop back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.formatTime(progress));
                            }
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter trackAdapter = recyclerView.getAdapter();
                if (trackAdapter != null) {
                    trackAdapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Hands a newly loaded or expanded list to the service. A service on an unrelated list that
     * isSameAs the new list gets the playing track's position carried into it. A service on a list
     * that matches neither is left alone. The new list also takes the service's playback state. A
     * service with no list simply receives the new one.
     */
    private void setCurrentPlaylistFromReceiver(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.checkState();
                if (!activePlaylist.sameAs(this.playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the playing track's position over into the new list
                    int trackIndex = activePlaylist.getCurrentIndex();
                    // The old index is kept only while it still points at the service's current
                    // item. Otherwise the item is looked up in the new list by equality, then by
                    // uri, and an invalid result leaves the cursor unchanged.
                    if (trackIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Ad loading can be deferred, so the content ad is requested again when the superclass
        // reports it.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Stops any fetch still running so that its result is not delivered to a destroyed
        // activity, and drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Clears the fetch state at once and posts the UI work to the handler, which belongs to the
     * main thread. With real metadata the title gains the song title after a blank line, so
     * "Radio" and "Tune" give "Radio", two line separators, then "Tune". The stream status lines
     * are built from the listener counts and bitrate.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String crlf;
                    String shoutcast;
                    // The empty metadata is recognised by identity, so only the shared
                    // LoadResult.empty() instance counts as "no metadata".
                    if (metadata == null || metadata == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcast =
                                getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so the dialog hides those sections, and
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the track-info callbacks Audio377676StreamInfoCallback to
    // Audio377676PlainTrackInfo.
    static void showTrackInfo(Audio377676 activity, AudioItem item, LoadResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * Lets a loader callback drop the finished task without touching the pending item.
     */
    static void clearTrackInfoTask(Audio377676 activity) {
        activity.trackInfoTask = null;
    }

    /**
     * Lets a callback reset the dialog scroll before showing new content.
     */
    static void resetTrackInfoScroll(Audio377676 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Lets a callback mark that no item is being fetched, so a later onPrepareDialog does not
     * start another load for it.
     */
    static void clearPendingTrackInfoItem(Audio377676 activity) {
        activity.gettingTrackInfoItem = null;
    }
}
