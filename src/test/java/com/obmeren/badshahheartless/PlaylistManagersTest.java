/*
 * Runs the same three scenarios against each generated playlist manager, an IntentService, by
 * building intents from the manager's screen name and handling them one at a time. The constructor
 * takes that screen name and the action prefix from the class's simple name. listen records every
 * local broadcast the manager sends under that prefix, and handle reduces each one to the part
 * after the prefix. The first test chains AudioService's load request into LOAD, then EXPAND and
 * SAVE, and expects the playlist to carry over between separate handle calls. The other two tests
 * check the status a failed LOAD reports.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Each playlist manager driven through its own intents: LOAD of a saved file, LOAD of a missing
 * one, and EXPAND from the track arrays followed by SAVE.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extras share one PlaylistManager prefix, while actions and broadcasts use the per-screen
     * prefix built in the constructor.
     */
    private static final String EXTRA = "com.obmeren.badshahheartless.PlaylistManager.extra.";

    /**
     * Each row is {simple name, class}; the name labels the run and feeds the constructor's screen
     * parsing.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (Class<?> c : Arrays.asList(Audio377524_PlaylistManager.class,
                Audio377538_PlaylistManager.class, Audio377550_PlaylistManager.class,
                Audio377560_PlaylistManager.class, Audio377571_PlaylistManager.class,
                Audio377580_PlaylistManager.class, Audio377591_PlaylistManager.class,
                Audio377602_PlaylistManager.class, Audio377657_PlaylistManager.class,
                Audio377676_PlaylistManager.class)) {
            managers.add(new Object[] {c.getSimpleName(), c});
        }
        return managers;
    }

    private final Class<? extends IntentService> manager;
    private final String screen;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast intents in arrival order, cleared at the start of each handle call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String name, Class<?> manager) {
        this.manager = (Class<? extends IntentService>) manager;
        // Text before the first underscore, e.g. Audio377524 from Audio377524_PlaylistManager; it
        // names both the action prefix and the resource arrays.
        this.screen = name.substring(0, name.indexOf('_'));
        this.prefix = "com.obmeren.badshahheartless." + screen + ".PlaylistManager.";
    }

    @Before
    public void listen() {
        // Listens for all five broadcast kinds under this manager's prefix, so an unexpected one
        // shows up in the recorded list.
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        // Removes the receiver so it does not outlive its test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent request(String action) {
        // Explicit intent to this manager class with a per-screen action, e.g. prefix +
        // "action.LOAD".
        return new Intent(prefix + "action." + action).setClass(app, manager);
    }

    /** Runs one intent through the manager's onHandleIntent and returns what it broadcast. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        // create, handleIntent and destroy take the manager through one full life for a single
        // intent; the idle then delivers its local broadcasts to the receiver.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Strips the prefix, leaving names such as broadcast.PLAYLIST_LOADED.
            names.add(b.getAction().substring(prefix.length()));
        }
        return names;
    }

    private int array(String name) {
        // Resolves e.g. Audio377524_track_files by name; getIdentifier gives 0 when no such array
        // exists.
        return app.getResources().getIdentifier(screen + "_" + name, "array", app.getPackageName());
    }

    @Test
    public void loadsSavedFileForAudioServiceThenExpandsAndSaves() throws Exception {
        // Writes a playlist with the screen's id and folder screen/tracks, so the later SAVE can
        // be checked for both.
        Playlist.PlaylistBuilder source = new Playlist.PlaylistBuilder(app);
        source.playlistId = screen;
        source.storageKey = screen + "/tracks";
        new Playlist.PlaylistFile(source.build()).save(app, screen + "_saved.json");

        // The player asks the manager for the playlist it is to play, and waits for it.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // This LOAD request is not sent directly; it is wrapped in the PendingIntent that the
        // player fires.
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", screen + "_saved.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
        // The player has no list with this id, so the start launches the load intent, and
        // getNextStartedService hands that request to handle.
        player.withIntent(new Intent(player.get().getPlayAction())
                .putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_ID", screen)
                .putExtra("com.obmeren.badshahheartless.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)))
                .startCommand(0, 1);
        assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"),
                handle(shadowOf(app).getNextStartedService()));
        assertEquals(screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After the manager's LOAD, the waiting player holds the screen's playlist.
        assertEquals(screen, player.get().getPlaylist().id);
        player.destroy();

        // All four track arrays of the screen are passed by resource id.
        Intent expand = request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("track_types"));
        assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED"), handle(expand));
        assertEquals(screen, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        String saved = screen + "_expanded.json";
        // The file must not exist yet, so finding it afterwards proves that SAVE wrote it.
        assertFalse(app.getFileStreamPath(saved).exists());
        assertEquals(Arrays.asList("broadcast.PLAYLIST_SAVED"),
                handle(request("SAVE").putExtra(EXTRA + "FILENAME", saved)));
        // Reading the file back shows that SAVE kept the loaded id and folder and wrote the four
        // expanded tracks, the last one a live stream.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, saved);
        Playlist written = file.getPlaylist(app);
        assertEquals(screen, written.id);
        assertEquals(screen + "/tracks", written.folder);
        assertEquals(4, written.size());
        assertEquals("Tone 1", written.getItem(0).title);
        assertTrue(written.getItem(3).type.isLiveStream());
    }

    @Test
    public void missingFileEndsNotFound() {
        // No such file exists, so LOAD reports PLAYLIST_NOT_LOADED with status NOT_FOUND.
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", screen + "_missing.json");
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load));
        assertEquals(PlaylistStatus.NOT_FOUND.name(),
                broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void fileThatIsNoPlaylistEndsErrorLoading() throws Exception {
        // Writes text that cannot be parsed as a playlist.
        try (OutputStream out = app.openFileOutput(screen + "_broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        Intent load = request("LOAD").putExtra(EXTRA + "FILENAME", screen + "_broken.json");
        assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED"), handle(load));
        // A status left at LOADING would keep the screen from ever asking for the list again.
        assertEquals(PlaylistStatus.ERROR_LOADING.name(),
                broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
