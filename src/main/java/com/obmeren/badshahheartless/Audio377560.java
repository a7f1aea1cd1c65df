/*
 * Shows an audio playlist with play, pause, skip, shuffle, repeat and seek controls that drive
 * AudioService through start intents and a bound connection. The list is either built from
 * resource arrays in onCreate or requested from Audio377560_PlaylistManager, whose results arrive
 * as local broadcasts that PlaylistManagerReceiver merges into the service and the adapter.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them. AudioServiceReceiver turns playback broadcasts into control updates. Row menus lead to the
 * service, the cache service, a send intent, a track-info dialog filled by background loaders, or
 * permission steps that end in SetRingtoneService.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio377560 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Last swatch color passed to onToolbarSwatchReady and used as the music controls' background.
     * It stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing. It is saved with
     * the instance state and compared with R.string.no_track to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. The paths that use it
     * check it for null, directly or through isPlaylistInService, since input can arrive before
     * the connection completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service connection; it is cleared together with loadingTask when the
     * connection drops.
     */
    private boolean cacheBound;
    /**
     * Set by cacheConnection. The context-menu download, queue and delete actions call it directly
     * when it is present, and otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states with the files and the player; onStop cancels
     * and drops it.
     */
    private CacheSyncTask syncTask;
    /**
     * Root of the inflated audio_track_info layout. onCreateDialog creates it for dialog 2, and
     * onPrepareDialog and onSaveInstanceState search it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description. onSaveInstanceState reads it from the live
     * view, onPrepareDialog reapplies it after filling the text, and it is reset to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track-info dialog; onPrepareDialog hides the section of any that is null
     * or empty. All of them round-trip through the saved instance state, so a recreated screen
     * shows the same dialog contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. It is set before showDialog(3) and
     * cleared when a result arrives, the fetch fails or the fetch is cancelled. It is saved as a
     * parcelable so it survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    LoadTask trackInfoTask;
    /**
     * Compared with an item uri in isNewTrackInfo and carried through the saved instance state.
     * Because it is volatile, a write from any thread is visible to the next read.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist manager service must build the track list instead of resources
     * building it directly. It decides whether onStop saves the list and whether onRestart reloads
     * or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once both a playlist and the service exist; onServiceConnected
     * and refreshPlaylistAdapter consume and clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean resumedFlag;
    /**
     * Created in onCreate; playTrackAt, updateSeekAndButtons and several click paths dereference
     * it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, kept only while needRefreshAction holds; the spinner is its expanded
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start it later; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. Its close and cancel listeners clear it, and
     * onCreate uses it to choose the max age of the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected adopts the service's instance, this is
     * the very object the service holds, so index and mode changes made here are made on the
     * service's list too.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache connection drops.
     */
    private AudioCacheController loadingTask;
    /**
     * Views are found lazily through findViewById and cached. onStop clears seekBar and
     * trackTitleView, and playTrackAt clears trackTitleView, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not set yet; onCreate replaces it with AppColors.getAppLabelId(this).
     */
    int appLabelId = -1;
    /**
     * Set-as request waiting on permission dialogs. The request code is 1 for ringtone, 2 for
     * notification and 3 for alarm, and -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row index carried with pendingRequestCode until setAsSound runs; -1 when nothing is
     * pending.
     */
    private int pendingSetType = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType audioStreamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls, also used by the shuffle and repeat icons when they are on. Both
     * colors start at the same constant and applyToolbarTheme replaces them.
     */
    private int onColor = -536870913;
    /**
     * Tint for shuffle and repeat when they are off; applyToolbarTheme derives it from onColor.
     */
    private int offColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested marks a bindService call already made, so onStart and playTrackAt don't
     * bind twice and onStop knows it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the row context-menu items and the toolbar share action; all of them start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to autoplay, read from the launching intent's "AutoPlayTrack" extra on a fresh start. -1
     * means none, and each consumer resets it to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the AudioService binding: it reconciles the service's playlist with this screen's
     * and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is assumed to be a ServiceBinder; its serviceReference yields the service
            // instance used for all direct calls.
            Audio377560.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio377560.this.serviceBound = true;
            // Refreshes the controls first, so they reflect the service before any playlist swap
            // below.
            Audio377560.this.updateSeekAndButtons();
            // A service paused on this playlist shows the blinking time at once, without waiting
            // for the next state broadcast.
            if (Audio377560.this.audioService != null && Audio377560.this.isPlaylistInService()
                    && Audio377560.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Audio377560.this.blinker != null) {
                    Audio377560.this.blinker.start();
                }
            }
            // There are three cases. If the service holds a non-empty list that isSameAs ours,
            // ours is replaced by the service's instance and the adapter is repointed to it. If
            // the service holds no list or an empty one, ours is handed over without autostart. If
            // it holds a different non-empty list, that list is left alone.
            if (Audio377560.this.playlist != null && Audio377560.this.audioService != null) {
                final Playlist playlist = Audio377560.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio377560.this.playlist.isSameAs(playlist)) {
                        Audio377560.this.playlist = playlist;
                        Audio377560.this.audioService.startIndex = 0;
                        Audio377560.this.audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Audio377560.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio377560.this.audioService.setPlaylist(Audio377560.this.playlist);
                    Audio377560.this.audioService.startIndex = 0;
                    Audio377560.this.audioService.setAutoStart(false);
                }
                // An explicit row from the launching intent wins over the first-row autoplay. Both
                // flags are cleared so a reconnect doesn't play again.
                if (Audio377560.this.autoPlayTrack >= 0) {
                    Audio377560.this.playTrackAt(Audio377560.this.autoPlayTrack);
                    Audio377560.this.autoPlayTrack = -1;
                    Audio377560.this.autoPlayPending = false;
                } else if (Audio377560.this.autoPlayPending) {
                    Audio377560.this.playTrackAt(0);
                    Audio377560.this.autoPlayPending = false;
                }
            }
            // The icons are synced from the stored modes on every connection.
            Audio377560.this.updateShuffleIcon(Audio377560.this.getShuffleMode());
            Audio377560.this.updateRepeatIcon(Audio377560.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio377560.this.serviceBound = false;
        }
    };
    /**
     * Points the cache service at its data files once the connection is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio377560.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio377560.this.cacheBound = true;
            Audio377560.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio377560.this.audioCacheService.loadIfNotFound("Audio377560_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio377560.this.cacheBound = false;
            Audio377560.this.loadingTask = null;
        }
    };
    // Toggles the current time text on and off while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time label. When blinkVisible is true the label gets visibility
            // 0 (View.VISIBLE), when false it gets 4 (View.INVISIBLE), and the flag is inverted
            // for the next tick, so the label alternates while playback is paused.
            if (Audio377560.this.currentTimeView != null) {
                final TextView view = Audio377560.this.currentTimeView;
                int visibility;
                if (Audio377560.this.blinkVisible) {
                    visibility = 0;
                } else {
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Audio377560.this.blinkVisible = !Audio377560.this.blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and the current-time text from the service position, then reposts
     * itself 1000 ms later only while the service reports playing, so the loop ends by itself on
     * pause or stop. A null service or seek bar ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio377560.this.audioService == null) {
                return;
            }
            if (Audio377560.this.seekBar == null) {
                return;
            }
            final int position = Audio377560.this.audioService.getPosition();
            // A position of -1 goes to the seek bar unchanged, but the label shows 0:00 instead of
            // a formatted -1.
            if (position != -1) {
                Audio377560.this.seekBar.setProgress(position);
                Audio377560.this.setCurrentTimeText(TimeFormatter.formatTime(position));
            } else {
                Audio377560.this.seekBar.setProgress(position);
                Audio377560.this.setCurrentTimeText("0:00");
            }
            if (Audio377560.this.audioService.isPlaying()) {
                Audio377560.this.seekBar.postDelayed(Audio377560.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Share text for one item: the title, then any of album, artist and year in parentheses, in
     * that order and comma-separated. Example: title "Song", album "Live", artist "Band" gives
     * "Song (Live, Band)". Remote items get " " plus the uri appended. An item with no title
     * falls back to its uri alone. A non-empty result is wrapped in R.string.listening_to; an
     * empty one stays empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean b = album != null && album.length() > 0;
                final boolean b2 = artist != null && artist.length() > 0;
                final boolean b3 = year != null && year.length() > 0;
                if (b || b2 || b3) {
                    String details = title + " (";
                    if (b) {
                        details = details + album;
                        if (b2) {
                            details = details + ", " + artist;
                        }
                        if (b3) {
                            details = details + ", " + year;
                        }
                    } else if (b2) {
                        details = details + artist;
                        if (b3) {
                            details = details + ", " + year;
                        }
                    } else if (b3) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For a remote item, title "Song" and uri "u" give "Song u". The title can't be
                // empty at this point, so the space is always added.
                s = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return s.length() > 0 ? this.getString(R.string.listening_to, s) : "";
    }

    /**
     * Second step of the set-as chain; it first stores the pending request. Without the storage
     * write permission, it either shows a rationale dialog whose positive button asks for the
     * permission or asks at once, and onRequestPermissionsResult finishes the job under the same
     * request code. With the permission granted, it calls setAsSound straight away and clears the
     * pending state.
     */
    private void requestStoragePermissionForSave(final int pendingRequestCode, final int pendingSetType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSetType = pendingSetType;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 is the positive button and -2 the negative. Any other value also
                            // drops the pending request, so a later result can't act on stale
                            // state.
                            case -1:
                                ActivityCompat.requestPermissions(Audio377560.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio377560.this.pendingRequestCode);
                                return;
                            case -2:
                            default:
                                Audio377560.this.pendingRequestCode = -1;
                                Audio377560.this.pendingSetType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio377560.this.pendingRequestCode = -1;
                        Audio377560.this.pendingSetType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Maps the request code to a RingtoneManager type: 1 to 1 (ringtone), 2 to 2
        // (notification) and 3 to 4 (alarm). For example, code 3 with row 7 calls setAsSound(7,
        // 4).
        switch (pendingRequestCode) {
            case 1:
                this.setAsSound(pendingSetType, 1);
                break;
            case 2:
                this.setAsSound(pendingSetType, 2);
                break;
            case 3:
                this.setAsSound(pendingSetType, 4);
                break;
            default:
                break;
        }
        // Cleared on the granted path too, because no permission result will follow.
        this.pendingRequestCode = -1;
        this.pendingSetType = -1;
    }

    /**
     * Sends the playlist manager a LOAD request with the playlist file name and the given max age.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that
     * follows, and the latter falls back to expandPlaylist.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        final Intent intent = new Intent("com.obmeren.badshahheartless.Audio377560.PlaylistManager.action.LOAD", null, this, Audio377560_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377560_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Returns false without a cache service or for a null or empty name. Otherwise the cache
     * service turns the name into a path, and the file is checked on disk.
     */
    private boolean isCachedFilePresent(final String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Receives a finished info fetch. It clears the task and item fields at once, then posts the
     * dialog work to handler, which was created with the activity on its thread, so views are
     * touched on that thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem pendingTrackItem, final LoadResult loadResult) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and forgets the progress dialog, so the next showDialog(3) builds
                    // a fresh one.
                    Audio377560.this.removeDialog(3);
                    // The comparison is by reference, so only the instance returned by
                    // LoadResult.empty() counts as no result; the stream block is built only for a
                    // real result.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        final String property = System.getProperty("line.separator");
                        String trackInfoTitle;
                        // With item title "Radio" and song title "Hit", the title becomes "Radio",
                        // two line separators, then "Hit".
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingTrackItem.title + property + property + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = pendingTrackItem.title;
                        }
                        Audio377560.this.trackInfoTitle = trackInfoTitle;
                        // Builds five lines joined by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum and bitrate.
                        Audio377560.this.trackInfoShoutcast = Audio377560.this.getString((loadResult.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio377560.this.getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + property + Audio377560.this.getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + property + Audio377560.this.getString(R.string.metadata_max_listeners, loadResult.maxListeners) + property + Audio377560.this.getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        Audio377560.this.trackInfoTitle = pendingTrackItem.title;
                        Audio377560.this.trackInfoShoutcast = "";
                    }
                    // This path fills no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    Audio377560.this.trackInfoArtist = "";
                    Audio377560.this.trackInfoAlbum = "";
                    Audio377560.this.trackInfoYear = "";
                    Audio377560.this.trackInfoDescription = pendingTrackItem.description;
                    Audio377560.this.trackInfoScrollY = 0;
                    Audio377560.this.showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies these fields into the
                    // views.
                    Audio377560.this.showDialog(2);
                    Audio377560.this.isNewTrackInfo(pendingTrackItem.uri);
                }
            });
        }
    }

    // The track-info callbacks (TrackInfoCallback, PlainTrackInfo) clear the task, the scroll
    // position and the item through these.
    void clearTrackInfoTask() {
        this.trackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearPendingTrackInfoItem() {
        this.pendingTrackItem = null;
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void mergePlaylist(final Playlist newPlaylist) {
        // Returns without touching the service when either the service or the new list is null.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service already holds the current local playlist, index matching is
                // skipped and only the playback state is copied. If it holds a list that is
                // neither ours nor isSameAs the new one, the new list is not handed over at all.
                if (!servicePlaylist.sameAs(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when it still points at the service's current
                    // item. Otherwise it searches the new list for that item, first as an item and
                    // then by uri, and gets -1 when there is no current item or no match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so the rows match what is
                // playing.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; in that case the new list is handed
            // over unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, refreshes the icon and
     * stores the mode name under PLAYLIST_MODE. It shows s as a toast if s is non-empty; menu
     * callers pass null to skip the toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when hasSameOrder reports that its order differs
            // from ours, or when there is no local list. A list whose order already matches ours
            // keeps that order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // commit writes to disk before returning.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle drawable tinted offColor. SHUFFLE keeps
     * whatever drawable is set and is tinted onColor, so only the tint shows the mode.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.offColor;
                break;
            case SHUFFLE:
                color = this.onColor;
                break;
            default:
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service and on the local list, refreshes the icon, stores the mode
     * under REPEAT_MODE and toasts s when it is non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * OFF shows the repeat drawable in offColor and ONE_TRACK the repeat-one drawable in onColor.
     * ALL_TRACKS shows the repeat drawable with the onColor tint, which is applied last.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int color;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.offColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.onColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                color = this.onColor;
                break;
            default:
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener runs when the dialog is cancelled instead of answered.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.audio_dialog_continue, onClickListener).setNegativeButton(R.string.audio_dialog_not_now, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when b is true and the service holds this playlist; in every
     * other case play is shown. Each button is looked up once and then cached.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlaylistInService();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html. A null uri gives false, and while
     * lastBad7Html is null any non-null uri counts as new.
     */
    private boolean isNewTrackInfo(final String b) {
        return b != null && !b.equals(this.lastBad7Html);
    }

    /**
     * Stores the text before touching the view, so the text is saved with the instance state even
     * when the title view isn't present.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Reuses one Toast and replaces its text. Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * First step of the set-as chain when the app can't write system settings. The positive button
     * opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50, and
     * onActivityResult picks the chain up from there. Any other answer, or a cancel, drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingSetType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSetType = pendingSetType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                        Audio377560.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default:
                        Audio377560.this.pendingRequestCode = -1;
                        Audio377560.this.pendingSetType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio377560.this.pendingRequestCode = -1;
                Audio377560.this.pendingSetType = -1;
            }
        });
    }

    /**
     * Finds the total-time view on first use and caches it; a missing view makes this a no-op.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A color of -1 means onColor comes from ThemeUtils.toolbarTextColor, if the toolbar theme
     * attribute resolves to a non-zero value; otherwise color itself is used. offColor starts
     * equal to onColor and is blended against the theme when the attribute exists. Play, pause,
     * prev, next, the title and both times get onColor. Shuffle and repeat get offColor, and their
     * update methods later replace it when a mode is on.
     */
    private void applyToolbarTheme(final int color) {
        if (color == -1) {
            final int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.onColor = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, themeAttr));
            }
        } else {
            this.onColor = color;
        }
        this.offColor = this.onColor;
        final int themeAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.offColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, themeAttr), this.onColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.onColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.onColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView) this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.onColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.offColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView) this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.onColor);
        }
    }

    /**
     * Runs its checks in order and stops at the first failure with a long toast: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and, for a
     * ringtone (type 1), a device with telephony. On success, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setAsSound(final int index, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName accepts only 1, 2 or 4, which every caller here passes.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds skip this
                    // check.
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Marks the row current, then starts playback only if the adapter yields an item at that index
     * and the service is known. The service gets this playlist without autostart, plus a play
     * intent carrying the index. If serviceBound is false, the same intent is used to bind.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(currentIndex) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateSeekAndButtons refresh the title
            // from the service, because it does so whenever that view is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekAndButtons();
        }
    }

    /**
     * Maps a RingtoneManager type to its label: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Sends the playlist manager an EXPAND request carrying the track resource array ids, the
     * playlist file name and SAVE_AFTER_EXPANDING. A builder playlist with the current shuffle and
     * repeat modes is set as the manager's current playlist first. The PLAYLIST_EXPANDED broadcast
     * delivers the result and also stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obmeren.badshahheartless.Audio377560.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio377560_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio377560/playlist_" + "844566_686881_377560";
        playlistBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        Audio377560_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377560_track_files);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377560_track_titles);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377560_track_descriptions);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377560_track_types);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377560_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the row
     * stored by savePlaylistPosition. Autoplay needs both a playlist and a service. It starts a
     * track only if the service is stopped, or is paused on a different playlist, so a session
     * already running on this list isn't restarted. autoPlayTrack is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio377560));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Row stored by savePlaylistPosition, or 0 when none was stored.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist == null || this.audioService == null) {
            return;
        }
        if (this.autoPlayTrack >= 0) {
            final boolean b = this.playlist.isSameAs(this.audioService.getPlaylist());
            // For example, a service paused on another list starts the requested row, while a
            // service paused on this list stays paused.
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !b)) {
                this.playTrackAt(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else {
            if (!this.autoPlayPending) {
                return;
            }
            final boolean b2 = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !b2)) {
                this.playTrackAt(0);
            }
        }
        this.autoPlayPending = false;
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. They are separate from
     * getPreferences(0), which holds this activity's list row and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks apply only when
     * getPrefs returns null. Enum.valueOf throws IllegalArgumentException for a stored name that
     * matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, but for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition reports
     * -1 because no row is fully visible. It also stores the list's player state and current index
     * when a playlist exists. Nothing is written without a layout manager.
     */
    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True when the service is known and its playlist isSameAs this screen's. AudioServiceReceiver
     * and the seek and skip paths are gated on it, so broadcasts about a different playlist leave
     * this screen unchanged.
     */
    private boolean isPlaylistInService() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The write-settings check exists from API 23 (Settings.System.canWrite); earlier versions
     * report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A getPhoneType value of 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as
     * having telephony.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and drops any recorded request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call. When the service holds this playlist, it enables the bar
     * and sets its max to the duration and its progress to the position. It also fills both times,
     * starts the one-second progress loop while playing and installs a fresh change listener.
     * Otherwise it resets everything to the no-track state.
     */
    private void updateSeekAndButtons() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        if (this.audioService != null && this.isPlaylistInService()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when the view was dropped, no text was set or the
                // placeholder is showing; otherwise the existing title text stays.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getTrackTitle());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTimeText(TimeFormatter.formatTime(position));
                } else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTimeText("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTimeText(TimeFormatter.formatTime(duration));
                } else {
                    this.setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    // Only user drags seek, and only when the service is playing this list; the
                    // time label follows the drag either way.
                    if (fromUser && Audio377560.this.audioService != null) {
                        if (Audio377560.this.isPlaylistInService()) {
                            Audio377560.this.audioService.seekTo(progress);
                        }
                        Audio377560.this.setCurrentTimeText(TimeFormatter.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        } else {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist, then asks the manager to save it
     * to the playlist file. The current playlist is set first because the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.obmeren.badshahheartless.Audio377560.PlaylistManager.action.SAVE", null, this, Audio377560_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377560_playlist.json");
        Audio377560_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blinker and forces the time label visible, so it isn't left hidden mid-blink. It
     * is a no-op until the time view has been found.
     */
    private void stopBlinking() {
        if (this.blinker == null || this.currentTimeView == null) {
            return;
        }
        this.blinker.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the row menu. The group id names the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 info), and the item id carries the row index, which onContextItemSelected reads
     * back. An invalid row gets no items. The info item is added only for a non-null item, and the
     * ringtone item only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int i) {
        Playlist playlist = this.playlist;
        if (playlist == null) {
            return;
        }
        if (playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public final void onTrackSelected(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (i < 0) {
            return;
        }
        playTrackAt(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio377560.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the chain continues to the storage permission step; if not, the pending request is dropped.
     * super always runs.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSetType != -1) {
                    requestStoragePermissionForSave(this.pendingRequestCode, this.pendingSetType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingSetType = -1;
            }
        }
        super.onActivityResult(i, i2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current row, or row 0 without a
     * playlist. Prev and next go through the service when it holds this list; otherwise they only
     * move the local current row and redraw, without playing. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistInService()) {
                    startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistInService()) {
                    startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as the row index.
     * An item id of -1 and unknown groups go to super. Cases that break instead of returning still
     * report true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm share one chain. If settings are writable it
                // goes straight to the storage step; otherwise the write-settings dialog comes
                // first. For example, ringtone on row 5 with write access calls
                // requestStoragePermissionForSave(1, 5), which ends in setAsSound(5, 1).
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSave(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    // Sends the row's share text as plain text. An empty text falls back to the
                    // listening-to message with the app label.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String buildNowPlayingText = buildNowPlayingText(item);
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText = getString(R.string.listening_to, AppColors.getAppLabel(this, this.appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, buildNowPlayingText);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // The item is stored first because onPrepareDialog for dialog 3 reads it
                        // to start the fetch.
                        this.pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                if (this.playlist != null) {
                    AudioItem item3 = this.playlist.getItem(itemId);
                    // Download-then-play applies only to cacheable items that aren't live streams.
                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent matching ignores extras, so reusing a code for an equal
                        // intent could return an earlier PendingIntent with old extras.
                        int nextId = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String str = item3.title;
                        // Play request passed along as the download's autoplay intent. It carries
                        // the row index, player type 0, the playlist id, the manager prefix, an
                        // optional title and a PendingIntent that loads the playlist file.
                        Intent intent2 = new Intent("com.obmeren.badshahheartless.audio.action.PLAY", null, this, AudioService.class);
                        intent2.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent2.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX", Audio377560_PlaylistManager.getActionPrefix());
                        if (str != null && !str.isEmpty()) {
                            intent2.putExtra("com.obmeren.badshahheartless.extra.TITLE", str);
                        }
                        Intent loadIntent = Audio377560_PlaylistManager.createLoadIntent(this, "Audio377560_playlist.json");
                        intent2.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, nextId, intent2, 0);
                        // A null PendingIntent ends the action with an error toast.
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same uri and autoplay
                        // intent.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri, false, true, service);
                        } else {
                            Intent intent3 = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item3.uri);
                            intent3.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                            intent3.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", service);
                            startService(intent3);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                        // Queues the download without autoplay, either directly or through a
                        // DOWNLOAD intent whose AUTOPLAY extra is false.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item4.uri);
                            return true;
                        }
                        Intent intent4 = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item4.uri);
                        intent4.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                        startService(intent4);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the action falls through
                // and still reports true.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.audioCacheService.cancelDownload(item5.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Both groups just play the row.
            case 15:
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when the service holds our playlist and the item
            // is the current one.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets the row's saved progress to 0. If the row is the current one on the
                // service's copy of this list, the service also seeks to 0; otherwise only the
                // cache service's stored progress changes. The rows are redrawn when anything
                // changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getItemKey(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the row's cached file through the bound cache service or, when it isn't
                // bound, through a DELETE intent.
                if (this.playlist != null) {
                    AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item6.uri);
                            return true;
                        }
                        Intent intent5 = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent5.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", item6.uri);
                        startService(intent5);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Inflates the controls, wires the buttons and the list, and restores dialog and title
        // state from bundle. It then gets a playlist. If the manager isn't expanding, an
        // expandable list is requested from the manager and any other list is built from resources
        // at once. If the manager is expanding, the result arrives by broadcast and the spinner
        // shows while it works.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377560_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appLabelId == -1) {
            this.appLabelId = AppColors.getAppLabelId(this);
        }
        boolean z;
        // z ends up true when the info dialog was open or an info fetch was pending at save time.
        if (bundle != null) {
            z = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = z;
            this.lastBad7Html = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                z = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the activity doesn't play the
        // track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio377560_PlaylistManager.isExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377560_track_types, R.array.Audio377560_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 86400000 ms (24 hours) normally, and 0 when track info was open
                // or being fetched.
                requestPlaylistLoad(!this.showingTrackInfo && !z ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.storageKey = "Audio377560/playlist_" + "844566_686881_377560";
                Playlist.PlaylistBuilder listener = playlistBuilder.fromResources(this, R.array.Audio377560_track_files, R.array.Audio377560_track_titles, R.array.Audio377560_track_descriptions, R.array.Audio377560_track_types);
                listener.buildMode = Playlist.BuildMode.AUTOMATIC;
                listener.shuffleMode = getShuffleMode();
                listener.repeatMode = getRepeatMode();
                listener.playlistId = getClass().getName();
                this.playlist = listener.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is expanding, a fresh start recomputes playlistExpandable, and a
            // restored start keeps the bundled values read above.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio377560_track_types, R.array.Audio377560_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio377560_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this screen
        // is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarTheme to derive the colors from the toolbar theme;
        // onToolbarSwatchReady may retint them later.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // Dialog 2 shows track info; closing or cancelling it clears showingTrackInfo so it isn't
        // restored. Dialog 3 is an indeterminate progress dialog. Cancelling it while a fetch runs
        // cancels the task, drops the item and removes the dialog, so the next showDialog(3)
        // builds and prepares a fresh one.
        switch (i) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio377560.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio377560.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio377560.this.trackInfoTask != null) {
                            Audio377560.this.trackInfoTask.cancel(true);
                            Audio377560.this.trackInfoTask = null;
                            Audio377560.this.pendingTrackItem = null;
                            Audio377560.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with an icon,
        // or removed when shareMenuVisible is false.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction holds. A spinner requested earlier
        // is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the item and the service reference before the
        // superclass tears down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        // Returns true for handled items and passes the others to super. goto_current_track only
        // shows a toast. Refresh stores the list row, then rebuilds the list through
        // expandPlaylist. The repeat items need a playlist or fall through to super. The shuffle
        // items apply the mode and then also pass the item to super.
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Prefers the service's current track name, skipping the no-track placeholder, plus
            // the uri of a remote item. Without a service track it falls back to the local
            // current item, and with nothing at all to the app label.
            case R.id.share: {
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getTrackTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = str.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppLabel(this, this.appLabelId)) : str;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list row and player state whenever the screen leaves the foreground.
        savePlaylistPosition();
        this.resumedFlag = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        switch (i) {
            case 2:
                // Artist, album, year, stream and description each have a heading, a line view and
                // a text view. All three are hidden for empty text and shown with the text
                // otherwise. A missing title shows R.string.track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String string = (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle;
                        textView.setText(string);
                    }
                    View findViewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    View findViewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (findViewById != null) {
                            findViewById.setVisibility(View.GONE);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById != null) {
                            findViewById.setVisibility(View.VISIBLE);
                        }
                        if (findViewById2 != null) {
                            findViewById2.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                    View findViewById4 = this.trackInfoView.findViewById(R.id.album_line);
                    TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.GONE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.GONE);
                        }
                        if (textView3 != null) {
                            textView3.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById3 != null) {
                            findViewById3.setVisibility(View.VISIBLE);
                        }
                        if (findViewById4 != null) {
                            findViewById4.setVisibility(View.VISIBLE);
                        }
                        if (textView3 != null) {
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                    View findViewById6 = this.trackInfoView.findViewById(R.id.year_line);
                    TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(View.GONE);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(View.GONE);
                        }
                        if (textView4 != null) {
                            textView4.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById5 != null) {
                            findViewById5.setVisibility(View.VISIBLE);
                        }
                        if (findViewById6 != null) {
                            findViewById6.setVisibility(View.VISIBLE);
                        }
                        if (textView4 != null) {
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View findViewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(View.GONE);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(View.GONE);
                        }
                        if (textView5 != null) {
                            textView5.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById7 != null) {
                            findViewById7.setVisibility(View.VISIBLE);
                        }
                        if (findViewById8 != null) {
                            findViewById8.setVisibility(View.VISIBLE);
                        }
                        if (textView5 != null) {
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    }
                    View findViewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                    View findViewById10 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(View.GONE);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(View.GONE);
                        }
                        if (textView6 != null) {
                            textView6.setVisibility(View.GONE);
                        }
                    } else {
                        if (findViewById9 != null) {
                            findViewById9.setVisibility(View.VISIBLE);
                        }
                        if (findViewById10 != null) {
                            findViewById10.setVisibility(View.VISIBLE);
                        }
                        if (textView6 != null) {
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            // The scroll is restored only when a description is shown. The post
                            // lets the new text lay out first, so the stored offset can be
                            // reached.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio377560.this.trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                }
                return;
            case 3:
                // Starts the fetch for the pending item. For a live stream, DownloadInfoTask runs
                // on the uri when isNewTrackInfo reports it as new; otherwise the info shows at
                // once with an empty result. Assets use AssetMetadataTask on the opened asset
                // file, and other items use FileInfoLoader on the uri.
                final AudioItem audioItem = this.pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewTrackInfo(audioItem.uri)) {
                            this.pendingTrackItem = audioItem;
                            DownloadInfoTask.LoadCallback streamListener = new Audio377560StreamInfoCallback(this, audioItem);
                            DownloadInfoTask downloadInfoTask = new DownloadInfoTask(streamListener);
                            this.trackInfoTask = downloadInfoTask;
                            downloadInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, LoadResult.empty());
                        return;
                    }
                    this.pendingTrackItem = audioItem;
                    DialogCallback fileListener = new Audio377560TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
                        this.trackInfoTask = assetMetadataTask;
                        try {
                            String str = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets live under the playlist folder when it is set. Folder "music"
                            // with uri "a.mp3" opens "music/a.mp3", and an empty or missing folder
                            // opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + str : str;
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // If the asset can't be opened, the fields are cleared and
                            // Audio377560PlainTrackInfo is posted to the handler instead.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio377560PlainTrackInfo(this, audioItem));
                            }
                            return;
                        }
                    }
                    FileInfoLoader fileInfoLoader = new FileInfoLoader(fileListener);
                    this.trackInfoTask = fileInfoLoader;
                    fileInfoLoader.execute(new String[]{audioItem.uri});
                    return;
                }
                // With no pending item, the progress dialog is removed and a toast tells why.
                if (this.handler != null) {
                    this.handler.post(new Audio377560TrackInfoUnavailable(this));
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored shuffle and repeat modes each time the
        // menu is prepared. ONE_TRACK and ALL_TRACKS pick their own items, and any other repeat
        // mode marks off.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int i = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        // Finishes the storage step: codes 1, 2 and 3 map to RingtoneManager types 1, 2 and 4.
        // setAsSound runs only when the first result is 0 (PERMISSION_GRANTED). An empty result
        // array, as when the request is interrupted, counts as denied. The pending request is
        // cleared in every case.
        switch (i) {
            case 1:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(this.pendingSetType, 1);
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(this.pendingSetType, 2);
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == 0) {
                    setAsSound(this.pendingSetType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(i, strArr, iArr);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingSetType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. Ads resume first. Status EXPANDED re-runs the expansion,
        // SAVED reloads the file with a 24-hour max age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus status = Audio377560_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs when the activity is being recreated for a configuration change; resumedFlag marks
        // that.
        this.resumedFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys mirror those read in onCreate. The description scroll is read from the live
        // view only while the dialog is open; otherwise the key is omitted and onCreate falls back
        // to 0.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds AudioService with a START intent unless a bind was already made or requested. Then
        // it registers the three local receivers, each only when none is registered. onStop undoes
        // all of this, so the null checks keep repeated start and stop cycles balanced. The
        // controls are refreshed last, which shows the no-track state while the service isn't
        // known.
        this.audioStreamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        updateSeekAndButtons();
    }

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving or expanding, and cancels
        // the cache sync. It unbinds when bound or when a bind was requested, and unregisters the
        // receivers. It drops the cached views so they are found again after a restart, and stops
        // the spinner.
        super.onStop();
        if (this.playlistExpandable && !Audio377560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int i2) {
        // i is the swatch color, -1 when there is none, and becomes the controls' background. i2
        // goes to applyToolbarTheme, where -1 again means derive the colors from the theme.
        if (i != -1) {
            this.toolbarColor = i;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(i2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles AudioService broadcasts and ignores all of them unless the service holds
            // this playlist.
            String action = intent.getAction();
            if (!Audio377560.this.isPlaylistInService()) {
                return;
            }
            if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
                intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or isn't a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the service's title and the pause button with the time
                    // reset. Stopped resets the controls and blanks a real title. Playing runs the
                    // full refresh, which restarts the progress loop. Paused shows play and starts
                    // the blinking.
                    case Preparing:
                        if (Audio377560.this.audioService != null) {
                            Audio377560.this.setTrackTitle(Audio377560.this.audioService.getTrackTitle());
                        }
                        Audio377560.this.updatePlayPauseButtons(true);
                        Audio377560.this.stopBlinking();
                        if (Audio377560.this.seekBar != null) {
                            Audio377560.this.seekBar.setProgress(0);
                        }
                        Audio377560.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio377560.this.seekBar == null) {
                            Audio377560.this.seekBar = (SeekBar) Audio377560.this.findViewById(R.id.seekbar);
                        }
                        if (Audio377560.this.seekBar != null) {
                            Audio377560.this.seekBar.setProgress(0);
                        }
                        Audio377560.this.setCurrentTimeText("0:00");
                        Audio377560.this.updatePlayPauseButtons(false);
                        Audio377560.this.stopBlinking();
                        if (Audio377560.this.statusText != null && !Audio377560.this.statusText.equals(Audio377560.this.getString(R.string.no_track))) {
                            Audio377560.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio377560.this.updateSeekAndButtons();
                        Audio377560.this.updatePlayPauseButtons(true);
                        Audio377560.this.stopBlinking();
                        break;
                    case Paused:
                        Audio377560.this.updatePlayPauseButtons(false);
                        if (Audio377560.this.blinker != null) {
                            Audio377560.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Audio377560.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached.
                if (Audio377560.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                    Audio377560.this.seekBar.setProgress(intExtra);
                    Audio377560.this.setCurrentTimeText(TimeFormatter.formatTime(intExtra));
                }
                return;
            }
            if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track placeholder. A non-empty text is blanked when
                // the service is stopped and a real title is showing.
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Audio377560.this.getString(R.string.no_track);
                } else if (Audio377560.this.audioService != null && Audio377560.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio377560.this.statusText != null && !Audio377560.this.statusText.equals(Audio377560.this.getString(R.string.no_track))) {
                    stringExtra2 = "";
                }
                Audio377560.this.setTrackTitle(stringExtra2);
                return;
            }
            // TRACK_CHANGED does nothing here. ERROR shows its message in the title line when the
            // message is present.
            if (!"com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obmeren.badshahheartless.broadcast.ERROR".equals(action)) {
                String stringExtra3 = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio377560.this.setTrackTitle(stringExtra3);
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
            String action = intent.getAction();
            if (!"com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to playlist manager results. LOADED and EXPANDED adopt the manager's current
            // playlist with the stored modes, merge it into the service and refresh the list.
            // NOT_LOADED falls back to expanding from resources, and an ERROR with status
            // ERROR_EXPANDING stops the spinner.
            String action = intent.getAction();
            if ("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced. It is true when the service has no
                // playlist or has one that isSameAs the old local list; in that case the service
                // is given the new list after the merge.
                boolean z = Audio377560.this.audioService != null && (Audio377560.this.audioService.getPlaylist() == null || Audio377560.this.audioService.getPlaylist().isSameAs(Audio377560.this.playlist));
                Playlist.RepeatMode repeatMode = Audio377560.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio377560.this.getShuffleMode();
                Playlist loadedPlaylist = Audio377560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio377560.this.playlist = loadedPlaylist;
                    Audio377560.this.playlist.repeatMode = repeatMode;
                    Audio377560.this.playlist.shuffleMode = shuffleMode;
                    Audio377560.this.mergePlaylist(Audio377560.this.playlist);
                    Audio377560.this.refreshPlaylistAdapter();
                    Audio377560.this.updateShuffleIcon(Audio377560.this.getShuffleMode());
                    Audio377560.this.updateRepeatIcon(Audio377560.this.getRepeatMode());
                    // A loaded list is saved back here; the expand request already carried
                    // SAVE_AFTER_EXPANDING, so the expanded branch below has no such call.
                    Audio377560.this.savePlaylist();
                    if (z) {
                        Audio377560.this.audioService.setPlaylist(Audio377560.this.playlist);
                        Audio377560.this.audioService.startIndex = 0;
                    }
                    Audio377560.this.updateSeekAndButtons();
                    // A service paused on the new list shows the blinking time at once.
                    if (Audio377560.this.audioService != null && Audio377560.this.isPlaylistInService()
                            && Audio377560.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio377560.this.blinker != null) {
                            Audio377560.this.blinker.start();
                        }
                    }
                }
                return;
            }
            if ("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio377560.this.expandPlaylist();
                return;
            }
            if ("com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean z2 = Audio377560.this.audioService != null && (Audio377560.this.audioService.getPlaylist() == null || Audio377560.this.audioService.getPlaylist().isSameAs(Audio377560.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio377560.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio377560.this.getShuffleMode();
                Playlist loadedPlaylist2 = Audio377560_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio377560.this.playlist = loadedPlaylist2;
                    Audio377560.this.playlist.repeatMode = repeatMode2;
                    Audio377560.this.playlist.shuffleMode = shuffleMode2;
                    Audio377560.this.mergePlaylist(Audio377560.this.playlist);
                    Audio377560.this.refreshPlaylistAdapter();
                    Audio377560.this.updateShuffleIcon(Audio377560.this.getShuffleMode());
                    Audio377560.this.updateRepeatIcon(Audio377560.this.getRepeatMode());
                    if (z2) {
                        Audio377560.this.audioService.setPlaylist(Audio377560.this.playlist);
                        Audio377560.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager produced no playlist.
                Audio377560.this.stopRefreshSpinner();
                return;
            }
            if (!"com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obmeren.badshahheartless.Audio377560.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws for an unknown status name. Saving and loading errors are
                    // ignored.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio377560.this.stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because each step of doInBackground reads the activity's
         * playlist and services through it.
         */
        Audio377560 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            // Handles each item known to the cache. A flagged entry keeps its flag only while
            // Wi-Fi is connected and its file exists. An unflagged DOWNLOADED entry gains the flag
            // under those conditions and is reset to NONE otherwise.
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean isWifiConnected = CacheSettings.isWifiConnected();
                boolean isMobileDataEnabled = CacheSettings.isMobileDataEnabled();
                if (this.activity.audioService != null) {
                    boolean isSameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of a real current item, so no row counts as current.
                    AudioItem currentItem = isSameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    // The loop ends early once onStop cancels the task.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (!(isWifiConnected && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With mobile data enabled, QUEUED entries for cacheable, non-live
                                // items are queued again. A PLAYING or STREAMING entry that isn't
                                // the service's current item on this list is set to STOPPED.
                                if (isMobileDataEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isSameAs || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. Any other service
                            // state leaves it unchanged and doesn't count as a change.
                            if (isSameAs && isCurrent) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and DOWNLOADED checks run.
                    int size2 = this.activity.playlist.size();
                    for (int i2 = 0; i2 < size2 && !isCancelled(); i2++) {
                        AudioItem item3 = this.activity.playlist.getItem(i2);
                        if (item3 != null) {
                            String uri = item3.uri;
                            if (this.activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (isWifiConnected && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifiConnected && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            // The result says whether any entry changed. onPostExecute redraws the rows only in
            // that case, and not after cancellation.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
