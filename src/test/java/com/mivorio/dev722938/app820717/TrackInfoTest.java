/*
 * Tests two background tasks against input the test controls: Callbacks, which turns a SHOUTcast
 * status page into ShoutcastInfo or an error, and AssetInfoTask, which reads tags from an asset
 * descriptor. A loopback HTTP server answers only /7.html, with the status and body that were last
 * set. The task is handed the /stream URL on that same port, so results come only from its request
 * for /7.html there. Each fetch clears the earlier outcome, waits for the task and idles the main
 * looper so that the callbacks have run.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The same asset is opened twice: once with shadow metadata registered for it, and once with a
     * fresh descriptor.
     */
    private static final String ASSET = "Audio345608/playlist_0/tone.ogg";

    private HttpServer server;
    private String page;
    private int status;
    private String streamUrl;
    private ShoutcastInfo result;
    private String errorText;
    private int errorCode;
    private TrackInfo tags;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for streamUrl.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads page and status when a request comes in, so fetch sets both before it
        // starts the task.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        streamUrl = "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get() blocks until the background work ends; idling the main looper then runs the result
     * callbacks posted there.
     */
    private void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch(int status, String page) throws Exception {
        this.status = status;
        this.page = page;
        // Cleared so that a value left from the previous fetch cannot pass the next checks.
        result = null;
        errorText = null;
        errorCode = 0;
        await(new Callbacks(new Callbacks.Callback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                result = info;
            }

            @Override
            public void onError(String text, int code) {
                errorText = text;
                errorCode = code;
            }
        }).execute(streamUrl));
    }

    @Test
    public void streamInfoComesFromTheStatusPage() throws Exception {
        // The fields come in the page's order: current, status, peak, max, unique, bitrate, then
        // the title, which keeps its own comma.
        fetch(200, "<html><body>3,1,5,32,4,128,Tone, looped</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(5, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(4, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Tone, looped", result.getSongTitle());
    }

    @Test
    public void aPageThatCannotBeParsedKeepsItsText() throws Exception {
        // "busy" has no comma-separated fields; the error carries the whole page text and code -1.
        fetch(200, "<html><body>busy</body></html>");
        assertEquals("<html><body>busy</body></html>", errorText);
        assertEquals(-1, errorCode);
        // A page without the HTML wrapper still gets parsed, and a non-numeric field ("many")
        // gives -3 with the raw text.
        fetch(200, "3,1,5,many,4,128,Tone");
        assertEquals("3,1,5,many,4,128,Tone", errorText);
        assertEquals(-3, errorCode);
        // An HTTP 500 gives -2, and no result is delivered even though the body is well formed.
        fetch(500, "3,1,5,32,4,128,Tone");
        assertNull(result);
        assertEquals(-2, errorCode);
    }

    @Test
    public void assetTagsAreReadOrNull() throws Exception {
        // Stores whatever the task delivers, null included.
        TrackInfoListener listener = info -> tags = info;
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The shadow keys its metadata by descriptor, offset and length, so only a retriever
        // opened on this same descriptor finds it.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2001");
        await(new AssetInfoTask(listener).execute(fd));
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("2001", tags.year);

        // A new descriptor is a different key, no metadata is found, and the listener gets null.
        await(new AssetInfoTask(listener).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd(ASSET)));
        assertNull(tags);
    }
}
