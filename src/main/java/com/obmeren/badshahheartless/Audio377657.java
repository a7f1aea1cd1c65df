/*
 * Runs a playlist screen for one fixed set of tracks. It builds or loads the Playlist, shows it in
 * a RecyclerView, and sends play, pause, stop, skip and seek requests to AudioService as intents,
 * reading state back from the bound service and from local broadcasts. Loading and expanding run
 * in Audio377657_PlaylistManager, which gets playlists through its static current-playlist slot
 * and answers with PLAYLIST_* broadcasts that PlaylistManagerReceiver turns into UI and service
 * updates. onStart binds the player service and registers the receivers, and onStop undoes both,
 * so service-driven updates arrive only between those calls. Shuffle and repeat choices live in
 * shared preferences and are mirrored onto both the local list and the service's list.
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

/**
 * Audio screen: lists the playlist tracks and controls playback through the audio service.
 */

public class Audio377657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Cache broadcast receiver whose onReceive leaves every intent it gets without effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into seek bar, time, title and button updates. Every action is
     * ignored unless the service is playing this screen's playlist, so broadcasts about another
     * playlist leave the screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.obmeren.badshahheartless.broadcast.STATE_CHANGED".equals(s)) {
                    String s1 = intent.getStringExtra("com.obmeren.badshahheartless.extra.STATE");
                    intent.getIntExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws for a missing or unknown name, so every STATE_CHANGED
                    // broadcast must carry a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(s1)) {
                        case Playing:
                            // Playing re-reads duration, position and title from the service,
                            // which also restarts the one-second progress updater, and ends any
                            // blinking of the time label.
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            resetBlinkTimer();
                            break;
                        case Paused:
                            // Paused makes the current time blink; resetBlinkTimer ends the blink
                            // on the next Playing, Stopped or Preparing.
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        case Stopped:
                            // seekBar is nulled in onStop, so it may need looking up again before
                            // it is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            resetBlinkTimer();
                            // The title is blanked unless it already shows the no_track text, so a
                            // stop clears a track name but keeps the placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the incoming track's title at once and switches to
                            // the pause button before audio starts.
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            resetBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list so the row indicators follow the
                    // new state.
                    RecyclerView.Adapter recycleradapter = recyclerView.getAdapter();
                    if (recycleradapter != null) {
                        recycleradapter.notifyDataSetChanged();
                    }
                } else if ("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED".equals(s)) {
                    if (seekBar != null) {
                        // The same number feeds the seek bar and TimeFormatter; a missing extra
                        // counts as 0.
                        int j = intent.getIntExtra("com.obmeren.badshahheartless.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(j);
                        setCurrentTime(TimeFormatter.formatTime(j));
                    }
                } else if ("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                    String s2 = intent.getStringExtra("com.obmeren.badshahheartless.extra.NOW_PLAYING_TEXT");
                    // An empty text falls back to no_track. A non-empty one is blanked while the
                    // service is stopped and the title shows something other than no_track, so
                    // stale text does not come back after a stop.
                    if (s2 == null || s2.length() == 0) {
                        s2 = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        s2 = "";
                    }
                    setTrackTitle(s2);
                } else if (!"com.obmeren.badshahheartless.broadcast.TRACK_CHANGED".equals(s) && "com.obmeren.badshahheartless.broadcast.ERROR".equals(s)) {
                    String s3 = intent.getStringExtra("com.obmeren.badshahheartless.extra.ERROR_MESSAGE");
                    // A missing error message leaves the title as it was.
                    if (s3 != null) {
                        setTrackTitle(s3);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded list replaces the local
     * playlist, takes the stored shuffle and repeat modes and is shared with the service. A list
     * that failed to load is rebuilt by expanding, and among the errors only a failed expansion
     * has an effect, ending the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Hands the loaded playlist to the service, keeping its current track when the service plays the same list.
        private void applyLoadedPlaylist(Playlist playlist1) {
            if (audioService != null && playlist1 != null) {
                // With no playlist in the service, reconciliation is skipped and the list goes
                // straight to setPlaylist.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.checkState();
                    // At both call sites playlist1 is the same object as the playlist field, so
                    // this compares the service's list with the one just loaded. When both are
                    // the same instance, no index is reconciled; only the player state below is
                    // carried over.
                    if (!servicePlaylist.sameAs((Object) playlist)) {
                        // A list that is neither the same instance nor the same playlist leaves the
                        // service alone: the method returns before setPlaylist.
                        if (!servicePlaylist.isSameAs(playlist1)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's own index is kept while it still names the item being
                        // played. Otherwise that item is searched in the new list, first as an
                        // item and then by URI. Example: the service plays X, and its stored index
                        // no longer points at X; if X sits at position 2 of playlist1, index
                        // becomes 2. With no current item, index becomes -1.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                index = playlist1.indexOf(current);
                                if (index == -1) {
                                    index = playlist1.indexOfUri(current.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1, or one outside the new list, is dropped, and playlist1
                        // keeps its own current index.
                        if (playlist1.isValidIndex(index)) {
                            playlist1.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied onto the list so that
                    // savePlaylistState later stores it as playerState.
                    playlist1.playerState = audioService.getPlaybackState();
                }
                // startIndex is reset to 0 every time a list is handed over, as at each other
                // setPlaylist call in this class.
                audioService.setPlaylist(playlist1);
                audioService.startIndex = 0;
            }
        }

        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            boolean flag = "com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s);
            int i = 1;
            if (flag) {
                // i stays 1 only when the service exists and either has no playlist or has one
                // isSameAs the local playlist, checked before the local list is replaced. A 0
                // blocks the extra setPlaylist below, which also keeps it from touching a null
                // service.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    i = 0;
                }
                // Stored shuffle and repeat modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The manager hands the loaded list over through its static current-playlist slot,
                // not through the intent.
                Playlist loaded = Audio377657_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once. The expanded branch below does not
                    // save, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (i != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Refreshes seek bar and title, then restarts the blink when the service is
                    // paused on this list, as after binding.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
                        blinkController.start();
                    }
                }
            } else if ("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                // No saved list could be loaded, so the list is rebuilt from the track resources;
                // the answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    i = 0;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio377657_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (i != 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation started by expandPlaylist ends here even when the manager
                // has no expanded list to give.
                stopRefreshAnimation();
            } else if ("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
            } else if ("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.ERROR".equals(s)) {
                String status = intent.getStringExtra("com.obmeren.badshahheartless.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for an unknown status name. Every case returns, and only
                    // ERROR_EXPANDING does anything.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Listens for SetRingtoneService results; both the success and the error action are received
     * and left without effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();
            if ("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET".equals(s)) {
            } else {
                if ("com.obmeren.badshahheartless.SetRingtoneService.ERROR".equals(s));
            }
        }
    }

    /**
     * Background pass that lines up each playlist item's cache record with the files and the
     * player. Flagged entries are unflagged unless Wi-Fi is connected and their file exists.
     * Downloaded entries are flagged or reset to NONE. Queued items are queued again when mobile
     * data is on, and playing or streaming marks move to the item the service is really on.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Screen whose playlist, services and list view the pass reads; it must be set before
         * execute.
         */
        Audio377657 activity;

        protected final Object doInBackground(Object aobj[]) {
            boolean flag = false;
            // Without a playlist or a bound cache service, the pass changes nothing and returns
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                boolean flag1 = CacheSettings.isWifiConnected();
                boolean flag2 = CacheSettings.isMobileDataEnabled();
                if (activity.audioService != null) {
                    // flag3 tells whether the service plays this list, and audioitem is the item
                    // it is on, or an empty item so that no row matches.
                    boolean flag3 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioitem;
                    int i = 0;
                    int j;
                    if (flag3) {
                        audioitem = activity.audioService.getCurrentItem();
                    } else {
                        audioitem = AudioItem.empty();
                    }
                    j = activity.playlist.size();
                    while (i < j && !isCancelled()) {
                        AudioItem audioitem1 = activity.playlist.getItem(i);
                        if (audioitem1 != null) {
                            String s = audioitem1.uri;
                            // flag4 marks the row of the service's current item; it only counts
                            // when flag3 also holds.
                            boolean flag4 = audioitem1.isSameAs(audioitem);
                            if (activity.audioCacheService.containsItem(s)) {
                                CacheItem cacheitem = activity.audioCacheService.getItem(s);
                                if (cacheitem.flagged) {
                                    // A cached file counts as present only when Wi-Fi is
                                    // connected, a file name is recorded and the file exists at
                                    // the cache service's path for it. A flagged entry failing
                                    // this check is unflagged.
                                    boolean present = flag1 && activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheitem.fileName))).exists();
                                    if (!present) {
                                        activity.audioCacheService.setItemFlag(s, false);
                                        flag = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = flag1 && activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheitem.fileName))).exists();
                                    if (present) {
                                        activity.audioCacheService.setItemFlag(s, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // With mobile data on, a QUEUED item is queued again if it is
                                // cacheable and not a live stream. Otherwise a PLAYING or
                                // STREAMING mark on any row that is not the service's current item
                                // of this list becomes STOPPED.
                                if (flag2 && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem1.isCacheable() && !audioitem1.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioitem1.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag4)) {
                                    activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, and stays as it is otherwise.
                            if (flag3 && flag4) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
                                        flag = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
                                        flag = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
                                    flag = true;
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the player service, only the flag and DOWNLOADED checks run, and no
                    // playing marks are touched.
                    int j1 = activity.playlist.size();
                    int k1 = 0;
                    while (k1 < j1 && !isCancelled()) {
                        AudioItem audioitem2 = activity.playlist.getItem(k1);
                        if (audioitem2 != null) {
                            String s1 = audioitem2.uri;
                            if (activity.audioCacheService.containsItem(s1)) {
                                CacheItem cacheitem1 = activity.audioCacheService.getItem(s1);
                                if (cacheitem1.flagged) {
                                    boolean present = flag1 && activity.audioCacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheitem1.fileName))).exists();
                                    if (!present) {
                                        activity.audioCacheService.setItemFlag(s1, false);
                                        flag = true;
                                    }
                                } else if (cacheitem1.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean present = flag1 && activity.audioCacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(activity.audioCacheService.getItemPath(cacheitem1.fileName))).exists();
                                    if (present) {
                                        activity.audioCacheService.setItemFlag(s1, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                            }
                        }
                        k1++;
                    }
                }
            }
            // Boxes the change flag; onPostExecute redraws only when it is true.
            return new Boolean(flag);
        }

        protected final void onCancelled() {
        }

        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            // A cancelled pass, or one with no changes, leaves the list as drawn.
            if (!isCancelled() && result.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Sentinels: -1 for appLabelId means it is looked up in onCreate. -1 for the
     * pending fields means no ringtone request is waiting. -1 for autoPlayTrackIndex means no
     * track was asked to start.
     */
    public Audio377657() {
        appLabelId = -1;
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
        // Replaced in onStart by the value from PodcastPreferences.
        streamType = PlayerType.STREAM;
        toast = null;
        // Both icon colors start equal; applyToolbarTheme replaces them once the theme is known.
        activeIconColor = 0xdfffffff;
        inactiveIconColor = 0xdfffffff;
        isServiceBound = false;
        isBindPending = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = true;
        showShareMenu = true;
        blinkOn = false;
        // Handler() binds to the looper of the thread creating the activity, so runnables posted
        // to it run on that thread.
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrackIndex = -1;
        // Runs once the player service is bound. It stores the service, refreshes the playback UI,
        // settles which playlist instance screen and service share, and then performs any pending
        // autoplay.
        playerConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                // The binder must be a ServiceBinder; any other binder type throws
                // ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
                isServiceBound = true;
                refreshPlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkController != null) {
                    blinkController.start();
                }
                if (playlist != null && audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    // A non-empty service list that isSameAs the local one replaces the local
                    // instance, so screen and service share one object. An empty or missing
                    // service list receives the local one instead. A non-empty list that differs
                    // is left alone, and the screen then does not report it as playing.
                    if (playlist1 != null && playlist1.size() != 0) {
                        if (playlist.isSameAs(playlist1)) {
                            playlist = playlist1;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist1);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // An explicit AutoPlayTrack index wins over the generic pending autoplay; both
                    // are cleared after use.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            // Only the bound flag is cleared; audioService keeps its last reference.
            public final void onServiceDisconnected(ComponentName componentname) {
                isServiceBound = false;
            }
        };
        // Stores the cache service when bound and sets its cache files; on disconnect, the bound
        // flag and ringtoneConnectionHolder are cleared.
        cacheConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
                isCacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadIfNotFound("Audio377657_cache.dat");
            }

            public final void onServiceDisconnected(ComponentName componentname) {
                isCacheBound = false;
                ringtoneConnectionHolder = null;
            }
        };

        // Each run flips the current-time view between VISIBLE (0) and INVISIBLE (4). INVISIBLE
        // keeps the view's space, so the controls do not shift while it blinks.
        blinkController = new Blinker(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    TextView textview = currentTimeView;
                    int visibile;
                    if (blinkOn) {
                        visibile = 0;
                    } else {
                        visibile = 4;
                    }
                    textview.setVisibility(visibile);
                    blinkOn = blinkOn ^ true;
                }
            }
        });
        // Moves seek bar and time label to the service's position and reposts itself every 1000 ms
        // while the service plays, so the chain ends by itself after a pause or stop. A position
        // of -1 shows 0:00.
        progressUpdater = new Runnable() {
            public final void run() {
                if (audioService != null && seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text. With a title, any present artist, album and year follow in brackets,
     * separated by commas, then the URL when the item has one. Example: title T, artist A, year Y
     * gives "T (A, Y)"; only album B gives "T (B)". Without a title, the URI alone is used, or an
     * empty value for a null item. A non-empty result is wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem audioitem) {
        String s = "";
        String text;
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;
        if (audioitem != null && audioitem.title != null && audioitem.title.length() > 0) {
            text = audioitem.title;
            // s is reused for the artist here and, on the no-title path, for the URI, so it has to
            // start empty for the final length check.
            s = audioitem.artist;
            String s1 = audioitem.album;
            String year = audioitem.year;
            if (s != null && s.length() > 0) {
                hasArtist = true;
            } else {
                hasArtist = false;
            }
            if (s1 != null && s1.length() > 0) {
                hasAlbum = true;
            } else {
                hasAlbum = false;
            }
            if (year != null && year.length() > 0) {
                hasYear = true;
            } else {
                hasYear = false;
            }
            // Separators go only between parts that are present. Example: no artist, album B and
            // year Y give "T (B, Y)".
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + s;
                    if (hasAlbum) {
                        text = text + ", " + s1;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + s1;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            s1 = text;
            // isRemote decides whether the URI is shown; a space separates it from a non-empty title
            // part.
            if (audioitem.isRemote()) {
                s1 = text;
                if (text.length() > 0) {
                    s1 = text + " ";
                }
                s1 = s1 + audioitem.uri;
            }
            return getString(R.string.listening_to, s1);
        }
        // Without a title only the URI is shared. An item with neither title nor URI yields an
        // empty result, for which the callers substitute the app's name.
        if (audioitem != null && audioitem.uri != null && audioitem.uri.length() > 0) {
            s = audioitem.uri;
        }
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Carries out a set-as-sound request once external storage write permission is in place. The
     * request code i (1 ringtone, 2 notification, 3 alarm) and the track position passed in as
     * ringtoneType are parked in the pending fields first, because a permission request ends in
     * onRequestPermissionsResult, which reads them back. When the grant already exists, the sound
     * is set now and both pending fields go back to -1.
     */
    private void setAsSoundWithPermission(int i, final int ringtoneType) {
        pendingRequestCode = i;
        pendingRingtoneType = ringtoneType;
        // 0 is PackageManager.PERMISSION_GRANTED; any other value needs a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, the user first confirms in a
            // dialog. Continue requests the permission, while Not now or cancelling drops the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialoginterface, int j) {
                        switch (j) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE;
                            // both buttons share this listener.
                            case -1:
                                ActivityCompat.requestPermissions(Audio377657.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                                return;
                            case -2:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                }, i);
                return;
            }
        }
        // Request codes map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to
        // TYPE_NOTIFICATION (2) and 3 to TYPE_ALARM (4). Example: choosing alarm on track 5
        // arrives as i = 3, ringtoneType = 5 and runs setAsSound(5, 4).
        switch (i) {
            case 1:
                setAsSound(ringtoneType, 1);
                break;
            case 2:
                setAsSound(ringtoneType, 2);
                break;
            case 3:
                setAsSound(ringtoneType, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with l as the maximum age
     * in milliseconds; the outcome reaches PlaylistManagerReceiver as a PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377657.PlaylistManager.action.LOAD", null, this, Audio377657_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377657_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Shows the track info dialog for item, with stream figures taken from result. The pending
     * item and the task are cleared first, so a later save or cancel treats the fetch as done. The
     * dialog work is posted to the handler, so it runs on the handler's looper.
     */
    private void showDetail(final AudioItem item, final LoadResult result) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    // The progress dialog 3 is removed before info dialog 2 is shown.
                    removeDialog(3);
                    String s = System.getProperty("line.separator");
                    String s3;
                    // result is compared by reference with LoadResult.empty(). A missing or empty
                    // result gives the title alone and no stream section.
                    if (result != null && result != LoadResult.empty()) {
                        String s1;
                        // A reported song title is added after a blank line under the item's
                        // title.
                        if (result.getSongTitle().length() > 0) {
                            s1 = item.title + s + s + result.getSongTitle();
                        } else {
                            s1 = item.title;
                        }
                        trackInfoTitle = s1;
                        String s2;
                        if (result.online != 0) {
                            s2 = getString(R.string.metadata_status_online);
                        } else {
                            s2 = getString(R.string.metadata_status_offline);
                        }
                        // Stream section: online or offline, then current and unique listeners,
                        // peak, maximum and bitrate, one per line.
                        s3 = s2 + s + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners
                        ) + s + getString(R.string.metadata_peak_listeners,
                                result.peakListeners
                        ) + s + getString(R.string.metadata_max_listeners,
                                result.maxListeners
                        ) + s + getString(R.string.metadata_bitrate,
                                result.bitrate
                        );
                    } else {
                        trackInfoTitle = item.title;
                        s3 = "";
                    }
                    trackInfoShoutcast = s3;
                    // Artist, album and year are cleared, so onPrepareDialog hides their rows;
                    // only title, stream section and description come from here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    isShowingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
            return;
        } else {
            return;
        }
    }

    /**
     * SEQUENTIAL resets to the plain shuffle icon in the inactive color; SHUFFLE keeps the current
     * icon and switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imagebutton == null) {
            return;
        }

        int j;
        switch (shufflemode) {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                j = inactiveIconColor;
                break;
            case SHUFFLE:
                j = activeIconColor;
                break;
            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imagebutton.setColorFilter(j, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the local list and the service's list, stores it under
     * PLAYLIST_MODE and toasts s when it is not empty. Turning shuffle on reshuffles the local
     * list every time; turning it off only sets the mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playlist1;
        // The service's list is read on its own, so it is updated even when it is a different
        // instance from the local one.
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        } else {
            playlist1 = null;
        }
        if (playlist1 != null) {
            playlist1.shuffleMode = shufflemode;
            // The service's list is shuffled only when hasSameOrder reports it does not share the
            // local list's order.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !playlist1.hasSameOrder(playlist) : true)) {
                playlist1.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only by color: inactive for OFF, active for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageview == null) {
            return;
        }

        int j;
        switch (repeatmode) {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                j = inactiveIconColor;
                break;
            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                j = activeIconColor;
                break;
            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getThemeColorPrimary(this, R.attr.colorPrimary));
                j = activeIconColor;
                break;
            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageview.setColorFilter(j, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the repeat mode to the service first, then to the local list, the indicator and the
     * REPEAT_MODE preference; the toast text s may be null or empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(R.string.audio_dialog_continue, onclicklistener).setNegativeButton(R.string.audio_dialog_not_now, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only when flag is true and the service is playing this screen's
     * playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean flag) {
        boolean flag1 = false;
        if (flag && isPlayingCurrentPlaylist()) {
            flag1 = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onPrepareDialog uses this test for live streams: only a URI that differs from lastBad7Html
     * starts a DownloadInfoTask, and a null URI never does.
     */
    private boolean isDifferentHtml(String s) {
        return s != null && !s.equals(lastBad7Html);
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of one still showing
     * instead of queueing behind it.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Used when the app may not yet modify system settings. After the user confirms, the system
     * MANAGE_WRITE_SETTINGS screen opens for this package with request code 50, and
     * onActivityResult resumes through setAsSoundWithPermission with the parked values; declining
     * or cancelling clears them.
     */
    private void setAsSoundWithWriteSettings(int i, final int ringtoneType) {
        pendingRequestCode = i;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialoginterface, int j) {
                switch (j) {
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obmeren.badshahheartless"));
                        startActivityForResult(intent, 50);
                        return;
                    case -2:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialoginterface) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    private void setCurrentTimeTotal(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Colors the player controls. i is the active icon color, or -1 to take the toolbar theme's
     * text color. The inactive color for the shuffle and repeat indicators is blended from the
     * toolbar theme and the active color, and equals the active color when no toolbar theme
     * attribute is set.
     */
    private void applyToolbarTheme(int i) {
        int j;
        if (i == -1) {
            j = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            // With -1 and no toolbar theme, activeIconColor keeps its previous value.
            if (j != 0) {
                i = ThemeUtils.toolbarTextColor(ThemeUtils.resolveThemeResource(this, j));
                activeIconColor = i;
            }
        } else {
            activeIconColor = i;
        }
        inactiveIconColor = activeIconColor;
        j = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (j != 0) {
            inactiveIconColor = ThemeUtils.blendThemeColor(ThemeUtils.resolveThemeResource(this, j), activeIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeIconColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeIconColor);
        }
    }

    /**
     * Starts SetRingtoneService to make the track at index i the sound of RingtoneManager type j
     * (1, 2 or 4). The checks run in order, and each failure shows a long toast and stops:
     * external storage not mounted, no playlist, no item at i, a live stream, or a ringtone on a
     * device without telephony.
     */
    private void setAsSound(int i, int j) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioitem = null;
                if (playlist.isValidIndex(i)) {
                    audioitem = playlist.getItem(i);
                }
                if (audioitem != null) {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && j == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_TYPE", j);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(j)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Starts track i of this screen's playlist. It marks i current on the local list, hands the
     * list to the service and sends the play action with TRACK_INDEX. The local index moves even
     * when there is no item at i or no service yet, in which case nothing is sent.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        // The item is read through the adapter, so refreshList must have shown the list first; a
        // null adapter ends the call here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null) {
            audioitem = (AudioItem) adapter.getItem(i);
        } else {
            audioitem = null;
        }
        if (audioitem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", i);
        startService(intent);
        // Dropping the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;
        // When unbound, the method binds now and onServiceConnected refreshes the UI later; when
        // bound, it refreshes at once.
        if (!isServiceBound) {
            isBindPending = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
            return;
        } else {
            refreshPlaybackUi();
            return;
        }
    }

    /**
     * Builds "audio_event" from "Audio" lower-cased, '_' and "event"; callers discard the value.
     */
    private static String getEventName() {
        String s = "Audio";
        return s.toLowerCase() + '_' + "event";
    }

    /**
     * Maps RingtoneManager types to display names. Any other value, such as request code 3, throws
     * IllegalArgumentException, so callers must pass 1, 2 or 4.
     */
    private String getRingtoneTypeName(int i) {
        int j;
        switch (i) {
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            case RingtoneManager.TYPE_NOTIFICATION:
                j = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                j = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                j = R.string.ringtone;
                break;
        }
        return getString(j);
    }

    /**
     * statusText mirrors the shown title; other methods compare it with no_track, and it is saved
     * across recreation.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays in the manager service. The empty shell
     * built here carries the storage key, the stored modes and the class name as playlist id, and
     * is put in the manager's static slot before the service starts. The manager is told to save
     * after expanding, and its answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio377657_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio377657/playlist_844566_686881_377657";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio377657_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILES_RES_ID", R.array.Audio377657_track_files);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio377657_track_titles);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio377657_track_descriptions);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio377657_track_types);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377657_playlist.json");
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Runs after the request so the animation shows while the manager works;
        // PlaylistManagerReceiver ends it.
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list: the adapter is created once and afterwards only given the new
     * list. The scroll position that savePlaylistState stored under listIndex is restored, then a
     * pending autoplay runs if the service is free.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio377657));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null) {
                playlistadapter.setPlaylist(playlist);
            }
        }
        // getPreferences(0) is the activity's own private file, separate from the file getPrefs
        // opens.
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
        if (playlist != null && audioService != null) {
            boolean flag;
            if (autoPlayTrackIndex >= 0) {
                flag = playlist.isSameAs(audioService.getPlaylist());
                // The condition reads as stopped, or paused on a different playlist; a service
                // that is playing, or paused on this list, is left alone. Example: AutoPlayTrack 3
                // while the service is paused on another list plays track 3, while with any track
                // playing, index 3 is just dropped.
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!autoPlayPending) {
                // With nothing to autoplay, the method ends before clearing autoPlayPending, which
                // is already false.
                return;
            } else {
                flag = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !flag) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, so every screen opening this
     * name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obmeren.badshahheartless.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stored REPEAT_MODE, or OFF when unset. valueOf never returns null and throws for an unknown
     * stored name, so the list, service and OFF fallbacks run only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.RepeatMode repeatmode;
        if (sharedpreferences != null) {
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatmode = null;
        }
        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode = audioService.getRepeatMode();
            } else {
                repeatmode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatmode;
    }

    /**
     * Same lookup for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        Playlist.ShuffleMode shufflemode;
        if (sharedpreferences != null) {
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shufflemode = null;
        }
        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            } else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            } else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
     * preferences, together with the playlist's playerState name and current index when a playlist
     * exists. Runs from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        int j;
        if (layoutManager == null) {
            return;
        }
        j = layoutManager.findFirstCompletelyVisibleItemPosition();
        int i = j;
        if (j == -1) {
            i = 0;
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", i);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
        return;
    }

    /**
     * True only when the service is known, the local playlist exists and it isSameAs the service's
     * playlist; most updates driven by the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean flag2 = false;
        boolean flag1 = false;
        boolean flag;
        if (audioService != null) {
            flag = true;
        } else {
            flag = false;
        }
        if (flag && playlist != null) {
            flag1 = true;
        }
        flag = flag2;
        if (flag1) {
            Playlist playlist1 = audioService.getPlaylist();
            if (playlist != null) {
                flag1 = playlist.isSameAs(playlist1);
            }
            flag = flag2;
            if (flag1) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Only API 23 and later ask Settings.System.canWrite; earlier releases are treated as
     * writable.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is created,
     * isProgressShowing records the request and onCreateOptionsMenu starts the animation then, so
     * the flag is false while the animation actually runs.
     */
    private void startRefreshAnimation() {
        boolean flag = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        isProgressShowing = flag;
    }

    /**
     * Collapses the refresh action view and drops any request still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        isProgressShowing = false;
    }

    /**
     * Brings seek bar, time labels, title and play/pause buttons in line with the service. When
     * the service is missing or plays another list, everything resets to 0:00 and no_track.
     * Otherwise the bar takes the track duration as its max and the current position as progress,
     * and the one-second updater starts while playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setCurrentTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else {
                int i;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title comes from the service only when none is shown yet, so error text
                    // or a broadcast title is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    i = audioService.getPosition();
                    String s;
                    // A -1 from getPosition or getDuration shows as 0:00.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        s = TimeFormatter.formatTime(i);
                        setCurrentTime(s);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    i = audioService.getDuration();
                    if (i != -1) {
                        s = TimeFormatter.formatTime(i);
                        setCurrentTimeTotal(s);
                    } else {
                        setCurrentTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each call posts another updater run; every chain ends once the service
                        // stops playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags (fromUser) seek, and only while the service plays this list; the
                // time label follows the drag even when no seek is sent.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekbar, int j, boolean flag) {
                        if (flag && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(j);
                            }
                            setCurrentTime(TimeFormatter.formatTime(j));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.badshahheartless.Audio377657.PlaylistManager.action.SAVE", null, this, Audio377657_PlaylistManager.class);
        intent.putExtra("com.obmeren.badshahheartless.PlaylistManager.extra.FILENAME", "Audio377657_playlist.json");
        Audio377657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void resetBlinkTimer() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tap on a row plays that track, and negative positions are ignored; the two analytics
     * getters are called and their values discarded.
     */
    @Override
    public final void onTrackSelected(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row i. The menu group id names the action and the item id
     * carries the track position, which onContextItemSelected reads back. Rows outside the list
     * get no items, and the ringtone entry needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextmenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null) {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                contextmenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextmenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextmenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextmenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio377657_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static ParentChecker, with the "material" key.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by setAsSoundWithWriteSettings. With the
     * grant given, the parked request goes on to the storage permission check; without it, the
     * request is dropped.
     */
    protected void onActivityResult(int i, int j, Intent intent) {
        if (i == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the player controls. Play hands the list to the service and plays its current
     * index, while pause and stop go straight to the service. Prev and next go to the service only
     * while it plays this list, and otherwise move the local list's cursor and redraw. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int j = 0;
                if (playlist != null) {
                    // 0 is sent when there is no playlist.
                    j = playlist.getCurrentIndex();
                }
                intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", j);
                intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (i == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (i == R.id.prev) {
            // Rewind or skip goes to the service only while this list plays; otherwise the local
            // cursor moves and the rows redraw.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recycleradapter = recyclerView.getAdapter();
                if (recycleradapter != null) {
                    recycleradapter.notifyDataSetChanged();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (i == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recycleradapter1 = recyclerView.getAdapter();
                if (recycleradapter1 != null) {
                    recycleradapter1.notifyDataSetChanged();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else if (i == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                return;
            }
        } else if (i == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            switch (repeatmode) {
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

    /**
     * Carries out a context menu choice. The item id is the track position; -1 and unknown group
     * ids go to the superclass. Groups 1 to 3 set a sound type, passing through the write-settings
     * screen when the app cannot yet modify settings; 4 shares; 6 shows track info; 11 to 13
     * download and play, queue or cancel a download; 14 and 15 play; 16 to 18 pause, stop or
     * restart the current track of this list; 19 deletes the cached copy.
     */
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(menuitem);
        }
        Intent intent;
        switch (menuitem.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, i);
                    } else {
                        setAsSoundWithWriteSettings(1, i);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, i);
                    } else {
                        setAsSoundWithWriteSettings(2, i);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, i);
                    } else {
                        setAsSoundWithWriteSettings(3, i);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(i);
                        if (audioitem != null) {
                            String s = formatNowPlaying(audioitem);
                            String text;
                            // An item whose share text is empty is shared as listening to the
                            // app's name.
                            if (s.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));
                            } else {
                                text = s;
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // The info fetch itself starts in onPrepareDialog for dialog 3, which reads
            // pendingTrackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioitem = playlist.getItem(i);
                    if (audioitem != null) {
                        audioitem.type.isLiveStream();
                        pendingTrackInfoItem = audioitem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(i);
                    // Only cacheable, non-live items are downloaded. A play intent for
                    // AudioService, carrying track index, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the saved playlist, is wrapped in a PendingIntent
                    // and handed to the cache to fire after the download.
                    if (audioitem1 != null && audioitem1.isCacheable() && !audioitem1.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // matching earlier ones, which the platform would otherwise reuse for
                        // equal intents.
                        int j = IdGenerator.nextId();
                        Playlist playlist1 = playlist;
                        String s1 = audioitem1.title;
                        intent = new Intent("com.obmeren.badshahheartless.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", i);
                        intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null) {
                            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", playlist1.id);
                        }
                        intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_MANAGER_PREFIX", Audio377657_PlaylistManager.getActionPrefix());
                        if (s1 != null && !s1.isEmpty()) {
                            intent.putExtra("com.obmeren.badshahheartless.extra.TITLE", s1);
                        }
                        Intent loadIntent = Audio377657_PlaylistManager.createLoadIntent(this, "Audio377657_playlist.json");
                        intent.putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, j, intent, 0);
                        if (playIntent != null) {
                            // The bound cache service is called directly. When it is not bound, a
                            // DOWNLOAD intent carrying the same URI, the autoplay flag and the
                            // play intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioitem1.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioitem1.uri);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioitem2 = playlist.getItem(i);
                    if (audioitem2 != null && audioitem2.isCacheable() && !audioitem2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioitem2.uri);
                        } else {
                            intent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioitem2.uri);
                            intent.putExtra("com.obmeren.badshahheartless.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioitem3 = playlist.getItem(i);
                    if (audioitem3 != null) {
                        audioCacheService.cancelDownload(audioitem3.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(i);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the track the service plays from this list; other
                // rows do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean flag3 = false;
                // Restart: for the current track the service seeks to 0 and the stored progress
                // resets; for any other row only the cache's stored progress resets. The list
                // redraws when either happened.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(i), 0);
                    }
                    flag3 = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemProgress(playlist.getItemKey(i), 0);
                    flag3 = true;
                }
                if (flag3) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist == null) {
                    break;
                }
                AudioItem audioitem4 = playlist.getItem(i);
                if (audioitem4 == null) {
                    break;
                }
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteItem(audioitem4.uri);
                    break;
                }
                intent = new Intent("com.obmeren.badshahheartless.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.obmeren.badshahheartless.extra.FROM_URI", audioitem4.uri);
                startService(intent);
                break;
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Sets up the screen and decides how the playlist is obtained. Restored state brings back the
     * info dialog fields, title and refresh flags, and a fresh launch reads AutoPlayTrack from the
     * intent. If the manager is already loading or expanding, no request is made. Otherwise an
     * expandable playlist is loaded from its saved JSON, and a fixed one is built from the
     * resource arrays and shown at once.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio377657_activity_title);
        // The music controls are inflated into the stub; setInflatedId(-1), View.NO_ID, keeps the
        // inflated root's own id.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Recycler and layout manager exist before any path calls refreshList or playTrack, which
        // read the adapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppColors.getAppLabelId(this);
        }
        boolean flag;
        if (bundle != null) {
            // flag becomes true when the info dialog was showing or its data was still being
            // fetched; it selects a zero maximum age for the load below.
            flag = bundle.getBoolean("ShowingTrackInfo");
            isShowingTrackInfo = flag;
            lastBad7Html = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            isProgressShowing = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            isPlaylistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            flag = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a recreation does not play the track
        // again.
        if (intent != null && bundle == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A running load or expansion will broadcast its result, so none is started. The
        // expandable flags are recomputed only on a fresh launch, since a recreation restored
        // them.
        if (Audio377657_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                boolean flag1 = Playlist.isExpandable(this, R.array.Audio377657_track_types, R.array.Audio377657_track_files);
                isPlaylistExpandable = flag1;
                needRefreshAction = flag1;
            }
            if (Audio377657_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            boolean flag2 = Playlist.isExpandable(this, R.array.Audio377657_track_types, R.array.Audio377657_track_files);
            isPlaylistExpandable = flag2;
            if (flag2) {
                needRefreshAction = true;
                long l;
                if (isShowingTrackInfo || flag) {
                    l = 0L;
                } else {
                    // 0x5265c00 is 86,400,000 ms, 24 hours, passed as the maximum age; 0 is passed
                    // while track info was showing or being fetched.
                    l = 0x5265c00L;
                }
                loadPlaylist(l);
            } else {
                // A playlist that is not expandable is built straight from the four resource
                // arrays, with no manager round trip and no refresh item.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio377657/playlist_844566_686881_377657";
                builder = builder.fromResources(this, R.array.Audio377657_track_files, R.array.Audio377657_track_titles, R.array.Audio377657_track_descriptions, R.array.Audio377657_track_types);
                builder.buildMode = Playlist.BuildMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose contents onPrepareDialog fills each time it shows.
     * Dialog 3 is the indeterminate progress shown while info loads; cancelling it cancels the
     * loader and removes the dialog so it is built again next time.
     */
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            default:
                return super.onCreateDialog(i);

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(R.string.audio_dialog_close, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialoginterface, int k) {
                        // Closing or cancelling clears isShowingTrackInfo, so the dialog is not
                        // saved as open.
                        isShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        isShowingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressdialog;
        }
    }

    /**
     * Inflates the options menu. The share item is pinned to the action bar (2 is
     * SHOW_AS_ACTION_ALWAYS) or removed. The refresh item exists only for expandable playlists,
     * and a refresh requested before the menu existed starts now.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem menuitem1 = menu.findItem(R.id.share);
            if (menuitem1 != null) {
                menuitem1.setShowAsAction(2);
                if (menuitem1 != null) {
                    menuitem1.setShowAsAction(2);
                    menuitem1.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction) {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (isProgressShowing) {
                startRefreshAnimation();
            }
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and forgets the service reference; unbinding takes place in
     * onStop.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh stores the list position and expands the playlist again.
     * Share builds its text from the service's current track, adding the URI for remote items, or
     * else from the local list's current item, falling back to the app's name. The shuffle items
     * report unhandled, so the superclass also sees them after the mode changes.
     */
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean handled;
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String s1 = audioService.getTrackTitle();
                    if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, s1);
                    }
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = formatNowPlaying(playlist.getCurrentItem());
                }
                String text;
                if (s.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppLabel(this, appLabelId));
                } else {
                    text = s;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Stores scroll position and player state each time the screen leaves the foreground, and
     * clears isRetainingInstance.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        isRetainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and starts the info fetch for dialog 3.
     */
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == 2) {
            // Each section whose value is null or empty hides its heading, divider and text; the
            // title falls back to track_has_no_title.
            if (isShowingTrackInfo && trackInfoView != null) {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    String s;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        s = trackInfoTitle;
                    } else {
                        s = getString(R.string.track_has_no_title);
                    }
                    textview.setText(s);
                }
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View view1 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (textview1 != null) {
                        textview1.setText(trackInfoArtist);
                        textview1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (textview1 != null) {
                        textview1.setVisibility(View.GONE);
                    }
                }
                View view2 = trackInfoView.findViewById(R.id.album_heading);
                View view3 = trackInfoView.findViewById(R.id.album_line);
                TextView textview2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.VISIBLE);
                    }
                    if (textview2 != null) {
                        textview2.setText(trackInfoAlbum);
                        textview2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (view3 != null) {
                        view3.setVisibility(View.GONE);
                    }
                    if (textview2 != null) {
                        textview2.setVisibility(View.GONE);
                    }
                }
                View view4 = trackInfoView.findViewById(R.id.year_heading);
                View view5 = trackInfoView.findViewById(R.id.year_line);
                TextView textview3 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view4 != null) {
                        view4.setVisibility(View.VISIBLE);
                    }
                    if (view5 != null) {
                        view5.setVisibility(View.VISIBLE);
                    }
                    if (textview3 != null) {
                        textview3.setText(trackInfoYear);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view4 != null) {
                        view4.setVisibility(View.GONE);
                    }
                    if (view5 != null) {
                        view5.setVisibility(View.GONE);
                    }
                    if (textview3 != null) {
                        textview3.setVisibility(View.GONE);
                    }
                }
                View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview4 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view6 != null) {
                        view6.setVisibility(View.VISIBLE);
                    }
                    if (view7 != null) {
                        view7.setVisibility(View.VISIBLE);
                    }
                    if (textview4 != null) {
                        textview4.setText(trackInfoShoutcast);
                        textview4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view6 != null) {
                        view6.setVisibility(View.GONE);
                    }
                    if (view7 != null) {
                        view7.setVisibility(View.GONE);
                    }
                    if (textview4 != null) {
                        textview4.setVisibility(View.GONE);
                    }
                }
                View view8 = trackInfoView.findViewById(R.id.description_heading);
                View view9 = trackInfoView.findViewById(R.id.description_line);
                TextView textview5 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view8 != null) {
                        view8.setVisibility(View.VISIBLE);
                    }
                    if (view9 != null) {
                        view9.setVisibility(View.VISIBLE);
                    }
                    if (textview5 != null) {
                        textview5.setText(trackInfoDescription);
                        textview5.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after layout, when the saved
                            // trackInfoScrollY can be reached.
                            scrollview.post(new Runnable() {
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (view8 != null) {
                        view8.setVisibility(View.GONE);
                    }
                    if (view9 != null) {
                        view9.setVisibility(View.GONE);
                    }
                    if (textview5 != null) {
                        textview5.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (i == 3) {
            // Live streams whose URI equals lastBad7Html skip the download and show an empty
            // stream section; any other live URI starts DownloadInfoTask. Assets are read from the
            // playlist folder plus the URI and other items through FileInfoLoader, each loader
            // getting a callback bound to this activity and the item.
            final AudioItem audioitem = pendingTrackInfoItem;
            if (audioitem != null) {
                if (audioitem.type.isLiveStream()) {
                    if (isDifferentHtml(audioitem.uri)) {
                        pendingTrackInfoItem = audioitem;
                        DownloadInfoTask downloadinfotask = new DownloadInfoTask(new Audio377657StreamInfoCallback(this, audioitem));
                        trackInfoTask = downloadinfotask;
                        downloadinfotask.execute(new String[]{
                                audioitem.uri
                        });
                        return;
                    } else {
                        showDetail(audioitem, LoadResult.empty());
                        return;
                    }
                }
                pendingTrackInfoItem = audioitem;
                DialogCallback metadataListener = new Audio377657TrackInfoCallback(this, audioitem);
                if (audioitem.isAsset()) {
                    AssetMetadataTask assetmetadatatask = new AssetMetadataTask(metadataListener);
                    trackInfoTask = assetmetadatatask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music and URI a.mp3 open music/a.mp3 from the assets; a
                        // null or empty folder opens a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetmetadatatask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(path)
                        });
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio377657PlainTrackInfo(this, audioitem));
                        }
                        return;
                    }
                }
                FileInfoLoader fileinfoloader = new FileInfoLoader(metadataListener);
                trackInfoTask = fileinfoloader;
                fileinfoloader.execute(new String[]{
                        audioitem.uri
                });
                return;
            }
            // With no pending item, as after a cancel, the progress dialog is closed with a toast.
            if (handler != null) {
                handler.post(new Audio377657TrackInfoUnavailable(this));
            }
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes, so the menu reflects
     * changes made with the indicator buttons.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        if (menuitem != null) {
            submenu = menuitem.getSubMenu();
            if (submenu != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = submenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            submenu = menuitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int j = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ALL_TRACKS:
                        j = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        j = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                menuitem = submenu.findItem(j);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage permission answer for request codes 1 to 3 and, on a grant (0 is
     * PERMISSION_GRANTED), sets the parked track as ringtone (1), notification (2) or alarm (4)
     * sound. The pending fields are cleared for every request code, granted or not.
     */
    public void onRequestPermissionsResult(int i, String[] astring, int ai[]) {
        switch (i) {
            default:
                super.onRequestPermissionsResult(i, astring, ai);
                break;

            case 1:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;

            case 2:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;

            case 3:
                if (ai.length > 0 && ai[0] == 0) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, returning to the screen repeats the step the manager last
     * finished: EXPANDED expands again and SAVED reloads with a 24-hour maximum age, while other
     * statuses do nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (isPlaylistExpandable) {
            AdManager.resumeAds();
            PlaylistStatus playliststatus = Audio377657_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog fields, refresh flags and title under the keys onCreate reads back.
     * The dialog's scroll offset is captured only while it shows; otherwise no offset is stored
     * and onCreate restores 0.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", isShowingTrackInfo);
        if (isShowingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", isProgressShowing);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", isPlaylistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is active or pending, and
     * registers the service, ringtone and playlist manager receivers once each with the local
     * broadcast manager; onStop undoes both. refreshPlaybackUi then shows what is known so far,
     * and onServiceConnected refreshes again once bound.
     */
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!isServiceBound && !isBindPending) {
            isBindPending = true;
            Intent intent = new Intent("com.obmeren.badshahheartless.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmeren.badshahheartless.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter;
            intentfilter = new IntentFilter("com.obmeren.badshahheartless.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.obmeren.badshahheartless.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.obmeren.badshahheartless.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.obmeren.badshahheartless.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.obmeren.badshahheartless.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentfilter;
            intentfilter = new IntentFilter("com.obmeren.badshahheartless.SetRingtoneService.RINGTONE_SET");
            intentfilter.addAction("com.obmeren.badshahheartless.SetRingtoneService.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentfilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentfilter;
            intentfilter = new IntentFilter("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter.addAction("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter.addAction("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter.addAction("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter.addAction("com.obmeren.badshahheartless.Audio377657.PlaylistManager.broadcast.ERROR");
            intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentfilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds the service, unregisters the three receivers and drops cached views so
     * that onStart looks them up again.
     */
    protected void onStop() {
        super.onStop();
        if (isPlaylistExpandable && !Audio377657_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is unbound too, since bindService already registered the connection.
        if (isServiceBound || isBindPending) {
            unbindService(playerConnection);
            isServiceBound = false;
            isBindPending = false;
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
     * i is the toolbar color, or -1 when there is none; j is handed to applyToolbarTheme, where -1
     * means taking colors from the theme.
     */
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            toolbarColor = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(j);
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Called by the track-info callbacks Audio377657StreamInfoCallback to
    // Audio377657PlainTrackInfo.
    static void showTrackInfo(Audio377657 activity, AudioItem item, LoadResult result) {
        activity.showDetail(item, result);
    }

    /**
     * These static accessors let the track-info callback classes clear or reset this activity's
     * fetch state.
     */
    static void clearTrackInfoTask(Audio377657 activity) {
        activity.trackInfoTask = null;
    }

    static void resetTrackInfoScroll(Audio377657 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingTrackInfoItem(Audio377657 activity) {
        activity.pendingTrackInfoItem = null;
    }

    private static boolean enabledFlag = true;
    /**
     * Shared ParentChecker asked by isParentReachable.
     */
    private static com.obmeren.badshahheartless.AndromoActivity.ParentChecker parentChecker = new com.obmeren.badshahheartless.AndromoActivity.ParentChecker();
    int appLabelId;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Audio377657.CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle; compared with no_track and saved as StatusText.
     */
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URI compared by isDifferentHtml; volatile, so a value written on one thread is seen by the
     * others.
     */
    volatile String lastBad7Html;
    /**
     * True while a refresh animation has been requested but the menu item did not exist yet.
     */
    private boolean isProgressShowing;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Item whose info is being fetched, cleared when the dialog shows or the fetch is cancelled,
     * and saved across recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Loader for the info dialog, cancelled with the progress dialog or in onDestroy.
     */
    LoadTask trackInfoTask;
    boolean isShowingTrackInfo;
    private Playlist playlist;
    private PlayerType streamType;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Request code (1 to 3) and track position parked while a permission grant is pending; -1 when
     * none is.
     */
    private int pendingRequestCode;
    private int pendingRingtoneType;
    private Toast toast;
    /**
     * Icon tints set by applyToolbarTheme: the active color for controls and text, the inactive
     * one for the shuffle and repeat indicators while off.
     */
    private int activeIconColor;
    private int inactiveIconColor;
    private ServiceConnection playerConnection;
    /**
     * isServiceBound is set by onServiceConnected, while isBindPending marks a bindService call
     * not yet undone, so onStart binds only once and onStop unbinds even before the connection
     * arrives.
     */
    private boolean isServiceBound;
    private boolean isBindPending;
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareMenu;
    private ServiceConnection cacheConnection;
    private boolean isCacheBound;
    private AudioCacheController ringtoneConnectionHolder;
    private int toolbarColor;
    private boolean blinkOn;
    private Blinker blinkController;
    /**
     * Scroll offset of the info dialog, stored while it shows and restored by onPrepareDialog.
     */
    int trackInfoScrollY;
    private final Handler handler;
    private int displayRotation;
    /**
     * Whether the playlist comes from the manager rather than straight from resources; it decides
     * saving in onStop and reloading in onRestart.
     */
    private boolean isPlaylistExpandable;
    /**
     * autoPlayPending asks for track 0 and autoPlayTrackIndex, -1 when unset, for a given track;
     * refreshList or onServiceConnected runs whichever is set once both a list and the service
     * exist.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex;
    private boolean isRetainingInstance;
    /**
     * Self-reposting position updater created in the constructor.
     */
    private Runnable progressUpdater;
}
