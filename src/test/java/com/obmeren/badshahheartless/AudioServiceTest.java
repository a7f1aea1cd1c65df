/*
 * Drives AudioService under Robolectric by feeding it intents through a ServiceController, then
 * checks both its getters and the state names it broadcasts locally. setUp does three things: it
 * registers fake media for the two URLs and the bundled asset so ShadowMediaPlayer can prepare
 * them, it records every STATE_CHANGED or ERROR broadcast into received, and it binds to reach the
 * service instance. Each test installs a playlist and then calls send or play. Both start a
 * command and drain the main looper, so playback work and broadcasts land before the asserts.
 * Timed steps use idleFor so a 1000 ms track can reach its end.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix for the service's actions, extras and broadcast names.
     */
    static final String P = "com.obmeren.badshahheartless.";
    /**
     * Asset folder that holds track1.mp3; used as a playlist's storage key so a relative asset
     * name resolves under it.
     */
    static final String FOLDER = "Audio377524/playlist_844566_686881_377524";
    /**
     * Both URLs get a 1000 ms duration in setUp; URL1 is also reused by SoundboardServiceTest.
     */
    static final String URL1 = "http://localhost:8765/1/track1.mp3";
    static final String URL2 = "http://localhost:8765/1/track2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * In arrival order, the state name of each STATE_CHANGED broadcast or the message of each
     * ERROR broadcast.
     */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() throws IOException {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so prepare
        // finishes at once and completion fires after 1000 ms of looper time.
        for (String url : new String[]{URL1, URL2})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A bundled asset plays from the app's package at its offset there.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The transform is set before toDataSource runs on the asset's descriptor, so the key
        // registered here is built the same way as the one the service's player produces for that
        // asset.
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/track1.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset.getFileDescriptor(),
                    asset.getStartOffset(), asset.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A state broadcast carries extra.STATE; when it is absent the intent is an error
                // broadcast, so its message is recorded instead.
                String state = intent.getStringExtra(P + "extra.STATE");
                received.add(state != null ? state : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
        // The service is created before binding; onBind returns a ServiceBinder whose
        // serviceReference yields the AudioService that the tests call directly.
        controller = Robolectric.buildService(AudioService.class).create();
        service = (AudioService) ((ServiceBinder) controller.get()
                .onBind(new Intent(P + "audio.action.START"))).serviceReference.get();
    }

    /**
     * Files double as titles and descriptions, and all tracks share one type; e.g.
     * playlist("list", "remote", URL1, URL2) gives two remote tracks with URL1 at index 0.
     */
    static Playlist playlist(String id, String type, String... files) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
        String[] types = new String[files.length];
        Arrays.fill(types, type);
        return builder.addTracks(files, files, files, types).build();
    }

    /**
     * Delivers the intent with start id 1, then idles the main looper so work the service posts
     * and the local broadcasts it sends run before the caller asserts.
     */
    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", index));
    }

    @Test
    public void playsATwoTrackListAndMovesOnAtCompletionAndOnSkip() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Title");
        // The storage key makes the relative name track1.mp3 resolve under FOLDER, where setUp
        // registered its media.
        builder.storageKey = FOLDER;
        service.setPlaylist(builder.addTracks(new String[]{"track1.mp3", URL2}, new String[]{"1", "2"},
                new String[]{"", ""}, new String[]{"asset", "remote"}).build());
        service.startIndex = 0;
        service.setAutoStart(false);
        play(0);
        assertEquals("track1.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // 1000 ms of looper time reaches the end of the 1000 ms first track, so the service moves
        // to the second track by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(URL2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Rewind from the second track returns to the first, and skip moves forward again; each
        // restart broadcasts Preparing then Playing.
        send(new Intent(service.getRewindAction()));
        assertEquals("track1.mp3", service.getCurrentItem().uri);
        send(new Intent(service.getSkipAction()));
        assertEquals(URL2, service.getCurrentItem().uri);

        // The last track's end stops a list that doesn't repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Nine states: two for each of the four starts (play, completion, rewind, skip), then
        // Stopped at the second track's end.
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), received);
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        service.setPlaylist(playlist("list", "remote", URL1, URL2));
        play(1);
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        // Playing the paused index again resumes it, so only Playing follows Paused, with no new
        // Preparing.
        play(1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), received);
    }

    @Test
    public void notificationButtonsSendTheServiceActions() {
        service.setPlaylist(playlist("list", "remote", URL1, URL2));
        play(0);
        // The foreground notification carries four buttons; the asserts below show that index 1
        // pauses and index 2 skips.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(4, notification.actions.length);
        // Replays the intent saved inside the button's PendingIntent through the service's start
        // path.
        send(shadowOf(notification.actions[1].actionIntent).getSavedIntent());
        assertTrue(service.isPaused());
        send(shadowOf(notification.actions[2].actionIntent).getSavedIntent());
        assertEquals(URL2, service.getCurrentItem().uri);
    }

    @Test
    public void playForAnotherListLoadsItThroughItsManagerAndPlaysWhenLoaded() {
        // The current list has id other, so a PLAY for list cannot be served from it.
        service.setPlaylist(playlist("other", "remote", URL1));
        Intent load = new Intent("load").setClassName(app, "Manager");
        // Track index 1 must wait until the requested list arrives; the load PendingIntent targets
        // a service named Manager with action load.
        send(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "list")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
        // The service fired the load intent and stays stopped while the list is missing.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static; the idle lets its work on the main looper reach the service,
        // which adopts the list and plays the pending index 1, URL2.
        AudioService.onPlaylistLoaded(playlist("list", "remote", URL1, URL2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("list", service.getPlaylist().id);
        assertEquals(URL2, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void missingAssetStopsWithAnError() {
        // missing.mp3 has no registered media and no asset file, so preparation fails; Stopped
        // follows Preparing and the error broadcast names the track.
        service.setPlaylist(playlist("list", "asset", "missing.mp3"));
        play(0);
        assertEquals(Arrays.asList("Preparing", "Stopped", "Unable to play missing.mp3"), received);
    }
}
