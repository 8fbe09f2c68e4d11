/*
 * Runs playlist work requested by intents on the IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND builds a full playlist from four string-array resources using the current
 * playlist's id, name and modes, and SAVE writes the current playlist to a file. Each step records
 * a PlaylistStatus both in a field and in private shared preferences, so other components can poll
 * it through getStatus and the is* helpers. Each step reports its outcome through local
 * broadcasts. The loaded or expanded playlist is kept in a static field shared by the whole
 * process. A CANCEL intent, seen in onStartCommand on the main thread, sets a flag and cancels the
 * running loader or expander, and the worker checks this once its step returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio348316_PlaylistManager extends IntentService {
    /**
     * Last status set on this instance; volatile because onDestroy and onStartCommand run on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by every load and save, so cancellation and onDestroy act on whichever loader was
     * made last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances in the process; LOAD and EXPAND write it on
     * success, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    public Audio348316_PlaylistManager() {
        super("Audio348316_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, so any readable file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.LOAD", null, context, Audio348316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the file loaded and passed the age check; every other path
     * returns null. Except for cancellation, each of those paths leaves a status explaining why,
     * which onHandleIntent then broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                //If cancelled, no need to update status or anything else
                if (loader.isCancelled())
                    return playlist;
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Handle freshness
                long age = loadTime - loader.timestamp;
                // Age is measured against the time the load started, and a timestamp in the future
                // gives a negative age, which also counts as stale. Example: maxAgeMillis 1000,
                // start 5000 and timestamp 3500 give age 1500, so the result is STALE and null.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Parsing happens only after the failure and age checks, so a failed or stale file
                // is never read into a playlist.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent makes it current
                // and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so callers see what setStatus wrote even from another instance;
     * the result is UNKNOWN when nothing is stored. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusValue = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    /**
     * This prefix is shared by the action and broadcast names. The extra keys use a shorter prefix
     * without Audio348316, so they do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this being set, and all of them run only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels work that is still pending or running when the service is torn down. The loader is
     * skipped while the status is SAVING, so a save in progress can finish writing. The loader is
     * cancelled by setting its state directly, and the expander through cancel().
     */
    @Override
    public void onDestroy() {
        //Note, don't stop a playlist being saved
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so a CANCEL reaches the loader or expander while
        // onHandleIntent is still busy with their work on the worker thread.
        if (intent != null && "com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed on and queued; the queued CANCEL reaches
        // onHandleIntent later and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, and a null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so that isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME");
                // The default applies only when the extra is missing; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename is rejected before any loader is made; when the
                // filename is null, the error broadcast has no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation overrides the load result, so even a playlist read before the
                    // CANCEL arrived is dropped. The expander test can also match an expander left
                    // from an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Broadcast action: announces that a playlist was loaded
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is made current before the broadcast, so receivers
                            // calling getCurrentPlaylist get this playlist.
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            // Broadcast action: announces that a playlist was not loaded, e.g. due to
                            // not being found
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS carries the reason set in loadPlaylist, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // The files, titles, descriptions and track types come from string-array resources
                Playlist pl = Audio348316_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    final String playlistId = pl.id;
                    // All four ids must name string-array resources; 0 is not a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME");
                    // This is false only for an empty filename or a missing or false flag.
                    // Example: a null filename with the flag set gives true, and savePlaylist then
                    // reports ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so a CANCEL that has already arrived
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // lines below give it that playlist's expand, playlist and repeat
                            // modes and its owner class name.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.expandMode = pl.expandMode;
                                expander.playlistMode = pl.playlistMode;
                                expander.repeatMode = pl.repeatMode;
                                expander.ownerClassName = pl.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist that was built
                    // anyway is discarded if a cancel arrived while expanding.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which becomes current
                        // just below.
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast action: announces that a playlist was expanded.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (shouldSave)
                            savePlaylist(playlist, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none, or with a null or empty filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Writes through a new loader that replaces the loader field, so onDestroy sees it and leaves
     * it running because the status is SAVING. Invalid arguments and an IOException both end in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // The status is set again here because the EXPAND path arrives with the status still
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        else
            error = true;
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here, which keeps the field read by broadcasts and the
     * stored value read by getStatus in step. Callers set the status before broadcastError,
     * because that method reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, here the worker thread, so
                // getStatus called right afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast action: announces that a playlist was saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast action: announces there was an error or warning
     */
    private void broadcastError(String filename, String plalistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is whatever the field holds at call time, so the caller's setStatus must come
        // first; FILENAME and PLAYLIST_ID are added only when not null.
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", filename);
        if (plalistId != null)
            intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID", plalistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading. Because the value is persisted, a status left by a stopped
     * service stays in place until the next setStatus.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }
}
