/*
 * Plays a playlist through one MediaPlayer at a time and reports each change by local broadcast. A
 * play request flows through handlePlay, play and prepare, which builds a Player and prepares it
 * asynchronously; Player.onPrepared then reaches onPrepared and startPlayer, and onCompletion
 * either replays, advances or stops. playbackState is mirrored into the playlist's playerState and
 * drives the notification, the foreground status and audio focus. Playlist managers' workers reach
 * the running service only through the static instance, on the main thread, which hands a loaded
 * list to a play request left waiting in pendingPlay.
 */
package com.obmeren.badshahheartless;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Background player of a playlist. The screens bind to it (action START), hand it their playlist and
 * send it the play, pause, stop, skip and rewind actions; it answers with local broadcasts
 * (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED, ERROR) and shows a
 * notification whose buttons send the same actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepare until the player starts; only Playing keeps the service in the
     * foreground.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Whether this service currently holds audio focus, so requests and abandons are not repeated.
     */
    enum AudioFocus { Focused, NoFocus }

    interface PlayerCommands {
        /**
         * SEEK_TO is the only command; Player.supports gives the same answer for any command.
         */
        enum Command { SEEK_TO }
    }

    private static final String PREFIX = "com.obmeren.badshahheartless.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * Carries a PendingIntent that asks a playlist manager to load the list named by PLAYLIST_ID.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /**
     * Channel for the playback notification, created in updateNotification on API 26 and later.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running instance, which the playlist managers' statics reach (main thread only). */
    private static AudioService instance;

    /**
     * Changed only through setPlaybackState, which also copies it to the playlist and broadcasts
     * it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null when no track is loaded; prepare replaces it and releasePlayer clears it.
     */
    Player player;
    FocusListener focusChangeListener;
    /**
     * Focused only after a request was granted; see requestAudioFocus and abandonAudioFocus.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    /** Track played when a play request names none and the list has no current track. */
    public int startIndex;

    private Playlist playlist;
    private AudioItem currentItem;
    private AudioFocusRequest audioFocusRequest;
    /**
     * Used here only for track metadata in updateMetadata, and released in onDestroy.
     */
    private MediaSession mediaSession;
    /** A play request waiting for its playlist from the playlist manager. */
    private Intent pendingPlay;

    /** The MediaPlayer in use, with what it can do in its current state. */
    final class Player extends MediaPlayer implements MediaPlayer.OnPreparedListener {
        /**
         * A live stream never reports seek support or a duration.
         */
        private final boolean live;
        /**
         * Set once onPrepared fires; until then position, duration and seeking report unknown.
         */
        private boolean prepared;

        Player(boolean live) {
            this.live = live;
            // The Player is its own prepared listener so it can mark itself prepared before the
            // service reacts.
            setOnPreparedListener(this);
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // prepared is set first so getDuration, called from the service's onPrepared, already
            // sees it.
            AudioService.this.onPrepared(mp);
        }

        /** A live stream can't seek; nothing can before it is prepared. */
        boolean supports(PlayerCommands.Command command) {
            // The command is not examined, because seeking is the only command there is.
            return prepared && !live;
        }
    }

    /** Requests and abandons audio focus, and pauses or resumes on focus changes. */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up when the listener is built in onCreate.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        private boolean resumeOnGain;

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only when the transient-loss branch below paused a track that was
                // playing.
                if (resumeOnGain)
                    playIfPaused(new Intent(getPlayAction()));
                // Cleared after any gain so an old pause is not resumed by a later gain.
                resumeOnGain = false;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses and gives up focus, and a later gain will not resume.
                resumeOnGain = false;
                pause(true);
            } else {
                // Any other change, such as a transient loss or ducking, pauses but keeps focus
                // and remembers whether to resume on gain.
                resumeOnGain = isPlaying();
                pauseIfPlaying();
            }
        }

        boolean requestFocus(AudioFocusRequest request) {
            // Used from API 26 on; true only when the request was granted at once.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusRequest(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestStreamFocus(int streamType) {
            // The pre-API-26 form, asking full focus for the given stream with this listener.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /** Called by a playlist manager's worker after a fresh load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Can be called on a worker thread; postArrival moves the work to the main thread.
        postArrival(playlist, false);
    }

    /** Called by a playlist manager's worker after an expansion, with the list from before it. */
    public static void onPlaylistExpanded(Playlist playlist) {
        postArrival(playlist, true);
    }

    private static void postArrival(final Playlist playlist, final boolean expanded) {
        // Posted to the main looper because instance is only touched there; a list that arrives
        // after the service is gone is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null)
                    instance.playlistArrived(playlist, expanded);
            }
        });
    }

    /**
     * A waiting play request gets its loaded playlist. After an expansion the manager saves the
     * expanded list next, so the load is asked for once more and runs after that save.
     */
    private void playlistArrived(Playlist arrived, boolean expanded) {
        // Ignores arrivals when nothing waits or the list's id differs from the waiting request's
        // PLAYLIST_ID.
        if (pendingPlay == null || arrived == null || arrived.id == null
                || !arrived.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID)))
            return;
        Intent play = pendingPlay;
        if (expanded) {
            // The load intent is sent before the extra is removed, since sendLoadIntent reads it;
            // once it is removed, a further expansion sends no new load and the request keeps
            // waiting for a fresh load.
            sendLoadIntent(play);
            play.removeExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            return;
        }
        // Cleared and the list set before handlePlay, so the ids now match and handlePlay plays
        // instead of parking the request again.
        pendingPlay = null;
        setPlaylist(arrived);
        handlePlay(play);
    }

    private void sendLoadIntent(Intent play) {
        // With no load intent nothing is sent and the request just waits; a cancelled intent drops
        // the waiting request.
        PendingIntent loadIntent = play.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        try {
            if (loadIntent != null)
                loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static reference lets postArrival reach this service.
        instance = this;
        focusChangeListener = new FocusListener();
        mediaSession = new MediaSession(this, "AudioService");
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        mediaSession.release();
        // Cleared only if it still points here, so a newer instance set by its own onCreate is
        // kept.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /** START only binds; the other actions are those of the getters. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no action; unknown actions are ignored,
        // and START_NOT_STICKY keeps the system from restarting the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action))
            handlePlay(intent);
        else if (getPauseAction().equals(action))
            pause(true);
        else if (getStopAction().equals(action))
            stopPlayback();
        else if (getSkipAction().equals(action))
            skip();
        else if (getRewindAction().equals(action))
            rewind();
        return START_NOT_STICKY;
    }

    /**
     * These action strings are shared by onStartCommand, the notification buttons and the
     * focus-resume intent.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching playback, so the current track keeps playing.
        this.playlist = playlist;
    }

    /** With true, a stopped service starts playing its list at startIndex. */
    public void setAutoStart(boolean autoStart) {
        // Does nothing unless stopped with a valid startIndex; passing false never stops playback.
        if (autoStart && isStopped() && playlist != null && playlist.isValidIndex(startIndex))
            play(startIndex);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Playing a track that comes over the network. */
    public boolean isStreaming() {
        // A paused or preparing remote track does not count.
        return isPlaying() && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        // Preparing and Paused both count as having a track.
        return currentItem != null && !isStopped();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        if (currentItem == null)
            return "";
        // Falls back to the URI when the item has no title.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // A prepared live stream still reports its position.
        return player != null && player.prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (a live stream has none). */
    public int getDuration() {
        return player != null && player.supports(PlayerCommands.Command.SEEK_TO) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Ignored when seeking is unsupported; the broadcast carries the requested position, not
        // one read back from the player.
        if (player != null && player.supports(PlayerCommands.Command.SEEK_TO)) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Modes live on the playlist, so without one the defaults OFF and SEQUENTIAL are reported
        // and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the list (else its current track, else startIndex). The track already
     * playing goes on; a paused one resumes. A request for another playlist (PLAYLIST_ID) waits
     * while PLAYLIST_LOAD_INTENT has its manager load that list.
     */
    void handlePlay(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A differing playlist id parks the intent in pendingPlay; playlistArrived resumes it once
        // that list is loaded.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlay = intent;
            sendLoadIntent(intent);
            return;
        }
        if (playlist == null || playlist.size() == 0)
            return;
        // Example: with five tracks, current index 2 and no TRACK_INDEX, -1 is invalid so index
        // becomes 2; an index of 7 falls back the same way.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        // When neither the current index nor startIndex is valid, the request is dropped.
        if (!playlist.isValidIndex(index))
            return;
        // Compares by type, URI and title rather than identity, so an equal item counts as the
        // same track; a Preparing track is left to finish preparing.
        if (!isStopped() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (isPaused())
                startPlayer();
            return;
        }
        play(index);
    }

    /** Plays the URL in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        // A null data URI is ignored; the item is REMOTE and outside the list, so onCompletion
        // stops after it unless the list's current item matches it.
        if (intent.getDataString() != null)
            prepare(new AudioItem(intent.getDataString(), intent.getStringExtra(EXTRA_TITLE), null,
                    AudioItem.Type.REMOTE));
    }

    /** Resumes the paused current sound where it was, whether or not it came from the playlist. */
    void playIfPaused(Intent intent) {
        // Resumes only from Paused; Preparing and Stopped are left as they are.
        if (isPaused())
            startPlayer();
    }

    /** Pauses and keeps audio focus, so a transient focus loss can resume. */
    void pauseIfPlaying() {
        // Does nothing unless Playing.
        if (isPlaying())
            pause(false);
    }

    void pause(boolean abandonFocus) {
        // Only Playing can pause, so player is non-null here; a Preparing track is not
        // interrupted.
        if (!isPlaying())
            return;
        player.pause();
        setPlaybackState(PlaybackState.Paused);
        onPlaybackPaused();
        if (abandonFocus)
            abandonAudioFocus();
    }

    /**
     * Runs for the stop action, on every error and when a completion has no next track.
     */
    void stopPlayback() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        onPlaybackStopped();
        // stopSelf ends the started state; bound clients keep the service alive until they unbind.
        stopSelf();
    }

    /** Next track by the list's shuffle and repeat modes; past the end nothing changes. */
    void skip() {
        // Plays only when advance reports a new current index.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
            play(playlist.getCurrentIndex());
    }

    /** Previous track. */
    void rewind() {
        // An empty list does nothing.
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            if (playlist.isValidIndex(playlist.getCurrentIndex()))
                play(playlist.getCurrentIndex());
        }
    }

    private void play(int index) {
        // Sets the current index first so onCompletion can match currentItem against the list's
        // current item.
        playlist.setCurrentIndex(index);
        prepare(playlist.getItem(index));
    }

    private void prepare(AudioItem item) {
        // The old player is released before the new one is made, so at most one exists.
        releasePlayer();
        // currentItem is set before the broadcasts so receivers querying getCurrentItem or
        // getTrackTitle see the new track.
        currentItem = item;
        player = new Player(item.type.isLiveStream());
        player.setAudioAttributes(getAudioAttributes());
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setPlaybackState(PlaybackState.Preparing);
        onTitleChanged(getTrackTitle());
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist folder: folder songs and uri a.mp3 give
                // songs/a.mp3; with no folder the uri is used alone.
                String folder = playlist != null && playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" : "";
                AssetFileDescriptor fd = getAssets().openFd(folder + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor is closed once the player has taken the data source.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; Player.onPrepared later continues through onPrepared and
            // startPlayer.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A source that fails to open reports through onError, which stops playback and
            // broadcasts ERROR.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // Nulled so getPosition and getDuration report -1.
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs after the Player marked itself prepared, so a seekable track sends its duration and
        // a live stream sends -1.
        updateMetadata(getTrackTitle(), getDuration());
        startPlayer();
    }

    void startPlayer() {
        // Asked on each start, but a new request is made only when focus is not already held.
        requestAudioFocus();
        player.start();
        // Skipping the state change when already Playing avoids a repeated STATE_CHANGED
        // broadcast; the notification is still refreshed.
        if (!isPlaying())
            setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
    }

    /** At a track's end: the same track again (ONE_TRACK), else the next one, else stop. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // Only a track that is still the list's current item leads on; a playUrl track, or a list
        // whose current item has changed, stops instead.
        if (playlist != null && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            // ONE_TRACK replays the same index without calling advance; otherwise a false advance
            // falls through to stopPlayback.
            if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK || playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
                return;
            }
        }
        stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The message is built from the title before playback stops.
        String message = getString(R.string.audio_error_playing, getTrackTitle());
        stopPlayback();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    void setPlaybackState(PlaybackState state) {
        // Copies the state to the current playlist; with no playlist only the field and the
        // broadcast change.
        playbackState = state;
        if (playlist != null)
            playlist.playerState = state;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // The default category is added, so a receiver's filter must list CATEGORY_DEFAULT to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void onPlaybackStarted() {
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    protected void onPlaybackPaused() {
        updateNotification(getTrackTitle());
    }

    /** Between tracks the service leaves the foreground until the next one starts. */
    protected void onPlaybackCompleted() {
        stopForeground(false);
    }

    protected void onPlaybackStopped() {
        // stopForeground(true) removes a foreground notification; cancel also removes one posted
        // by notify while paused.
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
    }

    protected void onTitleChanged(String title) {
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", title));
    }

    /** Title and duration (ms) of the track for the media session. */
    protected void updateMetadata(String text, long value) {
        // For a live stream, the duration -1 is passed on as it is.
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, text)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, value).build());
    }

    /**
     * The same id serves startForeground, notify and cancel, so all three act on one notification.
     */
    int getNotificationId() {
        return 3;
    }

    int getPendingIntentRequestCode() {
        return 4;
    }

    /** Shows the text with previous, play or pause, next and stop buttons; foreground while playing. */
    void updateNotification(String text) {
        // Recreating an existing channel leaves it as it is, so the call is repeated on each
        // update.
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(text)
                .setOngoing(isPlaying())
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous),
                        actionIntent(getRewindAction(), 0));
        // The middle button toggles, showing pause while playing and play otherwise, both with
        // offset 1.
        if (isPlaying())
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause),
                    actionIntent(getPauseAction(), 1));
        else
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play),
                    actionIntent(getPlayAction(), 1));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next),
                        actionIntent(getSkipAction(), 2))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop),
                        actionIntent(getStopAction(), 3));
        // playlist.id is used as an activity class name; a tap opens that activity with
        // fromNotification set.
        if (playlist != null && playlist.id != null)
            builder.setContentIntent(PendingIntent.getActivity(this, getPendingIntentRequestCode(),
                    new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true),
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        // Only playing keeps the service in the foreground; otherwise the notification stays but
        // can be dismissed, since it is not ongoing.
        if (isPlaying()) {
            startForeground(getNotificationId(), builder.build());
        } else {
            stopForeground(false);
            manager.notify(getNotificationId(), builder.build());
        }
    }

    private PendingIntent actionIntent(String action, int offset) {
        // Request codes are 4 + 1 + offset, giving 5 to 8, apart from the content intent's 4, so
        // FLAG_UPDATE_CURRENT never overwrites one button's intent with another.
        return PendingIntent.getService(this, getPendingIntentRequestCode() + 1 + offset,
                new Intent(action, null, this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    private static int immutable() {
        // FLAG_IMMUTABLE exists from API 23; before that no flag is added.
        return Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * Media and music attributes, shared by the player and the focus request.
     */
    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Built once, so requesting and abandoning focus use the same request. */
    AudioFocusRequest getAudioFocusRequest() {
        // The builder needs API 26, and only the API 26 branches call this.
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusChangeListener).build();
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // Skipped when focus is already held; audioFocus changes only when the request is granted.
        if (audioFocus != AudioFocus.Focused && focusChangeListener != null && (Build.VERSION.SDK_INT >= 26
                ? focusChangeListener.requestFocus(getAudioFocusRequest())
                : focusChangeListener.requestStreamFocus(AudioManager.STREAM_MUSIC)))
            audioFocus = AudioFocus.Focused;
    }

    void abandonAudioFocus() {
        // Only held focus is abandoned, and audioFocus is reset only when the system confirms.
        if (audioFocus == AudioFocus.Focused && focusChangeListener != null && (Build.VERSION.SDK_INT >= 26
                ? focusChangeListener.abandonFocusRequest(getAudioFocusRequest())
                : focusChangeListener.abandonFocus()))
            audioFocus = AudioFocus.NoFocus;
    }
}
