/*
 * Runs the same two scenarios against each playlist manager, an IntentService found by name from
 * its id. The scenarios send the manager's own actions, call onHandleIntent directly on the test
 * thread and idle the main looper, so the recorded local broadcasts can be checked in order. The
 * first scenario expands a seeded playlist from resource arrays, saves it, loads it back and then
 * refuses it as stale. The second covers load failures and a cancel that reaches queued work.
 * Static members named per manager are reached by reflection, matched by shape.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Drives each of the 22 playlist managers through its real intents and broadcasts.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Each id must have a class Audio<id>_PlaylistManager, or the constructor throws
     * ClassNotFoundException. Each must also have resource arrays named Audio<id>_track_<name>.
     */
    static final String[] IDS = {"345608", "346109", "348016", "348019", "348020", "348306", "348316",
            "348335", "348364", "348391", "348447", "348599", "348640", "348658", "348676", "348747",
            "348793", "349929", "354062", "354063", "354080", "354098"};

    /**
     * Extra names share one prefix with no id in it, unlike the per-manager action and broadcast
     * prefix built in the constructor.
     */
    private static final String EXTRA = "com.mivorio.dev722938.app820717.PlaylistManager.extra.";

    /**
     * The name pattern labels each run, for example Audio345608.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> ids() {
        List<Object[]> ids = new ArrayList<>();
        for (String id : IDS) {
            ids.add(new Object[]{id});
        }
        return ids;
    }

    private final String id;
    private final String prefix;
    private final Class<? extends IntentService> managerClass;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String id) throws ClassNotFoundException {
        this.id = id;
        prefix = "com.mivorio.dev722938.app820717.Audio" + id + ".PlaylistManager.";
        managerClass = (Class<? extends IntentService>) Class.forName(
                "com.mivorio.dev722938.app820717.Audio" + id + "_PlaylistManager");
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Listens for the five broadcasts a manager can send, each under this manager's prefix;
        // other managers' broadcasts are not recorded.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandSavesAndLoadBringsTheSameItemsBack() throws Exception {
        // The seed playlist carries the id, owner and repeat mode. The expansion must keep these
        // while filling in the items.
        Playlist seed = new Playlist.PlaylistExpander(context);
        seed.id = "Audio" + id + "/playlist";
        seed.ownerClassName = "Owner" + id;
        seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        staticMethod("set", Playlist.class).invoke(null, seed);

        // With SAVE_AFTER_EXPANDING set, one EXPAND produces EXPANDED and then SAVED, and it
        // writes test.json in the app's files directory.
        handle(expand());

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        assertEquals(seed.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = currentPlaylist();
        assertEquals(seed.id, expanded.id);
        assertEquals("Owner" + id, expanded.ownerClassName);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertTitles(expanded);
        assertTrue(context.getFileStreamPath("test.json").exists());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the current playlist means that what the load returns must come from the file.
        staticMethod("set", Playlist.class).invoke(null, (Playlist) null);
        broadcasts.clear();
        // The max age is one day (24 × 60 × 60 × 1000 = 86400000 ms), so the file written moments
        // ago counts as fresh.
        handle(load("test.json", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received());
        assertEquals(seed.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = currentPlaylist();
        assertTitles(loaded);
        assertTrue(loaded.hasSameOrder(expanded));
        assertEquals("Owner" + id, loaded.ownerClassName);
        assertEquals(PlaylistStatus.FRESH, status());
        // Loading also registers the playlist in AudioService.loadedPlaylists under its id, as the
        // same instance.
        assertTrue(AudioService.loadedPlaylists.get(seed.id) == loaded);

        // A file older than the max age is refused, and its items are not read.
        Thread.sleep(20);
        broadcasts.clear();
        // After the 20 ms sleep, the file is older than a 5 ms max age.
        handle(load("test.json", 5L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), received());
        assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadFailuresAndCancelAreReported() throws Exception {
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND. An empty filename instead gives
        // ERROR with ERROR_LOADING.
        handle(load("missing.json", 0L));
        handle(load("", 0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "ERROR"), received());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));

        // CANCEL is taken on the main thread; what the service still had queued is cancelled.
        IntentService manager = Robolectric.buildIntentService(managerClass).create().get();
        // The same manager instance is kept for the next two intents, so its cancelled state
        // applies to both.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        broadcasts.clear();
        // The load that would otherwise report NOT_FOUND reports CANCELLED_LOADING.
        callHandleIntent(manager, load("missing.json", 0L));
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        // An expansion the cancel reaches before it starts is reported once, as cancelled.
        Playlist seed = new Playlist.PlaylistExpander(context);
        seed.id = "Audio" + id + "/playlist";
        staticMethod("set", Playlist.class).invoke(null, seed);
        broadcasts.clear();
        callHandleIntent(manager, expand());
        assertEquals(Arrays.asList("ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // The status query reports the cancelled expansion as well as the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    private Intent expand() {
        Intent expand = new Intent(prefix + "action.EXPAND");
        // Each extra is a resource id looked up by name; getIdentifier returns 0 if this manager
        // has no such array.
        expand.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        expand.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        expand.putExtra(EXTRA + "FILENAME", "test.json");
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return expand;
    }

    private Intent load(String filename, long maxAge) {
        Intent load = new Intent(prefix + "action.LOAD");
        load.putExtra(EXTRA + "FILENAME", filename);
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return load;
    }

    private void handle(Intent intent) throws Exception {
        // Builds a new manager for each intent, so no state from an earlier call carries over.
        callHandleIntent(Robolectric.buildIntentService(managerClass, intent).create().get(), intent);
    }

    private void callHandleIntent(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected, so reflection calls it on the test thread instead of the
        // service's worker thread. The idle then delivers the local broadcasts it sent.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix to leave the short broadcast name. Every recorded action has the
            // prefix, because the filter only admits such actions.
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    private int array(String name) {
        return context.getResources().getIdentifier("Audio" + id + "_track_" + name, "array",
                context.getPackageName());
    }

    private Playlist currentPlaylist() throws Exception {
        Playlist playlist = (Playlist) staticMethod("get").invoke(null);
        assertNotNull(playlist);
        return playlist;
    }

    private PlaylistStatus status() throws Exception {
        for (Method method : managerClass.getDeclaredMethods()) {
            // Takes the first declared method that returns PlaylistStatus and takes one parameter.
            // It invokes the method with no receiver, so the method must be static and accept the
            // context.
            if (method.getReturnType() == PlaylistStatus.class && method.getParameterTypes().length == 1) {
                method.setAccessible(true);
                return (PlaylistStatus) method.invoke(null, context);
            }
        }
        throw new AssertionError("no status query");
    }

    /**
     * The manager's static getter or setter of its current playlist, whatever it is called.
     */
    private Method staticMethod(String verb, Class<?>... parameters) {
        // Matches a static method whose name begins with the verb and ends with "Playlist", with
        // exactly these parameter types. For "get", the method must also return Playlist.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getName().startsWith(verb)
                    && method.getName().endsWith("Playlist")
                    && Arrays.equals(method.getParameterTypes(), parameters)
                    && (verb.equals("set") || method.getReturnType() == Playlist.class)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("no " + verb + "ter of the current playlist");
    }

    private void assertTitles(Playlist playlist) {
        String[] titles = context.getResources().getStringArray(array("titles"));
        // The playlist must hold one item per title, with titles in the same order as the resource
        // array.
        assertEquals(titles.length, playlist.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], playlist.getItem(i).title);
        }
    }
}
