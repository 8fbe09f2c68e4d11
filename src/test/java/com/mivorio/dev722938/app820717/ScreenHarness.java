/*
 * Runs one app screen the way the app reaches it, against a single shared AudioService and
 * AudioCacheService whose binders answer the screen's bind requests. The constructor fixes media,
 * tags, external storage and AsyncTask execution, and starts a local HTTP server for stream info.
 * open clicks the launcher row and builds the started activity. run then drains every started
 * service, routing the two shared services to their instances and handling the rest synchronously,
 * and idles the looper after each one. The row helpers lay out the RecyclerView so rows exist,
 * then click, long-press or retarget them, and close tears down the screen and server.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a screen as the app joins it: opened from the launcher, bound to the real AudioService and
 * AudioCacheService, and with every service it starts run at once. Tracks last one second, the
 * asset tracks carry tags, and a local server answers the live stream's status page.
 */
class ScreenHarness {

    static final String PACKAGE = "com.mivorio.dev722938.app820717.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    final HttpServer station;
    private ActivityController<? extends Activity> screen;

    ScreenHarness() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is complete before the next looper
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Asset tracks open by file descriptor, and all of them map to "asset". They therefore get
        // the one-second duration and the artist, album and year tags registered for that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        // Port 0 lets the system pick a free port; tuneStream reads the actual port from the
        // server's address.
        station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>3,1,5,32,4,64,Evening tone</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        station.start();

        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binds under each action the app binds with, because the shadow looks up binders per
        // intent.
        bindTo(AudioService.class, audioService.onBind(null), AudioService.ACTION_START, AudioService.ACTION_PLAY);
        bindTo(AudioCacheService.class, cacheService.onBind(null), PACKAGE + "AudioCache.action.START");
    }

    private void bindTo(Class<?> service, android.os.IBinder binder, String... actions) {
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, service), new ComponentName(app, service), binder);
        }
    }

    /**
     * Opens the screen of this title from the launcher and runs what it starts.
     */
    Activity open(String title) throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.screens);
        // The row position is the title's index in screenTitles, so the title must be one the
        // launcher lists.
        list.performItemClick(null, launcher.screenTitles.indexOf(title), 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(title, intent);
        // Builds the activity class the launcher started, with that same intent, and takes it
        // through setup to a resumed, visible state.
        screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup();
        run();
        return screen.get();
    }

    /**
     * Runs the services started so far, and those they start, then the main looper.
     */
    void run() throws Exception {
        // Idling first lets work posted by the screen issue its startService calls before the
        // queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // The two shared services take their intents on the instances the screen is bound to,
            // so started and bound clients see the same state.
            if (service == AudioService.class) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (service == AudioCacheService.class) {
                cacheService.onStartCommand(intent, 0, 1);
            } else {
                // Any other started service is assumed to be an IntentService; asSubclass throws
                // ClassCastException otherwise. Each one is built fresh and handled synchronously.
                IntentService intentService = Robolectric.buildIntentService(
                        service.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(intentService, intent);
            }
            // Idling after each service delivers its broadcasts and posted work. That work may
            // start further services, which the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<String> rowTitles(Activity screen) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // RecyclerView creates no child rows until it is measured and laid out. Only the rows that
        // fit in the 480 × 2000 bounds become children.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static View row(Activity screen, int position) {
        rowTitles(screen);
        // position is a child index. It matches the adapter position because the freshly laid-out
        // list is not scrolled.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    /**
     * Long-presses a row and chooses the context menu item of this group.
     */
    void chooseFromContextMenu(Activity screen, int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the menu through the activity's context-menu callback for the
        // long-pressed row. The first item in the group is then selected.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no context menu item of group " + group);
    }

    /**
     * Taps the first row: the service plays it and the controls show it.
     */
    void playFirstTrack(Activity screen, String title) throws Exception {
        row(screen, 0).performClick();
        run();
        assertTrue(audioService.isPlaying());
        assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Stops playback, as the notification's stop does, then recreates the screen, as a rotation
     * does, whose launch named the first track to play: it doesn't play again.
     */
    Activity stopAndRotate(Activity screen) throws Exception {
        // The extra is set before recreation so the recreated screen sees a launch that names
        // track 0. The service is stopped first, and it must still be stopped after run.
        screen.getIntent().putExtra("AutoPlayTrack", 0);
        audioService.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 1);
        this.screen.recreate();
        run();
        assertTrue(audioService.isStopped());
        return this.screen.get();
    }

    /**
     * Asks for the info of the live stream at this position, answered by the local station.
     */
    void showStreamInfo(Activity screen, int position) throws Exception {
        tuneStream(screen, position);
        chooseFromContextMenu(screen, position, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // The station's page is expected to give the dialog a title ending in "Evening tone" and a
        // listener line of "3 (4 unique)".
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Evening tone"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains("Listeners: 3 (4 unique)"));
    }

    static AudioItem item(Activity screen, int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /**
     * Points the screen's live-stream track at the local station.
     */
    void tuneStream(Activity screen, int position) {
        // Changes only the in-memory item, so later requests for this row go to the local station.
        item(screen, position).uri = "http://localhost:" + station.getAddress().getPort() + "/stream";
    }

    /**
     * Closes the screen, so that its receivers go, and the station.
     */
    void close() {
        // Destroying the screen unregisters its receivers, so they do not outlive the test.
        // stop(0) closes the station at once.
        screen.pause().stop().destroy();
        station.stop(0);
    }
}
