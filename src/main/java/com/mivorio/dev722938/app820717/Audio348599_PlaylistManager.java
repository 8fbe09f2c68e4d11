package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio348599_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int arithmetic before widening
     * to long. Used only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev722938.app820717.Audio348599.PlaylistManager";
    /**
     * Status is stored under this key as the enum name(), so renaming a PlaylistStatus constant
     * makes older stored values unreadable by getStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance of the service and by callers of
     * setCurrentPlaylist. A successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, and volatile keeps
     * those reads current.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each task and read from onStartCommand and onDestroy on the main thread to
     * cancel the running task.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set by a CANCEL intent and never cleared, so every later load or expand handled by this
     * service instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio348599_PlaylistManager() {
        super("Audio348599_PlaylistManager");
    }



    /**
     * Creates an intent that starts this service to load a playlist file in the background,
     * without a maximum age. If the service is already running the new task
     * will be added to the end of the task queue
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio348599_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check in loadPlaylist. Without this extra the one-day
        // default would apply.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     *
     * @param context the context used to read the stored status
     * @return the last {@link PlaylistStatus status} stored by the service
     * or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                // Only reached when the key exists. valueOf throws if the stored text is not the
                // name of a current constant.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets a playlist as the one to be used by the next {@link Audio348599_PlaylistManager#ACTION_SAVE ACTION_SAVE} task.
     * Discards any current reference to a playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio348599_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String saveToFilename) {
        // With no playlist, or a null or empty filename, this reports ERROR_SAVING without
        // creating a loader.
        if (playlist == null || saveToFilename == null || "".equals(saveToFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveToFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so a cancel or onDestroy acts on this save rather than
        // on an earlier load.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {return;}
        // Attempt to save
        try {
            // On IOException the status becomes ERROR_SAVING and an error broadcast is sent
            // instead of the saved one.
            playlistLoader.save(this, saveToFilename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(saveToFilename);
        } catch (IOException ex) {ex.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(saveToFilename, null); }
    }

    /**
     * Save the status of the service
     * @param status {@link PlaylistStatus status} type enum
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisted as well as kept in memory, so the static isLoading, isSaving and isExpanding
        // checks can read it from other components without a reference to this service.
        saveStatus(PREF_STATUS,status);
    }

    /**
     * Send a broadcast to inform the UI that the playlist has been saved
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String prefName, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit() writes synchronously, so each status is stored before the next step of
                // the task runs.
                editor.commit();
            }
        }

    }

    private void broadcastError(String saveToFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus with the error state before
        // broadcasting.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (saveToFilename != null) {
            intent.putExtra(EXTRA_FILENAME, saveToFilename);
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
     * Determines whether the background service is expanding a playlist or not
     * @param context the context of the activity or service from which the method is called
     * @return true if the service is expanding a playlist in the background or false for all other states
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the background service is loading or expanding (loading and expanding are
     * classed the same)
     * @param context the context of the activity or service from which the method is called
     * @return true if the service is loading or expanding a playlist in the background or false for all other states
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Determines whether the background service is saving or expanding (saving and expanding are
     * classed the same)
     * @param context the context of the activity or service from which the method is called
     * @return true if the service is saving or expanding a playlist in the background or false for all other states
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, and every broadcast helper uses it, so none of them may run before
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't want to cancel save if being destroyed
        if (status != PlaylistStatus.SAVING) {
            // Service is being destroyed so stop any tasks that are currently running
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, unlike the loader, whose cancellation is
        // skipped during a save.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     *
     * A cancel request stops any further loading or expanding.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so even an empty request passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means the one-day default. createLoadIntent always sends 0,
                // which disables the check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a playlist read before the cancel arrived is
                // dropped and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // A null result without a cancel carries whatever status loadPlaylist stored,
                    // such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra(EXTRA_STATUS, status.name());
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadedIntent);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces the shared current
                        // playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;


                // only expand if there is a current playlist set else ERROR_EXPANDING
                // and notify UI with broadcast
                Playlist cachedPlaylist = currentPlaylist;

                String playlistId = null;
                if (cachedPlaylist != null) {
                    // Captured before expanding, so error broadcasts still carry the id of the
                    // playlist being expanded.
                    playlistId = cachedPlaylist.id;
                }
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String saveToFilename = null;
                String errorFilename = null;

                // Only expand if there is a current playlist
                if (cachedPlaylist != null) {
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it with
                    // ERROR_SAVING after the expand succeeds.
                    saveAfterExpanding = (!"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(errorFilename, cachedPlaylist.id);
                        return;
                    } else if (cachedPlaylist != null) {
                        // Expand the playlist
                        Resources res = getResources();
                        if (res != null) {
                            // Set up
                            playlistExpander = new Playlist.PlaylistExpander(cachedPlaylist.id,cachedPlaylist.name);
                            if (playlistExpander != null) {
                                // All four resource ids must be supplied, because a missing extra
                                // leaves id 0 for these lookups.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expander takes the cached playlist's modes and owner rather
                                // than starting from an empty state.
                                playlistExpander.expandMode = cachedPlaylist.expandMode;
                                playlistExpander.playlistMode = cachedPlaylist.playlistMode;
                                playlistExpander.repeatMode = cachedPlaylist.repeatMode;
                                playlistExpander.ownerClassName = cachedPlaylist.ownerClassName;
                                playlist = playlistExpander
                                        // set files, titles etc from string references
                                        .expand(files, titles, descriptions, trackTypes)

                                        // Expand
                                        .build();
                            }
                        }
                    }
                    // A cancel from onStartCommand during expand() is detected here after the call
                    // returns.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(errorFilename, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {

                                // Setup AudioService
                                AudioService.onPlaylistExpanded(playlist);

                                // Notify the UI with a broadcast message
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the cached one before any save,
                                // so a later ACTION_SAVE writes the expanded version.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                            if (saveAfterExpanding) {
                                // Save after expanding
                                savePlaylist(playlist, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(errorFilename, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread because queued intents run one at a time
            // on the worker thread. A CANCEL waiting in that queue could not stop the task ahead
            // of it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass and reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Age is measured from before open, so time spent opening does not count toward
                // it.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // A max age of zero or less disables the staleness check
                    long age = startTime - playlistLoader.timestamp;
                    // A timestamp in the future (negative age) also counts as stale. Example:
                    // maxAge 86,400,000 and a file modified 25 hours earlier gives age 90,000,000,
                    // so the status is STALE and the result is null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;

                }
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Reached after an exception, or when open leaves the loader cancelled or failed. A failed
        // loader stores ERROR_LOADING; a cancelled one leaves the status LOADING.
        return null;

    }
}
