/*
 * Checks Playlist and its nested builder and file types directly, with no service involved. The
 * tests cover building from arrays and resources, moving the current index under repeat and
 * shuffle modes, index lookups and comparisons, and saving to and loading from a private file.
 * threeTracks supplies a fixed list of one asset, one remote and one stream track in folder
 * Audio1/playlist, which the later tests start from or compare against. Fresh copies of it are
 * compared to show which checks look at content and which do not.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new instance, so two calls give equal content in distinct objects.
     */
    static Playlist threeTracks() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Title");
        builder.storageKey = "Audio1/playlist";
        return builder.addTracks(new String[]{"a.mp3", "b.mp3", "http://localhost:8765/1/stream"},
                new String[]{"A", "B", "S"}, new String[]{"", "", ""},
                new String[]{"asset", "remote", "stream"}).build();
    }

    @Test
    public void builderTurnsTheTrackArraysIntoTracksOfTheirTypesInTheStorageFolder() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio377524_track_types, R.array.Audio377524_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "Audio377524/playlist_844566_686881_377524";
        builder.playlistId = "Audio377524";
        // fromResources reads files, titles, descriptions and types from four array resources; the
        // screen's arrays give four tracks.
        Playlist playlist = builder.fromResources(context, R.array.Audio377524_track_files,
                R.array.Audio377524_track_titles, R.array.Audio377524_track_descriptions,
                R.array.Audio377524_track_types).build();
        assertEquals(4, playlist.size());
        assertEquals("Audio377524", playlist.id);
        assertEquals("Audio377524/playlist_844566_686881_377524", playlist.folder);
        // Track 1 is an asset, track 2 a cacheable file, and track 3 a live stream that is not
        // cacheable.
        assertTrue(playlist.getItem(1).isAsset());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isCacheable());

        // A builder cancelled before build returns null even though tracks were added.
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("list", "Title");
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[]{"a"}, new String[]{"A"}, new String[]{""},
                new String[]{"asset"}).build());
    }

    @Test
    public void advanceStopsAtTheEndUnlessRepeatingAllAndPreviousLikewise() {
        Playlist playlist = threeTracks();
        // On a fresh list the first advance lands on index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last index with no repeat, advance refuses and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing from 2 wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, previous at index 0 stays at 0.
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndIsNotRepeatedOnTheSameList() {
        String[] files = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        Playlist playlist = AudioServiceTest.playlist("list", "asset", files);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // The cap of 20 ends the loop even if advance never returns false; ten tracks should give
        // exactly ten steps, each to a different index.
        for (int i = 0; i < 20 && playlist.advance(Playlist.AdvanceReason.MANUAL); i++)
            played.add(playlist.getCurrentIndex());
        assertEquals(10, played.size());
        assertEquals(10, new HashSet<>(played).size());
        // Display order again has odds of 1 in 10!.
        assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), played);
        // A list has the same order as itself but not as an unshuffled three-track list.
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(threeTracks().hasSameOrder(playlist));
    }

    @Test
    public void indexChecksRejectMissingTracks() {
        Playlist playlist = threeTracks();
        // Valid indices for three tracks are 0 to 2; -1 and 3 fail, and getItem(3) returns null
        // rather than throwing.
        assertFalse(playlist.isValidIndex(-1));
        assertFalse(playlist.isValidIndex(3));
        assertNull(playlist.getItem(3));
        assertFalse(playlist.isCurrentIndex(-1));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.isCurrentIndex(1));
        assertEquals(-1, playlist.indexOfUri("c.mp3"));
        // indexOf finds a track taken from a separately built copy, so it matches an equal track,
        // not only the same object.
        assertEquals(2, playlist.indexOf(threeTracks().getItem(2)));
        // isSameAs holds for a separately built copy with the same tracks, while sameAs does not.
        assertTrue(playlist.isSameAs(threeTracks()));
        assertFalse(playlist.sameAs(threeTracks()));
    }

    @Test
    public void savedPlaylistLoadsBackFromAPrivateFile() throws Exception {
        Playlist playlist = threeTracks();
        // Current index 1 and ONE_TRACK are set so the round trip can be seen to keep them, along
        // with the folder.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        new Playlist.PlaylistFile(playlist).save(context, "list.json");

        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        reader.load(context, "list.json");
        Playlist loaded = reader.getPlaylist(context);
        assertFalse(reader.isFailed());
        // The reader's timestamp must fall within 60000 ms of now.
        assertTrue(System.currentTimeMillis() - reader.timestamp < 60000);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals("Audio1/playlist", loaded.folder);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
    }

    @Test
    public void missingFileThrowsAndBadContentOrCancelLeavesNoPlaylist() throws Exception {
        try {
            // A missing file throws FileNotFoundException instead of marking the reader failed.
            new Playlist.PlaylistFile().load(context, "missing.json");
            throw new AssertionError("no FileNotFoundException");
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
        // Unparsable content does not throw; the reader records the failure instead.
        reader.load(context, "bad.json");
        assertTrue(reader.isFailed());

        new Playlist.PlaylistFile(threeTracks()).save(context, "list.json");
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // A reader marked CANCELLED before load stays cancelled, even though list.json exists and
        // holds a valid list.
        cancelled.state = Playlist.PlaylistFile.FileState.CANCELLED;
        cancelled.load(context, "list.json");
        assertTrue(cancelled.isCancelled());
    }
}
