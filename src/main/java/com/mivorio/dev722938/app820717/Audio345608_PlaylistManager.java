/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports results as
 * local broadcasts. Progress is kept as a PlaylistStatus that is persisted in private
 * SharedPreferences. onHandleIntent dispatches on the intent action: LOAD reads a file through
 * Playlist.PlaylistLoader and may reject it by age, EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist.
 * The current playlist is a static field shared with callers through getCurrentPlaylist and
 * setCurrentPlaylist, and loaded or expanded results are also passed to AudioService. CANCEL is
 * handled in onStartCommand on the main thread, which sets volatile flags that the worker checks
 * between steps.
 */
package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio345608_PlaylistManager extends IntentService {

    /**
     * Shared prefix for both the request actions and the broadcast actions; getActionPrefix
     * exposes it so receivers can build matching filters.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.";

    /**
     * Name of the private preferences file holding the status; getStatus reads the key as the
     * literal "STATUS", which must stay equal to EXTRA_CURRENT_STATUS, the key setStatus writes.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_CURRENT_STATUS = "STATUS";
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; the maximum playlist age LOAD uses when the intent
     * carries no MAX_AGE_MILLISECS extra.
     */
    private static final long OLD_PLAYLIST_MSECS = 24*60*60*1000L;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three fields are written on the worker thread and read or written by onStartCommand
     * and onDestroy on the main thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // The current playlist, as loaded and/or expanded
    private static Playlist currentPlaylist;

    // The current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns an intent for loading the playlist with the given filename, regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio345608_PlaylistManager.class);

        // Add extras
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the age check in loadPlaylist, whereas a LOAD intent without this extra
        // defaults to one day.
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Loads the playlist at the given path.
     * @param path the pathname of a playlist to load
     * @param maxAgeMSecs the maximum age, in milliseconds, of the playlist file; zero or less means any age.
     * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read.
     */
    private Playlist loadPlaylist(String path, long maxAgeMSecs) {
        Playlist result = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMSecs 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit, status becomes STALE and null is returned; a
                    // negative age, a timestamp later than now, is treated as stale too.
                    long age = now - loader.timestamp;
                    if (maxAgeMSecs > 0 && (age < 0 || age > maxAgeMSecs)) {
                        // If the playlist is too old, bail out
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // If not, load it
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed() && !loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    /**
     * Reads the persisted status, so any component can query it without an instance of this
     * service; returns UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String stringResult = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stringResult);
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist to the given playlist.
     * @param playlist the new current playlist object.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast; success returns early with SAVED and a saved broadcast, and an IOException falls
     * through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, where onDestroy sees it but leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so once this returns the static status queries in other
     * components already see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(EXTRA_CURRENT_STATUS, status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name, which tells receivers which step
     * failed; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The next three queries read the persisted status, not the instance field, so they work even
     * when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    public Audio345608_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Audio345608_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent or onStartCommand, so broadcastManager is set
        // before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a running or pending loader unless a save is in progress, and cancels any active
        // expander, before the worker thread is shut down.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Missing extra means a one-day limit; createLoadIntent passes 0 to accept any
                // age.
                final long maxAgeMSecs = intent.getLongExtra(MAX_AGE_MILLISECS, OLD_PLAYLIST_MSECS);
                // A null or empty filename fails at once with ERROR_LOADING, without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load the playlist
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMSecs);
                // Cancellation can arrive through the service flag, the loader's state or the
                // expander, and any one of them turns the result into CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    // Didn't load, send a message
                    Intent broadcastIntent = new Intent();
                    // The status extra tells receivers why nothing loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist get the new one.
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; if none is set the
                // request ends with ERROR_EXPANDING and no playlist id.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    newPlaylist = null;
                    final String id = playlist.id;
                    // Each resource id defaults to 0, which is never a valid resource id, so
                    // callers must supply all four extras for getStringArray to succeed.
                    final int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: with filename null and SAVE_AFTER_EXPANDING true the flag is still
                    // true, and savePlaylist then rejects the null name with ERROR_SAVING; with
                    // filename "" the flag is false and no save is tried.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResourceId);
                                String[] titles = res.getStringArray(titlesResourceId);
                                String[] descriptions = res.getStringArray(descriptionsResourceId);
                                String[] trackTypes = res.getStringArray(trackTypesResourceId);
                                // Copies the modes and owner class from the source playlist, so
                                // the expanded playlist keeps them.
                                expander.expandMode = playlist.expandMode;
                                expander.playlistMode = playlist.playlistMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays are passed in this fixed order of files, titles,
                                // descriptions and track types, and build() produces the new
                                // Playlist.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expansion, since expander.cancel() from the main thread can
                    // land while expand runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first, then the current playlist is replaced
                            // and the expanded broadcast is sent.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // A null result, including when getResources returned null, ends with
                            // ERROR_EXPANDING and the original playlist id.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                            return;
                        }
                        // Saving happens only after the expanded broadcast, so receivers see
                        // EXPANDED and then a separate saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds, which may come from an earlier
                // LOAD, EXPAND or setCurrentPlaylist call.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be inside onHandleIntent, so it only sets
        // flags; cancelled is never cleared, so any LOAD handled later by this instance also
        // reports CANCELLED_LOADING.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf() with no start id stops the service even if intents are still queued,
            // which leads to onDestroy.
            stopSelf();
        }
        // super queues the intent, so the CANCEL intent also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
