/*
 * Drives SoundboardService with soundboard actions through a ServiceController and inspects its
 * MediaPlayer, audio focus and position under Robolectric's shadows. Each test first registers a
 * fake sound of 5000 ms, so a play prepares at once and runs well past the 400 ms of looper time
 * advanced. The first test checks that a repeat PLAY reuses and rewinds the player, and that STOP
 * gives up the very focus request it made. The second plays a bare URL, then pauses and resumes
 * it.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Prefix for the soundboard's own actions, separate from the audio.action names AudioService
     * uses.
     */
    private static final String ACTION = "com.obmeren.badshahheartless.soundboard.action.";

    @Test
    public void playWhilePlayingRestartsTheSoundAndFocusIsAbandonedWithItsRequest() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioServiceTest.URL1),
                new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        service.setPlaylist(AudioServiceTest.playlist("sounds", "remote", AudioServiceTest.URL1));
        Intent play = new Intent(ACTION + "PLAY").putExtra("com.obmeren.badshahheartless.extra.TRACK_INDEX", 0);
        controller.withIntent(play).startCommand(0, 1);
        // 400 ms of looper time moves the playing sound to position 400.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        MediaPlayer player = service.player;
        assertEquals(400, player.getCurrentPosition());

        // A second PLAY for the same index while it plays keeps the same player and seeks back to
        // 0 instead of preparing a new one.
        controller.withIntent(play).startCommand(0, 2);
        assertSame(player, service.player);
        assertEquals(0, player.getCurrentPosition());
        assertTrue(player.isPlaying());

        ShadowAudioManager audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        // The last request the audio manager shadow recorded is the service's own focusRequest
        // object.
        assertSame(service.focusRequest, audio.getLastAudioFocusRequest().audioFocusRequest);
        controller.withIntent(new Intent(ACTION + "STOP")).startCommand(0, 3);
        // STOP abandons that same request object and sets the service's focus state back to
        // NoFocus.
        assertSame(service.focusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
    }

    @Test
    public void aPausedUrlSoundResumesWherePaused() {
        String url = "http://localhost:8765/sb/bell.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        // The URL action plays the intent's data URI under the given title, with no playlist set.
        controller.withIntent(new Intent(ACTION + "URL").setData(android.net.Uri.parse(url))
                .putExtra("com.obmeren.badshahheartless.extra.TITLE", "Bell")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Bell", service.getTrackTitle());
        controller.withIntent(new Intent(ACTION + "PAUSE_IF_PLAYING")).startCommand(0, 2);
        assertTrue(service.isPaused());

        // PLAY_IF_PAUSED resumes at the paused position of 400 rather than restarting from 0.
        controller.withIntent(new Intent(ACTION + "PLAY_IF_PAUSED")).startCommand(0, 3);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());
    }
}
