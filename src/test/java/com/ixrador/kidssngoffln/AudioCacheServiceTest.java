/*
 * Drives AudioCacheService and FileDownloader through AndroidHost against a local HTTP server,
 * checking cache status, files on disk and the broadcasts each action sends. Each test gets a
 * fresh server on a free port whose paths answer with a 5000-byte audio body, an HTML page, a 404,
 * or a slow audio stream. download() sends the DOWNLOAD command and then runs the host until no
 * start command is left, so any follow-on work is done before the asserts.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.ixrador.kidssngoffln.AudioCache.action.";
    private static final String BROADCAST = "com.ixrador.kidssngoffln.AudioCache.broadcast.";
    private final AndroidHost host = new AndroidHost();
    /**
     * Opened by the slow stream once its first chunk has been flushed, so a test can wait until
     * the download is under way.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> AndroidHost.reply(exchange, 200, "audio/mpeg", new byte[5000]));
        server.createContext("/page", exchange -> AndroidHost.reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/missing.mp3", exchange -> AndroidHost.reply(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of unknown length: 100 chunks of
            // 1000 bytes with 50 ms pauses, about 5 s in all.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    streaming.countDown();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Intent action(String name, String uri) {
        // An explicit intent whose action is the shared prefix plus the name, e.g. DOWNLOAD,
        // carrying the item's URI.
        return new Intent(ACTION + name, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private void download(String uri) {
        host.deliver(action("DOWNLOAD", uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
        host.run();
    }

    @Test
    public void downloadsIntoTheCacheThenDeletes() {
        String uri = base + "/song.mp3";
        download(uri);
        File file = new File(cache.getFilePath(uri));
        assertEquals(5000, file.length());
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.getItem(uri).cached);
        Intent downloaded = host.broadcasts(BROADCAST + "DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));

        // A second DOWNLOAD of a URI already cached broadcasts ALREADY_IN_CACHE once.
        download(uri);
        assertEquals(1, host.broadcasts(BROADCAST + "ALREADY_IN_CACHE").size());

        host.deliver(action("DELETE", uri));
        host.run();
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
        assertFalse(cache.isInCache(uri));
        assertEquals(1, host.broadcasts(BROADCAST + "DELETED").size());
    }

    @Test
    public void anHtmlAnswerOrAMissingFileEndsInError() {
        // The HTML page answers 200 but is not audio; both it and the 404 end in ERROR, and the
        // page leaves no file behind.
        download(base + "/page");
        download(base + "/missing.mp3");
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(base + "/page"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(base + "/missing.mp3"));
        assertEquals(2, host.broadcasts(BROADCAST + "ERROR").size());
        // The second ERROR broadcast belongs to the 404, and its message names the missing path.
        Intent error = host.broadcasts(BROADCAST + "ERROR").get(1);
        assertEquals(base + "/missing.mp3", error.getStringExtra("com.ixrador.kidssngoffln.extra.FILE"));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("/missing.mp3"));
        assertFalse(new File(cache.getFilePath(base + "/page")).exists());
    }

    @Test
    public void withoutANetworkNothingIsDownloaded() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(NetworkPolicy.isAvailable());
        // A null active network stands for no connection: downloadAudio then returns false and no
        // start command is sent.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.downloadAudio(base + "/song.mp3", false, false));
        assertFalse(NetworkPolicy.canDownload());
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void aCancelledDownloadEndsCancelled() throws InterruptedException {
        String uri = base + "/long.mp3";
        host.deliver(action("DOWNLOAD", uri));
        FileDownloader downloader = host.service(FileDownloader.class);
        // The start command that DOWNLOAD queued is handed to FileDownloader directly with start
        // id 100 instead of through host.run, and the test then waits up to 5 s for the first
        // chunk before sending CANCEL.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 100);
        assertTrue(streaming.await(5, TimeUnit.SECONDS));
        host.deliver(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        host.run();
        // Cancelling leaves the item CANCELLED and removes the partial file.
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBackAndAWaitingLoadFollowsTheSave() {
        String uri = base + "/song.mp3";
        download(uri);
        cache.setPosition(uri, 1234);
        host.deliver(new Intent(ACTION + "SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.run();
        assertEquals(1, host.broadcasts(BROADCAST + "SAVED").size());

        // A second AndroidHost creates a separate AudioCacheService, but both hosts share the one
        // Application, so its broadcasts are counted through host as well.
        AudioCacheService next = new AndroidHost().service(AudioCacheService.class);
        // With a load pending under DEFAULT_FILENAME, saving to other.dat is followed by that
        // load: two SAVED, one LOADED, and the item comes back cached with position 1234 and the
        // same file path.
        next.pendingFileName = AudioCacheService.DEFAULT_FILENAME;
        next.saveCache("other.dat");
        host.run();
        assertEquals(2, host.broadcasts(BROADCAST + "SAVED").size());
        assertEquals(1, host.broadcasts(BROADCAST + "LOADED").size());
        assertEquals(AudioCacheService.DEFAULT_FILENAME, next.loadedFileName);
        assertTrue(next.isInCache(uri));
        assertEquals(1234, next.getItem(uri).position);
        assertEquals(cache.getFilePath(uri), next.getFilePath(uri));
    }
}
