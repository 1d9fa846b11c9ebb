/*
 * Runs the three metadata tasks against shadowed or local sources and collects what each passes to
 * its callback in results. Asset and remote song tasks read artist, album and year through
 * MediaMetadataRetriever, whose shadow is primed with tags or an exception for the exact data
 * source the task will use. The stream task fetches a status page from a local HttpServer and
 * parses it into StreamInfo, falling back to the shared empty instance. Callbacks run only after
 * the main looper is idled, and results keeps them in the order the tasks were started.
 */
package com.ixrador.kidssngoffln;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final AndroidHost host = new AndroidHost();
    private final List<Object> results = new ArrayList<>();

    /**
     * The shadow returns these tags only for an equal data source, so the task must open the same
     * descriptor, offset and length, or the same URI with no headers.
     */
    private static void tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Traditional");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nursery Rhymes");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1881");
    }

    private void assertTags(Object result) {
        ItemMetadata metadata = (ItemMetadata) result;
        assertEquals("Traditional", metadata.artist);
        assertEquals("Nursery Rhymes", metadata.album);
        assertEquals("1881", metadata.year);
    }

    @Test
    public void readsTheTagsOfAssetAndRemoteSongs() throws IOException {
        AssetFileDescriptor asset = host.app.getAssets().openFd("Audio274002/old_macdonald.wav");
        tags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        new AssetFileMetadataTask(results::add).execute(asset);
        String uri = "http://127.0.0.1:1/song.mp3";
        tags(DataSource.toDataSource(uri, new HashMap<String, String>()));
        new RemoteItemMetadataTask(results::add).execute(uri);
        String broken = "http://127.0.0.1:1/broken.mp3";
        // Registering an exception for this URI makes the remote task deliver null rather than
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("no tags"));
        new RemoteItemMetadataTask(results::add).execute(broken);
        shadowOf(Looper.getMainLooper()).idle();
        assertTags(results.get(0));
        assertTags(results.get(1));
        assertNull(results.get(2));
    }

    @Test
    public void readsALiveStreamsStatusPage() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The comma-separated body maps in order to current listeners 12, online 1, peak 40, max
        // 100, unique 9 and bitrate 128, and the remaining text, comma included, is the name.
        server.createContext("/7.html", exchange -> AndroidHost.reply(exchange, 200, "text/html",
                "<html><body>12,1,40,100,9,128,Twinkle, Twinkle</body></html>".getBytes()));
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The server answers only at /7.html, so the task reaches that page from the host and
            // port of the "/stream" URL.
            new StreamInfoTask(results::add).execute(base + "/stream");
            shadowOf(Looper.getMainLooper()).idle();
            StreamInfo info = (StreamInfo) results.get(0);
            assertEquals("Twinkle, Twinkle", info.getName());
            assertEquals(1, info.online);
            assertEquals(12, info.currentListeners);
            assertEquals(40, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPageThatIsNotOneOrNoServerGivesEmptyInfo() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> AndroidHost.reply(exchange, 200, "text/html",
                "<html><body>Not a status page</body></html>".getBytes()));
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        new StreamInfoTask(results::add).execute(base + "/stream");
        // The second task starts after the server is stopped, so its request fails and it also
        // yields the empty info.
        server.stop(0);
        new StreamInfoTask(results::add).execute(base + "/stream");
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame shows that both a page that is not a status page and a failed request give
        // the one shared empty instance.
        assertSame(StreamInfo.empty(), results.get(0));
        assertSame(StreamInfo.empty(), results.get(1));
    }

    @Test
    public void aCancelledTaskCallsNoCallback() {
        StreamInfoTask task = new StreamInfoTask(results::add);
        task.execute("http://127.0.0.1:1/stream");
        // Cancelling before the main looper runs stops the callback, so results stays empty.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}
