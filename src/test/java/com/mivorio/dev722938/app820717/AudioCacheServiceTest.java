/*
 * Drives AudioCacheService directly through onStartCommand against a JDK HttpServer on a free
 * localhost port. The services it starts are then run by hand: handleStarted takes the next
 * started intent, checks its target class, and calls its onHandleIntent on the test thread before
 * draining the main looper. Results are read from the service's item states, from the files in the
 * cache directory, and from the ordered list of broadcast suffixes the receiver collects. The
 * /long.ogg handler blocks on two latches, so the cancel test can act while a download is still
 * open. tearDown releases that latch so the server can stop.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache through AudioCacheService and the services it starts, against a local HTTP
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes must match the action, broadcast and extra names the service uses. Only their
     * suffixes vary from one test to the next.
     */
    private static final String ACTION = "com.mivorio.dev722938.app820717.AudioCache.action.";
    private static final String BROADCAST = "com.mivorio.dev722938.app820717.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivorio.dev722938.app820717.extra.";
    /**
     * These are not real audio bytes. They are only compared byte for byte with the cached file.
     */
    private static final byte[] TONE = "OggS pretend audio".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Holds only the part of each action after BROADCAST, in order of arrival, so tests can
     * compare exact sequences.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down when the /long.ogg request reaches the server, so the test knows the download
     * has started.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    /**
     * Holds the /long.ogg reply back until the test or tearDown counts it down.
     */
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(BROADCAST.length()));
        }
    };
    /**
     * A cached pool means a /long.ogg handler blocked on its latch does not stop other requests
     * from being served.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread, so their work is done by the time the call
        // that starts them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tone.ogg", exchange -> reply(exchange, "audio/ogg", TONE));
        // A content type with a charset parameter, which the download still has to recognise as
        // HTML and refuse.
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/long.ogg", exchange -> {
            slowRequested.countDown();
            try {
                slowReleased.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // 3 * 1024 * 1024 = 3,145,728 zero bytes, large enough that the download is still
            // going when the cancel arrives.
            reply(exchange, "audio/ogg", new byte[3 * 1024 * 1024]);
        });
        server.setExecutor(serverThreads);
        server.start();

        // The service is only created, not bound, so tests call its methods and onStartCommand
        // directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // One filter covers all seven reply suffixes the service can send.
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR", "SAVED",
                "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Without this category the filter would not match the broadcasts, which carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives a test: the receivers go with it.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Destroyed before the server stops, so the service is gone before its downloads lose
        // their server.
        controller.destroy();
        // Frees a /long.ogg handler that is still waiting, so the server stop and the pool
        // shutdown do not block on it.
        slowReleased.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    @Test
    public void downloadFillsTheCacheAndDeleteEmptiesIt() throws Exception {
        String url = url("/tone.ogg");
        download(url);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        // The screens find the file through the item's file name.
        File file = new File(service.getFilePath(item.fileName));
        // The file must sit directly in the service's cache directory.
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));

        // Asked again, the file is not fetched anew.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // A second DOWNLOAD of a cached URL leaves the item READY and answers ALREADY_IN_CACHE.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
        // Nor does it put up the download notification, which nothing would take down.
        assertTrue(shadowOf(service).isForegroundStopped());

        // The start id of 3 follows the earlier requests, as successive starts would.
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // Exact order: first download, second request, then delete.
        assertEquals(List.of("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), broadcasts);
    }

    @Test
    public void anHtmlReplyIsRefused() throws Exception {
        String url = url("/page");
        download(url);
        // An HTML reply marks the item ERROR and leaves no file, with ERROR as the only broadcast.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isDownloaded(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertEquals(List.of("ERROR"), broadcasts);
    }

    @Test
    public void saveCacheThenLoadCacheBringsTheMapBack() throws Exception {
        // The state and flag are set directly, so no download is needed to have an entry worth
        // saving.
        service.setItemState("http://localhost/a.ogg", CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag("http://localhost/a.ogg", true);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 1);
        // SAVE_CACHE hands the write to AudioCacheSaver, which must reply SAVED.
        handleStarted(AudioCacheSaver.class);
        assertEquals(List.of("SAVED"), broadcasts);

        // As after a restart: the map is gone from memory.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "test_cache.dat"), 0, 2);
        // LOAD_CACHE hands the read to AudioCacheLoader, which puts the map back under the same
        // file name.
        handleStarted(AudioCacheLoader.class);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        assertNotNull(loaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getState("http://localhost/a.ogg"));
        assertTrue(loaded.isDownloaded("http://localhost/a.ogg"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String url = url("/long.ogg");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        // The DOWNLOAD intent handed to FileDownloader. It runs on its own thread because it
        // blocks until the server replies.
        final Intent request = shadowOf(context).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the server holds the request, so the cancel reaches a download that is
        // already running. The wait is limited to 10 s.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

        // Cancelling starts a second intent to FileDownloader, taken here to deliver by hand.
        service.cancelDownload(url);
        Intent cancel = shadowOf(context).getNextStartedService();
        // Delivered while the worker is still inside the first onHandleIntent, as a cancel would
        // arrive during a download.
        downloader.onStartCommand(cancel, 0, 2);
        // What the downloader's queue then hands to onHandleIntent.
        downloader.onHandleIntent(cancel);
        // Only now does the server send the body, so the worker reads it after the cancel.
        slowReleased.countDown();
        // Waits at most 10 s for the worker, then drains the main looper so its broadcasts and
        // state changes land.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        // A cancelled download must end CANCELLED, with no file and neither an ERROR nor a
        // DOWNLOADED reply.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(broadcasts.contains("ERROR"));
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * DOWNLOAD through the cache service, then the download it hands to FileDownloader.
     */
    private void download(String url) throws Exception {
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url), 0, 1);
        handleStarted(FileDownloader.class);
    }

    /**
     * Runs the next service AudioCacheService started, as its worker thread would.
     */
    private void handleStarted(Class<? extends IntentService> serviceClass) throws Exception {
        Intent intent = shadowOf(context).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // onHandleIntent is protected in IntentService, so it is called by reflection.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Each call builds a fresh service instance for the intent, so no state carries over
        // between handled intents.
        handle.invoke(Robolectric.buildIntentService(serviceClass, intent).create().get(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length is sent as Content-Length, so the client sees the true size of
        // each reply.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
