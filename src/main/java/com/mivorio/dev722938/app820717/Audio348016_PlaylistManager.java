package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio348016_PlaylistManager extends IntentService {

    // Prefix of the intent actions and broadcasts
    private static final String prefix = "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.";

    // Name of the shared preferences holding the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager";

    // Intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.SAVE";

    // Broadcast intent actions
    public static final String BROADCAST_ERROR = prefix + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = prefix + "broadcast.PLAYLIST_SAVED";

    // Preference keys
    private static final String STATUS = "STATUS";

    // Local broadcasting
    private LocalBroadcastManager broadcastManager;

    // Status of most recent request
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // Loader used by the most recent load or save request
    private volatile Playlist.PlaylistLoader loader;

    // Expander used by the most recent expand request
    private volatile Playlist.PlaylistExpander expander;
    
    // Tells the playlist manager to stop what it's doing asap
    private volatile boolean cancelled;
    
    // The playlist most recently loaded and expanded by the playlist manager
    private static Playlist currentPlaylist;
    
    // Parameter and extra keys
    private static final String FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, the max age defaults to one day.
     */
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";

    
    public static String getPrefix() {
        return prefix;
    }

    // -- CONSTRUCTORS --
    public Audio348016_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio348016_PlaylistManager.class.getSimpleName());
    }

    // -- IMPLEMENTATIONS --
    // Public methods
    // Initialisation
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through LocalBroadcastManager, so receivers must register with it to
        // get them.
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    // Tear-down
    @Override
    public void onDestroy() {
        // Cancel any unfinished load or expansion
        if (status != PlaylistStatus.SAVING) { 
            // The loader is left running while the status is SAVING, so closing the service does
            // not cut short a save to disk; only an unfinished load is cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    // Loads, expands or saves a playlist
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and the stored status is left unchanged.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME);
            // Load the required playlist
            final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // 24 hours
            // A missing or empty filename fails at once; the error broadcast then has no filename
            // extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // If we were cancelled or the app has just been closed, do nothing except update the status
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // A cancelled flag, loader or expander all count, including an expander left over
                // from an earlier expand request in this service instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Broadcast the loaded playlist
                final Intent playlistLoadedIntent = new Intent();
                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is static, so it outlives this service instance, and
                // ACTION_EXPAND and ACTION_SAVE work on it. Receivers get only the filename and id
                // and read the playlist through getCurrentPlaylist. The status stays FRESH as set
                // by loadPlaylist.
                currentPlaylist = playlist;
                playlistLoadedIntent.putExtra(FILENAME, filename);
                playlistLoadedIntent.putExtra(PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(playlistLoadedIntent);
            } else {
                final Intent playlistNotLoadedIntent = new Intent();
                playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reports failure without
                // throwing.
                playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                playlistNotLoadedIntent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the playlist
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist unexpandedPlaylist = currentPlaylist;
            if (unexpandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = unexpandedPlaylist.id;
            Playlist playlist = null;
            // All four array ids must be given; a missing one reads as 0, which getStringArray
            // rejects with Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            final int descsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(FILENAME);
            // A save needs the extra set to true and a filename that is not empty. A null filename
            // passes this check, but savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
            // Only the flag set by ACTION_CANCEL is checked before expanding; once expand starts,
            // the expander's own cancel state is checked after it returns.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, unexpandedPlaylist.id);
                return;
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // The new expander replaces the previous one, so onStartCommand and onDestroy
                    // cancel this expansion.
                    expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                    if (expander != null) { 
                        final String[] fileNames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.expandMode = unexpandedPlaylist.expandMode;
                        expander.playlistMode = unexpandedPlaylist.playlistMode;
                        expander.repeatMode = unexpandedPlaylist.repeatMode;
                        expander.ownerClassName = unexpandedPlaylist.ownerClassName;

                        playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // If we were cancelled or the app has just been closed, do nothing except update the status
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // Broadcast the expanded playlist
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the current one, so a later ACTION_SAVE
                    // writes the expanded form.
                    currentPlaylist = playlist;
                    
                    playlistExpandedIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }
                // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save the playlist
            setStatus(PlaylistStatus.SAVING);
            // Whatever playlist is current is saved, expanded or not; if none is set, savePlaylist
            // reports ERROR_SAVING.
            final Playlist unexpandedPlaylist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME);
            // Save to disk once, using the filename passed in
            savePlaylist(unexpandedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // NO ACTION NEEDED
        }
        
    }

    // Immediately stop loading/expanding and stop the service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request; the queued CANCEL intent itself
        // then does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    // Creates an Intent for requesting that the playlist manager load a playlist.
    static Intent loadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check, so any saved copy of the playlist is
        // accepted.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio348016_PlaylistManager.class);
        loadIntent.putExtra(FILENAME, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    // Returns currentPlaylist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Updates currentPlaylist with the given playlist.
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Returns whether the stored status shows that the manager is expanding.
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        // Status is read from shared preferences, so it can be checked while the service is not
        // running. It persists after the service stops, so a process killed mid-request leaves
        // LOADING or EXPANDING stored.
        boolean isExpanding = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        return isExpanding;
    }
    
    // Returns whether the stored status shows that the manager is loading or expanding.
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        boolean isLoadingOrExpanding = readStatus == PlaylistStatus.LOADING 
                || readStatus == PlaylistStatus.EXPANDING;
        return isLoadingOrExpanding;
    }
    
    // Returns whether the stored status shows that the manager is saving or expanding.
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        boolean isSaved = readStatus == PlaylistStatus.SAVING 
                || readStatus == PlaylistStatus.EXPANDING;
        return isSaved;
    }
    
    // Returns the stored status of the most recent request
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    
    // Private methods
    // Loads a playlist from the given file
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled()) {
                    // If we were cancelled, do nothing
                } else if (loader.isFailed()) {
                    // Loading failed, return no playlist
                } else {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less turns the age check off. For example, with a max age
                    // of 86,400,000 ms (one day) and a timestamp 25 hours old, age is 90,000,000
                    // ms, so the status is STALE and null is returned. A timestamp in the future
                    // also counts as stale.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        // If the playlist is too old, set the status accordingly
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist unexpandedPlaylist, final String filename) {
        if (unexpandedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save loader replaces any load loader, so a later cancel or tear-down acts on the
        // save.
        loader = new Playlist.PlaylistLoader(unexpandedPlaylist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Broadcast that the playlist was saved
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    // Keeps the status of the most recent request and stores it in the shared preferences
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus in other components sees the new status at
        // once. This runs on the worker thread, so blocking is acceptable.
        putStatus(STATUS, status);
    }
    
    // Stores a status under the given key in the shared preferences
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra carries whatever was set last, so callers set the error status before
        // calling this.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        // Check each of these arguments is actually set 
        if (filename != null) errorIntent.putExtra(FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
    
}
