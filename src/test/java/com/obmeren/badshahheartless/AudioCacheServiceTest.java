/*
 * Drives the cache service with the same intents the screens send, and checks its records, files
 * and broadcasts. A loopback HTTP server answers each URL path with a 404, an HTML page, or a
 * fixed random audio body, and it can hold one path part way through. Every matching local
 * broadcast is kept in a list that count() scans. The service's helper services never run by
 * themselves: runStartedServices hands their queued start intents to one controller per class.
 * waitFor repeats that and idles the main looper until a condition holds. setUp empties the static
 * map, starts the service and clears the startup broadcasts, so each test counts only its own.
 */
package com.obmeren.badshahheartless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.obmeren.badshahheartless.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache driven by the intents the screens send. A loopback HTTP server is the remote
 * host. Services the code starts are run as Robolectric services (IntentServices on their own
 * worker threads); the main looper is idled while waiting for their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and class name below; each name is built as P plus a
     * suffix.
     */
    private static final String P = "com.obmeren.badshahheartless.";
    /**
     * The same name is used on every start, so a restarted service reads back what the one before
     * it saved.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /** 3 MiB: long enough for one progress report (every 2 MiB), where a cancel takes effect. */
    private static final byte[] AUDIO = new byte[3 << 20];
    /**
     * Only these classes are built and run by runStartedServices; a start for any other class is
     * kept in otherStarts.
     */
    private static final List<Class<? extends Service>> HELPERS = Arrays.asList(FileDownloader.class, AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);

    static {
        // A fixed seed gives the same bytes on every run, and the saved file is compared against
        // them byte for byte.
        new Random(7).nextBytes(AUDIO);
    }

    /**
     * The helper controllers are keyed by class name, so every start of a helper reaches the same
     * instance.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Filled on the main looper by the receiver, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects starts for classes outside HELPERS, such as the PLAY intent that autoplay sends.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Holds a /slow.mp3 response after its first 10 bytes until it is counted down, either by the
     * cancel test or by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // External storage reads as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port; url() reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool thread for each exchange lets a held /slow.mp3 response wait without blocking
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        IntentFilter filter = new IntentFilter();
        // The five AudioCache broadcasts, plus the downloader's CANCELLED and the saver's SAVED.
        for (String action : new String[]{"LOADED", "ERROR", "SAVED", "DELETED", "DOWNLOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // A filter has to list every category an intent carries, so this lets DEFAULT-tagged
        // broadcasts through as well as untagged ones.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Maps outlive a service in a static registry; a new process starts without them.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        // Runs last, after the receiver is registered, so that the LOADED or ERROR broadcast from
        // the startup is caught.
        startCacheService();
    }

    @After
    public void tearDown() {
        // Frees any handler still held on /slow.mp3, so that no server thread is left waiting up
        // to 10 s.
        release.countDown();
        server.stop(0);
    }

    /**
     * Records the Accept header of the latest request. /missing.mp3 gets a 404 with no body, since
     * -1 means no body. /page.mp3 gets a 13-byte HTML page as text/html. Any other path gets AUDIO
     * as audio/mpeg.
     */
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
        if (path.equals("/missing.mp3")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : AUDIO;
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
        // The declared length is the full body, so the client expects every byte, including those
        // still held back.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends and flushes the first 10 bytes so the client has begun reading. Only then can
            // /slow.mp3 hang, with its download already under way.
            out.write(body, 0, 10);
            out.flush();
            if (path.equals("/slow.mp3")) {
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(body, 10, body.length - 10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the rest of the body is then not sent.
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service and selects the shared cache file, as a bound screen does. */
    private void startCacheService() {
        // Only creates the service and does not start it; as with a bound screen, the file is then
        // selected by a direct call.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.setCurrentFile(CACHE_FILE);
        // Either outcome ends the wait, because both are broadcasts the load finishes with.
        waitFor(() -> count("AudioCache.broadcast.LOADED") + count("AudioCache.broadcast.ERROR") > 0);
        // Clears the startup broadcasts so that tests count only their own.
        broadcasts.clear();
    }

    private void send(String action, String uri, boolean autoplay) {
        // An explicit intent to the cache service, with its action built as
        // AudioCache.action.<action> and the URI in FROM_URI.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        if (autoplay) {
            // For autoplay, a PendingIntent for AudioService's PLAY action is attached. Because
            // AudioService is not in HELPERS, its start lands in otherStarts.
            Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
            intent.putExtra(P + "extra.AUTOPLAY", true);
            intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        }
        // Delivers the intent at once, on the test thread.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private String download(String path) {
        String uri = url(path);
        send("DOWNLOAD", uri, true);
        // Waits for SAVED rather than DOWNLOADED, so that the record has also been written to the
        // cache file.
        waitFor(() -> count("AudioCache.broadcast.SAVED") > 0);
        return uri;
    }

    private int count(String action) {
        int count = 0;
        for (Intent intent : broadcasts) {
            // Only an exact action name counts, so "AudioCache.broadcast.SAVED" does not match the
            // saver's "AudioCacheSaver.broadcast.SAVED".
            count += intent.getAction().equals(P + action) ? 1 : 0;
        }
        return count;
    }

    /** Runs the services started so far (the same instance per class, as on a device). */
    private void runStartedServices() {
        // Drains the shadow's queue of started services, so each intent is handled once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> helper = helpers.get(name);
            // Builds and creates a helper only the first time its class is started; later starts
            // reuse it through the map.
            for (Class<? extends Service> type : HELPERS) {
                if (helper == null && type.getName().equals(name)) {
                    helper = Robolectric.buildService(type).create();
                    helpers.put(name, helper);
                }
            }
            if (helper != null) {
                helper.withIntent(intent).startCommand(0, 1);
            } else {
                otherStarts.add(intent);
            }
        }
    }

    private void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s. Each round starts pending helpers, then idles the main looper to
        // deliver their broadcasts, and only then checks.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep leaves time for worker threads and the HTTP server between
                // rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    @Test
    public void downloadIsCachedSavedAndPlayed() throws IOException {
        // Downloads with autoplay on and returns once the record is saved.
        String uri = download("/track.mp3");

        // The request asked for any audio type.
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.flagged);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
        assertEquals(1, count("AudioCache.broadcast.DOWNLOADED"));
        // The first start outside HELPERS is the autoplay PLAY intent, so autoplay followed the
        // download.
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());

        // The next start loads the record back from the saved file.
        controller.destroy();
        // Emptying the static map makes the new service read its records from the file rather than
        // reuse the map in memory.
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        startCacheService();
        assertTrue(service.getItem(uri).flagged);
        assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);

        // A second request for the cached track downloads nothing, and leaves no download notification up.
        send("DOWNLOAD", uri, false);
        // The cached track needs no download, so the service ends up out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsBroadcastError() {
        // Two refusals: a 404 and an HTML page. Each should end in the ERROR state.
        for (String path : new String[]{"/missing.mp3", "/page.mp3"}) {
            String uri = url(path);
            send("DOWNLOAD", uri, false);
            waitFor(() -> service.getItem(uri).state == CacheState.ERROR);

            Intent error = null;
            // Keeps the last ERROR broadcast; the list is not cleared between rounds, so the
            // second round sees its own error last.
            for (Intent intent : broadcasts) {
                error = intent.getAction().equals(P + "AudioCache.broadcast.ERROR") ? intent : error;
            }
            // The error's FILE extra must name the refused path; it is also the message if the
            // check fails.
            assertTrue(error.getStringExtra(P + "extra.FILE"), error.getStringExtra(P + "extra.FILE").contains(path));
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.getItem(uri).flagged);
        }
    }

    @Test
    public void cancelStopsTheDownload() {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri, false);
        // The server holds /slow.mp3 after 10 bytes, so the record stays DOWNLOADING until
        // release.
        waitFor(() -> service.getItem(uri).state == CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // Delivers whatever the cancel started to the downloader.
        runStartedServices();
        // Taken out of the map so that a later start would build a new downloader, as after the
        // system destroys one.
        ServiceController<? extends Service> downloader = helpers.remove(FileDownloader.class.getName());
        // The downloader stopped itself, and the system destroys a stopped service.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the held response finish, so the download call returns and the job can report on
        // its own.
        release.countDown();
        // The second CANCELLED comes from the job itself once the download has returned.
        waitFor(() -> count("FileDownloader.broadcast.CANCELLED") == 2);

        assertEquals(CacheState.CANCELLED, service.getItem(uri).state);
        String path = service.getItemPath(uri);
        // Neither the finished file nor the ".part" file may be left behind.
        assertFalse(new File(path).exists());
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndRecord() {
        String uri = download("/track.mp3");
        String path = service.getItemPath(uri);

        send("DELETE", uri, false);
        // The deletion's own broadcast ends the wait.
        waitFor(() -> count("AudioCache.broadcast.DELETED") > 0);

        assertFalse(new File(path).exists());
        assertFalse(service.getItem(uri).flagged);
        // After deletion the record is READY and unflagged, not removed.
        assertEquals(CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void entriesFromBeforeTheFirstFileSelectionAreKept() {
        controller.destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        // A fresh service with an empty static map, on which no file has been selected yet.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // This record is set before the file is chosen and its load completes; the load must not
        // overwrite it.
        service.setItemStatus("a", CacheState.QUEUED);
        service.setCurrentFile(CACHE_FILE);
        waitFor(() -> count("AudioCache.broadcast.LOADED") + count("AudioCache.broadcast.ERROR") > 0);
        assertEquals(CacheState.QUEUED, service.getItem("a").state);
    }

    @Test
    public void mapSurvivesSaveAndLoad() {
        // Record "a" has a non-default state, flag and progress; record "b" changes only its
        // state.
        service.setItemStatus("a", CacheState.PAUSED);
        service.setItemFlag("a", true);
        service.setItemProgress("a", 42);
        service.setItemStatus("b", CacheState.QUEUED);

        // Destroying the service saves the changed map; the next start loads it.
        controller.destroy();
        // Waits for the saver's broadcast, not the cache's, because destroying the service hands
        // saving to the saver.
        waitFor(() -> count("AudioCacheSaver.broadcast.SAVED") > 0);
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        startCacheService();

        CacheItem a = service.getItem("a");
        assertEquals(CacheState.PAUSED, a.state);
        assertTrue(a.flagged);
        assertEquals(42, a.progress);
        assertEquals(CacheState.QUEUED, service.getItem("b").state);
        // A flag that was never set loads back as false.
        assertFalse(service.getItem("b").flagged);
    }
}
