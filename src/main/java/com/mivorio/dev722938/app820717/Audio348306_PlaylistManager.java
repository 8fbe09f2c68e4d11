/*
 * Loads, expands and saves one playlist kept in a static field shared with other components,
 * reporting each outcome as a local broadcast and persisting a status in shared preferences.
 * onHandleIntent runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker
 * thread; a successful LOAD or EXPAND replaces the shared playlist and notifies AudioService
 * before broadcasting. setStatus writes both the volatile status field and the preferences, so the
 * static queries such as getStatus and isLoadingOrExpanding see the stored value from any context.
 * CANCEL is handled in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the current loader or expander while a job may still be running; onDestroy cancels them
 * too.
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

public class Audio348306_PlaylistManager extends IntentService {
    /**
     * Also the root of BROADCAST_PREFIX, so every action and broadcast name shares this namespace;
     * the extras use a separate prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio348306.PlaylistManager.";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.mivorio.dev722938.app820717.Audio348306.PlaylistManager";

    /** Actions which this service will respond to:
     * LOAD - Attempt to load the specified playlist file and, if that
     *   succeeds, notify listeners via a local broadcast;
     * EXPAND - Expand the shared Playlist, if one has already been loaded.
     *   The shared playlist will be replaced with the expanded one if that
     *   succeeds and a broadcast sent to notify listeners that the expansion
     *   is complete. The expanded playlist is also saved if the
     *   SAVE_AFTER_EXPANDING extra is set;
     * SAVE - Attempt to save the shared playlist. Broadcast a success or error
     *   message when it completes.
     * CANCEL - Cancel any in-progress loading or expanding.
     */
    public static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /** Extras passed with intents. */
    // Filename of playlist to load, expand or save; string
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
    // Playlist ID, string. Only used in broadcast messages
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
    // Maximum age of playlist to allow for LOAD action, in milliseconds
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Whether to save the playlist after expanding it; boolean
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // 1 day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;;

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them, and each one carries CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Local broadcast messages sent by this service
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // Extra passed with BROADCAST_ERROR and BROADCAST_PLAYLIST_NOT_LOADED intents
    public static final String EXTRA_STATUS =
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";

    /**
     * setStatus stores the enum's name() under this key and getStatus parses it back with valueOf,
     * so a stored name that no longer matches a PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    private static final String STATUS_KEY_NAME = "STATUS";

	// Resource ids passed with the EXPAND intent
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * All four resource ids are read with a default of 0 and passed straight to
	 * Resources.getStringArray, so an EXPAND intent needs a valid string-array id for each.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Currently loaded/expanded playlist - shared between Activity and
    //  this Service.
    private static Playlist sharedPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread; broadcastError and the NOT_LOADED broadcast copy it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL in onStartCommand and not reset anywhere here, so once it is set every
     * later LOAD or EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * These hold the most recently created loader and expander so that code on the main thread can
     * reach the job in progress. They stay set after a job ends, so a later intent can still see
     * an earlier job's object.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast helper can
     * use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Builds an explicit LOAD intent addressed to this service class, for use with
     * Context.startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio348306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 loads the playlist whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file unless it is older than
     * maxAgeInMillis (0 or less allows any age), and sets the status.
     *
     * @return the loaded playlist, or null if it wasn't loaded
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeInMillis) {
        Playlist playlist = null;
        // A new loader replaces the field on each call, so CANCEL in onStartCommand and onDestroy
        // act on this load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus = null;
            try {
                // The start time is taken before load() so the age is measured from when loading
                // began, not from when it finished.
                long start = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                // Neither branch sets a status here, so the caller's LOADING stays in place and
                // onHandleIntent broadcasts NOT_LOADED carrying it.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Nothing to load; the playlist stays null
                } else {
                    // Example with the default one-day limit of 86400000: a timestamp two hours
                    // before start gives an age of 7200000, which is accepted as FRESH. An age of
                    // 90000000 is STALE, and so is a negative age from a timestamp later than
                    // start, unless maxAgeInMillis is 0 or less.
                    long age = start - playlistLoader.timestamp;
                    if (maxAgeInMillis <= 0
                            || (age >= 0 && age <= maxAgeInMillis)) {
                        // If readPlaylist throws, FRESH is never set and the IOException branch
                        // records ERROR_LOADING instead.
                        playlist = playlistLoader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // in sharedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to map to NOT_FOUND instead of ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // The error status is applied once after the try, so each exception path leaves
            // exactly one status.
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the instance field, so it works from any ContextWrapper even
     * when the service is not running. It returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences
                (PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return  ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that EXPAND uses as its source and that SAVE writes.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Success sets SAVED, broadcasts
     * PLAYLIST_SAVED and returns early; a rejected input or an IOException falls through to
     * ERROR_SAVING plus an error broadcast. For example, a filename of "" gives ERROR_SAVING, and
     * the error broadcast still carries "" because it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader is built around the playlist to write it out; keeping it in the field
            // while status is SAVING makes onDestroy leave it running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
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

    /**
     * The field feeds EXTRA_STATUS and the check in onDestroy; the preferences feed the static
     * status queries used by other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY_NAME, status);
    }

    /**
     * commit() writes synchronously, so the new status is stored before any broadcast that follows
     * it is sent.
     */
    private void putStatus(String keyName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the status before calling
     * this. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * This and the two checks below read the persisted status through getStatus, not the running
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return
                status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio348306_PlaylistManager() {
        super("Audio348306_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Takes care of broadcasting any error before it exits.
     *
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time in arrival
        // order. CANCEL intents also arrive here after onStartCommand, but they do nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If there's no extra to say what the max age should be, default
                //  to one day old.
                long maxAgeInMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;

                // A missing or empty filename goes straight to ERROR_LOADING; a null filename is
                // then left out of the error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMillis);
                    // Cancellation is checked after the load returns, from any of three sources.
                    // The expander can be left over from an earlier EXPAND in this instance, so a
                    // cancelled expansion also marks this load as cancelled.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so a
                                // receiver calling getSharedPlaylist sees the new one.
                                sharedPlaylist = playlist;
                                msg.putExtra(EXTRA_FILENAME, filename);
                                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(msg);
                            }
                        } else {
                            // A null playlist without cancellation carries the status loadPlaylist
                            // left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
                            // reported failure.
                            Intent msg = new Intent();
                            msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra(EXTRA_STATUS, this.status.name());
                            msg.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy is taken so that a setSharedPlaylist call during expansion does not
                // change the source midway.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Ids of the string array resources the playlist is
                    //  expanded from.
                    int extrasFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int extrasTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int extrasDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int extrasTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only "" blocks saving here. A null filename passes this test, because
                    // "".equals(null) is false, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(newFilename) && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked before the resources are read and expanded, and the
                    // method returns early with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander
                                    (sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(extrasFiles);
                                String[] titles = resources.getStringArray(extrasTitles);
                                String[] descriptions = resources.getStringArray(extrasDescriptions);
                                String[] trackTypes = resources.getStringArray(extrasTrackTypes);

                                // The expanded playlist keeps the modes and the owner of the one it
                                // replaces.
                                playlistExpander.expandMode = sourcePlaylist.expandMode;
                                // The expander starts from the source's id and name, and these
                                // copies carry its modes and owner across.
                                playlistExpander.playlistMode = sourcePlaylist.playlistMode;
                                playlistExpander.repeatMode = sourcePlaylist.repeatMode;
                                playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;

                                // Builds a new Playlist from the four parallel string arrays; it
                                // becomes the shared playlist only if no cancellation is seen
                                // below.
                                playlist =
                                        playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If expanding was cancelled, set the PlaylistStatus
                    //  appropriately and broadcast a suitable message.
                    if (cancelled
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // A result built after cancellation is discarded, and the previous shared
                        // playlist is kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is notified before sharedPlaylist is replaced and the
                            // EXPANDED broadcast goes out.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                Intent msg = new Intent();
                                msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(msg);
                            }
                            // Saving runs after the EXPANDED broadcast and moves the stored status
                            // on to SAVING and then SAVED or ERROR_SAVING, so EXPANDED does not
                            // remain the final status.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, newFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With nothing loaded there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even when savePlaylist rejects its inputs; in that case it is
                // overwritten with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Whatever is currently shared is saved; if nothing has been loaded, savePlaylist
                // gets null and reports ERROR_SAVING.
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while status is SAVING, but the expander below is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            // Don't cancel a save in progress.
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // The loader is cancelled by setting its state directly; the expander uses its
                    // cancel() method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handles CANCEL at once, cancelling any loading or expanding in
     * progress and stopping the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for the worker, so CANCEL can take
        // effect while a LOAD or EXPAND is still running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf ends the service once it is handled, and onDestroy then repeats the
                // cancellation for any loader or expander that is still pending or running.
                stopSelf();
            }
        }
        // The super call still queues every intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
