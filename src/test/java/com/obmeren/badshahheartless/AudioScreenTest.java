/*
 * Runs the same checks against each of ten audio screens. The launcher starts each screen, and
 * AppHost keeps AudioService bound and runs started services and the main looper. A screen's
 * playlist comes from string arrays named "Audio" plus its number and a suffix: parallel arrays of
 * titles, files and types indexed by track. Before the screen starts, each track's data source
 * gets a 60 s duration in the shadow player. Every action taps a view, a menu item or a
 * context-menu item, then runs the host so that service work and queued messages settle before the
 * asserts.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Each audio screen's jobs, through the launcher and the screen as the app starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    /** The screens: one line each, its number and its class. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the number used to build resource names and the class the launcher must
        // open; "Audio{0}" labels each run with its number.
        return Arrays.asList(new Object[][] {
                { "377524", Audio377524.class },
                { "377538", Audio377538.class },
                { "377550", Audio377550.class },
                { "377560", Audio377560.class },
                { "377571", Audio377571.class },
                { "377580", Audio377580.class },
                { "377591", Audio377591.class },
                { "377602", Audio377602.class },
                { "377657", Audio377657.class },
                { "377676", Audio377676.class },
        });
    }

    /**
     * Text in resource names, e.g. "377524" gives "Audio377524_track_titles".
     */
    private final String number;
    private final Class<? extends Activity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One host for the whole test, so AudioService and its state live through a screen restart.
     */
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Parallel to files and types: index i describes the same track in all three.
     */
    private String[] titles;
    private String[] files;
    /**
     * A list so that tests can find the first track of a type with indexOf; the types used are
     * "asset", "stream" and "remote".
     */
    private List<String> types;

    public AudioScreenTest(String number, Class<? extends Activity> screenClass) {
        this.number = number;
        this.screenClass = screenClass;
    }

    private int res(String type, String suffix) {
        // getIdentifier gives 0 when no such resource exists, and the reads that follow then fail.
        return app.getResources().getIdentifier("Audio" + number + suffix, type, app.getPackageName());
    }

    /** The player's data source of a track: a bundled asset is told apart by its place in the apk. */
    private DataSource source(int track) throws IOException {
        // A file, URL or stream string is its own data source.
        if (!types.get(track).equals("asset"))
            return DataSource.toDataSource(files[track]);
        // A bundled track lives under this asset folder and is found by opening its descriptor
        // within the apk.
        String folder = "Audio" + number + "/playlist_844566_686881_" + number + "/";
        try (AssetFileDescriptor fd = app.getAssets().openFd(folder + files[track])) {
            return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        }
    }

    @Before
    public void startFromTheLauncher() throws IOException {
        titles = app.getResources().getStringArray(res("array", "_track_titles"));
        files = app.getResources().getStringArray(res("array", "_track_files"));
        types = Arrays.asList(app.getResources().getStringArray(res("array", "_track_types")));
        // With this transform, a descriptor source is keyed only by its start offset. The key
        // built here therefore matches the one from the app's own opening of the same asset, and
        // it has to be set before source() is first used.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < files.length; i++)
            ShadowMediaPlayer.addMediaInfo(source(i), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created before the screen starts, so the screen's bind reaches the host's AudioService.
        host = new AppHost();
        start();
    }

    /** Taps the screen's title in the launcher and starts the screen it opens. */
    private void start() {
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String title = app.getString(res("string", "_activity_title"));
        for (int i = 0; i < list.getCount(); i++) {
            // Taps every row whose text equals the screen's title; the check below takes the first
            // activity started.
            if (title.equals(list.getItemAtPosition(i).toString()))
                list.performItemClick(null, i, i);
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The title must open this run's class.
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        // setup() creates, starts and resumes the screen.
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        screen = controller.get();
        // Delivers the screen's service starts and its bind, and empties the main looper.
        host.run();
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measures and lays out on each call, so children exist and reflect the latest adapter
        // data.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        // Null past the last child; rows() stops there.
        return recycler.getChildAt(index);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // row(i) runs twice per round, and each call lays the list out again.
        for (int i = 0; row(i) != null; i++)
            rows.add(((TextView) row(i)).getText().toString());
        return rows;
    }

    private void click(View view) {
        view.performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses the row and picks the context menu item with the given title. */
    private void contextMenu(int row, int titleRes) {
        row(row).performLongClick();
        // The context menu shows as a platform AlertDialog whose items are MenuItems.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Compares each item with the resource's text and clicks the ones that match.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(app.getString(titleRes)))
                shadowOf(menu).clickOnItem(i);
        }
        host.run();
    }

    /** Grants or refuses the app the right to write system settings. */
    private void canWriteSettings(boolean allowed) {
        // The app op decides the write-settings right: MODE_ALLOWED grants it and MODE_ERRORED
        // refuses it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The title of the default sound of the type, null when none is set. */
    private String soundTitle(int type) {
        // A default the app never set reads as null.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        if (sound == null)
            return null;
        // Reads the TITLE column of the sound's row.
        try (Cursor row = app.getContentResolver().query(sound, new String[] { MediaStore.MediaColumns.TITLE }, null, null, null)) {
            row.moveToFirst();
            return row.getString(0);
        }
    }

    private String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The text of a view of the track-info dialog, once the lookup has shown it. */
    private String trackInfo(int id) {
        // The dialog appears only after a background lookup. Checking for a support AlertDialog
        // tells it apart from the context menu's platform dialog, and waitFor keeps running the
        // host until it is showing.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void listsItsPlaylist() {
        // Every title, in order, must appear as a row.
        assertEquals(Arrays.asList(titles), rows());
    }

    @Test
    public void tappedRowPlaysThroughTheServiceAndTheControlsActOnIt() {
        AudioService service = host.audioService;
        // Tapping the first row must start it in the service and mark that row as the current one.
        click(row(0));
        assertEquals(titles[0], service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        assertEquals(titles[0], ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertTrue(row(0).isActivated());

        // Pause and play swap which button is visible.
        click(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Next goes to track 1 and previous back to track 0.
        click(screen.findViewById(R.id.next));
        assertEquals(titles[1], service.getCurrentItem().title);
        click(screen.findViewById(R.id.prev));
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The maximum is the 60000 ms duration given to the shadow player.
        assertEquals(60000, seekBar.getMax());
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getPosition());
        // 30000 ms is 30 s with no hours, so minutes 0 and seconds 30 give "0:30".
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    /** True when the shuffle and repeat-one modes show: both indicators in the active colour, repeat as repeat-one. */
    private boolean showsShuffleAndRepeatOne() {
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The play button's tint is the reference for the active colour. Both indicators must
        // share it, and the repeat indicator must be drawn from the repeat-one icon.
        return play.getColorFilter().equals(shuffle.getColorFilter()) && play.getColorFilter().equals(repeat.getColorFilter())
                && shadowOf(repeat.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp;
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowOnTheIndicatorsAndOutliveARestart() {
        assertFalse(showsShuffleAndRepeatOne());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_single);
        assertTrue(showsShuffleAndRepeatOne());
        // The menu choices have to reach the service as well as the indicators.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);

        // Tears the screen down completely. The same host and service remain, and start() opens a
        // new screen from the launcher.
        controller.pause().stop().destroy();
        host.run();
        start();
        assertTrue(showsShuffleAndRepeatOne());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws IOException {
        // The first bundled track. Tags are registered under the same data-source key the app's
        // retriever will use.
        int track = types.indexOf("asset");
        ShadowMediaMetadataRetriever.addMetadata(source(track), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Testers");
        ShadowMediaMetadataRetriever.addMetadata(source(track), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source(track), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        contextMenu(track, R.string.audio_context_menu_track_info);
        // The dialog's title is the track's title from the playlist, not a tag.
        assertEquals(titles[track], trackInfo(R.id.title_text));
        assertEquals("The Testers", trackInfo(R.id.artist_text));
        assertEquals("Tones", trackInfo(R.id.album_text));
        assertEquals("2001", trackInfo(R.id.year_text));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws IOException {
        // Listens on fixed port 8765 and answers /7.html with a comma-separated line. The asserts
        // read listeners 12 and 9 from fields one and five, bitrate 128 from field six, and "Night
        // Song" from field seven.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,30,100,9,128,Night Song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            int track = types.indexOf("stream");
            contextMenu(track, R.string.audio_context_menu_track_info);
            String separator = System.getProperty("line.separator");
            // The song title is shown below the track title, after a blank line.
            assertEquals(titles[track] + separator + separator + "Night Song", trackInfo(R.id.title_text));
            String status = trackInfo(R.id.shoutcast_text);
            assertTrue(status, status.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
            assertTrue(status, status.contains(app.getString(R.string.metadata_bitrate, 128)));
        } finally {
            // Stopped in finally so the fixed port is free for the next screen's run.
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtoneThroughBothPermissionsThenAsNotificationAndAlarmSound() {
        // With the write-settings right refused, setting a ringtone has to go through a dialog and
        // the settings page first.
        canWriteSettings(false);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // The write-settings request: its dialog, then the system settings page.
        click(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // The positive button opens the system page for this right, for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        // The right is granted before the result comes back, so the screen finds it held and moves
        // on to the storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage permission request.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by hand, as the system would after the permission dialog.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertEquals(titles[0], soundTitle(RingtoneManager.TYPE_RINGTONE));
        // Only the ringtone type was set.
        assertNull(soundTitle(RingtoneManager.TYPE_NOTIFICATION));

        // With both rights held, the other two sounds are set at once.
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertEquals(titles[1], soundTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(soundTitle(RingtoneManager.TYPE_ALARM));
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(titles[1], soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesToSetTheLiveStreamAsASound() {
        // Both rights are held, so the refusal can come only from the track being a live stream.
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(types.indexOf("stream"), R.string.audio_context_menu_alarm_sound);
        // The toast names the sound type being refused.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)), lastToast());
        assertNull(soundTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrack() {
        int remote = types.indexOf("remote");
        contextMenu(remote, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // A shared remote track sends its title followed by its URL.
        assertEquals(app.getString(R.string.listening_to, titles[remote] + " " + files[remote]), share.getStringExtra(Intent.EXTRA_TEXT));

        click(row(0));
        menu(R.id.share);
        share = shadowOf(screen).getNextStartedActivity();
        // Sharing the current track from the menu sends only its title.
        assertEquals(app.getString(R.string.listening_to, titles[0]), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsThePlaylist() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        AudioItem first = adapter.getItem(0);
        menu(R.id.refresh);
        // A new object in the first position shows that the list was rebuilt rather than kept; the
        // titles below must stay the same.
        assertNotSame(first, adapter.getItem(0));
        assertEquals(Arrays.asList(titles), rows());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // Nothing has been played on a fresh screen, so the menu item only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), lastToast());
    }

    @Test
    public void aScreenStoppedBeforeThePlayerConnectsUnbindsIt() {
        // The connections in place before a second screen of the same class is created, started
        // and stopped.
        List<ServiceConnection> bound = new ArrayList<>(shadowOf(app).getBoundServiceConnections());
        Robolectric.buildActivity(screenClass, screen.getIntent()).create().start().stop();
        // Running the host only now lets the second screen stop before its bind could connect.
        host.run();
        // The second screen must leave no connection behind.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections());
    }

    @Test
    public void upReturnsToTheLauncher() {
        // The Up button starts the launcher and finishes the screen.
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
