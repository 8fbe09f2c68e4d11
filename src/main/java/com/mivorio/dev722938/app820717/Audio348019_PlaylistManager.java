/*
 * Runs playlist load, expand and save requests on the background worker thread of an
 * IntentService, one request at a time in arrival order, and reports each outcome as a local
 * broadcast carrying the filename, playlist id or status name. The playlist in use lives in a
 * static field that callers read and write through the static accessors. A successful load
 * replaces that playlist, and a later expand request reads it as its source. Every status change
 * is kept in the status field and also committed to private SharedPreferences, so readStatus and
 * the isLoading family can query progress from outside the worker thread. A cancel request is
 * caught in onStartCommand so it can reach a loader or expander that is already running.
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

public class Audio348019_PlaylistManager extends IntentService {

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio348019_PlaylistManager() {
		super("Audio348019_PlaylistManager");
	}

    /**
     * Lets a caller supply the playlist that a later expand or save request will read, without
     * loading it first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

	/**
	 * The max age of 0 turns off the age check in loadPlaylist, so a stored playlist of any age is
	 * accepted; a load intent built elsewhere without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.action.LOAD",
                null, context, Audio348019_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored text back
     * with valueOf, which works because putStatus always stores status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev722938.app820717.Audio348019.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String s = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            st = PlaylistStatus.valueOf(s);
        }
        return st;
    }

    /**
     * Each call reads the persisted status again, so the result reflects the latest committed
     * value, not this instance's field.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading, so callers that wait for a load also wait while a loaded
     * playlist is being expanded.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as saving too, because an expand request may end by saving its result.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static, so it outlives any one service instance and is shared with every caller of the
     * static accessors.
     */
    private static Playlist currentPlaylist = null;
    private static final String STATUS_KEY = "STATUS";
    /**
     * These four fields are written on the worker thread and read in onStartCommand and onDestroy,
     * which run on the main thread; volatile makes each write visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, so it is ready before any request reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * Every action and broadcast name below begins with this prefix; the extra keys use a
     * different one.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.";
    }

    @Override
    public void onCreate(){
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A loader that is saving is left alone so a save in progress is not cut off; a load in
        // progress is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Cancellation is handled here so that it reaches a request that is still being processed.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Sets the flags straight away from the main thread; if this waited in the queue, it would
        // only be handled after the request it is meant to stop.
        if(intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if(storage != null)
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_PARAM);
                // When the extra is missing the default is ONE_DAY_MILLISECS, 86,400,000 ms.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_PARAM, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after the load returns, so a playlist that
                    // loaded anyway is discarded, and the current playlist stays as it was.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only here, on a load that succeeded
                            // and was not cancelled.
                            Audio348019_PlaylistManager.currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(FILENAME_PARAM, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_PARAM, loadedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left behind: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            broadcastIntent.putExtra(STATUS_PARAM, status.name());
                            broadcastIntent.putExtra(FILENAME_PARAM, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist sourcePlaylist = Audio348019_PlaylistManager.getCurrentPlaylist();
                if (sourcePlaylist != null) {
                    String currentPlaylistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, so callers must supply all four ids for
                    // getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_PARAM, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_PARAM, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_PARAM, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_PARAM, 0);
                    String filename = intent.getStringExtra(FILENAME_PARAM);
                    // A null filename passes the empty-string test here; savePlaylist then rejects
                    // it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_PARAM, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // The expander copies the source playlist's id, name and the four
                                // mode and owner fields, so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.expandMode = sourcePlaylist.expandMode;
                                    expander.playlistMode = sourcePlaylist.playlistMode;
                                    expander.repeatMode = sourcePlaylist.repeatMode;
                                    expander.ownerClassName = sourcePlaylist.ownerClassName;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation takes precedence over a result, so a playlist built just before
                    // the cancel is not published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The order is: status, notify AudioService, replace the shared
                            // playlist, broadcast, then save if asked; the optional save moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio348019_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(PLAYLIST_ID_PARAM, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist is now; if none has been loaded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = Audio348019_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME_PARAM);
                savePlaylist(playlistToSave, filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Ignore, cancel action is handled in onStartCommand.
            }
        }
    }

    /**
     * The field supplies the STATUS extra on broadcasts, and the persisted copy is what readStatus
     * sees.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        // commit writes synchronously, so a readStatus call made after this returns sees the new
        // value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app820717.Audio348019.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns the playlist only when it is fresh enough; the loader goes into the storage field so
     * a cancel can reach it. Example with the one-day limit: a playlist saved 2 hours ago has age
     * 7,200,000, not above 86,400,000, so it is FRESH; one saved 25 hours ago has age 90,000,000,
     * so it is STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started, not when reading ended.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.isFailed()) {
                    final long age = now - storage.timestamp;
                    // A max age of zero or less accepts any timestamp; otherwise a negative age,
                    // meaning a timestamp after now, is treated as stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports success with a saved broadcast. A null playlist, a null or empty filename, or an
     * IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(
            Playlist playlist,
            String filename) {

        boolean errorSaving = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            errorSaving = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage with a loader that holds the playlist to save means onDestroy will
            // not cancel it, because the status is now SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorSaving = true;
                }
            } else {
                return;
            }

        }
        if (errorSaving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_PARAM, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status before calling
     * this; the filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_PARAM, status.name());
        if(filename != null)
            intent.putExtra(FILENAME_PARAM, filename);
        if(playlistId != null)
            intent.putExtra(PLAYLIST_ID_PARAM, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private static final String LOAD_ACTION = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.action.LOAD";
    private static final String EXPAND_ACTION = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.action.EXPAND";
    private static final String SAVE_ACTION = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.action.SAVE";
    private static final String CANCEL_ACTION = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev722938.app820717.Audio348019.PlaylistManager.broadcast.ERROR";

    public static final String FILENAME_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_ID_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RESID_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING_PARAM = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Both values fit in an int, since 86,400,000 is well below the int limit, and they widen to
     * long where they are used as the max-age default.
     */
    private static final int ONE_HOUR_MILLISECS = 60 * 60 * 1000;
    private static final int ONE_DAY_MILLISECS = 24 * ONE_HOUR_MILLISECS;

}
