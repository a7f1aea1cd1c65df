/*
 * Checks the track-info tasks against a loopback HTTP server whose `/7.html` page returns whatever
 * `page` and `status` hold. `stream` points at a different path on that server. The status results
 * therefore show that DownloadInfoTask reads `/7.html` on the stream's host and port. Every task
 * goes through `run`, which finishes the background work and then drains the main looper. The
 * callbacks store what they receive in `loaded`, `responseText`, `responseCode` and `info`, and
 * the tests assert on those fields.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The track-info tasks as the screens run them: through a raw LoadTask, results on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String stream;
    /**
     * The server's handler thread reads this while the test thread changes it, so it is volatile;
     * it stays 200 until a test sets another status.
     */
    private volatile int status = 200;
    /**
     * Each test must set this before fetching, because the handler calls `getBytes` on it for
     * every request.
     */
    private volatile String page;
    private LoadResult loaded;
    private String responseText;
    private int responseCode;
    private TrackInfo info;

    @Before
    public void serveStatusPage() throws Exception {
        // Port 0 makes the system pick a free port, so tests never collide over a fixed one.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Passing the body length sends an exact Content-Length, so the client reads the whole
            // page and then stops.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is read back from the server because it is only known once the socket is bound.
        stream = "http://localhost:" + server.getAddress().getPort() + "/377524/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The task is taken as a raw type so any LoadTask subclass and its parameter array fit one
     * helper.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void run(LoadTask task, Object[] params) throws Exception {
        task.execute(params);
        // Waits for the background step to finish, failing with a timeout after 10 seconds rather
        // than hanging.
        task.get(10, TimeUnit.SECONDS);
        // The result callbacks are posted to the main looper, and they fire only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetchStatus() throws Exception {
        run(new DownloadInfoTask(new DownloadInfoTask.LoadCallback() {
            @Override
            public void onLoaded(LoadResult result) {
                loaded = result;
            }

            @Override
            public void onResponse(String text, int code) {
                responseText = text;
                responseCode = code;
            }
        }), new String[] {stream});
    }

    @Test
    public void streamStatusPageGivesListenersBitrateAndSongTitle() throws Exception {
        // The fields map as 12 current, 1 online, 30 peak, 100 max, 9 unique and 128 bitrate, and
        // the title keeps its own comma.
        page = "<html><body>12,1,30,100,9,128,Band - Song, live</body></html>";
        fetchStatus();
        assertEquals(1, loaded.online);
        assertEquals(12, loaded.currentListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(30, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Band - Song, live", loaded.getSongTitle());
        assertEquals(page, responseText);
        assertEquals(0, responseCode);
    }

    @Test
    public void badStatusPagesGiveNoResultAndReportTheStreamUri() throws Exception {
        page = "<html><body>Stream is up</body></html>";
        fetchStatus();
        // `assertSame` means every failure returns the single shared empty result, not a new one.
        assertSame(LoadResult.empty(), loaded);
        assertEquals(stream, responseText);
        // An unparsable body gives code -3 and hands back the stream URI instead of the page.
        assertEquals(-3, responseCode);

        // A non-200 reply gives code -1.
        status = 500;
        fetchStatus();
        assertSame(LoadResult.empty(), loaded);
        assertEquals(-1, responseCode);

        // With the server closed the connection fails, which gives code -2.
        server.stop(0);
        fetchStatus();
        assertSame(LoadResult.empty(), loaded);
        assertEquals(-2, responseCode);
    }

    private final DialogCallback dialogCallback = new DialogCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            info = trackInfo;
        }
    };

    @Test
    public void remoteFileTagsAndUnreadableFile() throws Exception {
        // Nothing listens on port 8765; the shadow retriever answers only from metadata registered
        // for this data source.
        String remote = "http://localhost:8765/377524/track3.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, Collections.emptyMap()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
        run(new FileInfoLoader(dialogCallback), new String[] {remote});
        assertEquals("Remote artist", info.artist);

        String broken = "http://localhost:8765/377524/broken.mp3";
        // This makes reading the data source throw for this URL.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, Collections.emptyMap()),
                new IllegalArgumentException("not audio"));
        run(new FileInfoLoader(dialogCallback), new String[] {broken});
        // `info` still held the first track, so null here shows the callback ran again with null.
        assertNull(info);
    }
}
