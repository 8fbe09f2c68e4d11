/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each outcome with a local broadcast carrying the filename, playlist id or status.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * checks such as isLoadingOrExpanding can be asked from other components without a reference to
 * the service. The playlist being worked on is held in a static field shared with
 * setCurrentPlaylist and getCurrentPlaylist. Loading replaces it, expanding starts from it and
 * replaces it with the result, and saving writes it out. Cancel requests are caught in
 * onStartCommand on the main thread, which marks the running loader or expander cancelled while
 * the worker is still busy.
 */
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
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 */
public class Audio348447_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names share the prefix from getActionPrefix, which returns a constant
     * string and so can be called while these static fields are initialized.
     */
    private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * The same extra keys appear in request intents read by onHandleIntent and in the broadcasts
     * this service sends.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Status is persisted in this private preferences file under the key "STATUS", so readStatus
     * and writeStatus must agree on both the file name and the key.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev722938.app820717.Audio348447.PlaylistManager";

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistSaver;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * This field is static, so it outlives the service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns UNKNOWN when no status was ever written. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedStatus = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (savedStatus != null) {
            if (savedStatus.contains("STATUS")) {
                String resultString = savedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(resultString);
            }
        }
        return result;
    }
    
    /**
     * Keeps the in-memory field, which broadcastError and the not-loaded broadcast read, in step
     * with the persisted value that the static status checks read.
     */
    private void setStatus(PlaylistStatus value) {
            status = value;
            writeStatus("STATUS", value);
    }

    private void writeStatus(String itemKey, PlaylistStatus value) {
        SharedPreferences savedStatus = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (savedStatus != null) {
            SharedPreferences.Editor statusEditor = savedStatus.edit();
            if (statusEditor != null) {
                statusEditor.putString(itemKey, value.name());
                // commit blocks the worker thread until the value is written to disk, unlike
                // apply.
                statusEditor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so any component in the
     * process can call them, including after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            boolean result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
            return result;
    }

    static boolean isExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            boolean result = status == PlaylistStatus.EXPANDING;
            return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
            PlaylistStatus status = readStatus(context);
            boolean result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
            return result;
    }

    public static String getActionPrefix() {
        String result = "com.mivorio.dev722938.app820717.Audio348447.PlaylistManager.";
        return result;
    }
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio348447_PlaylistManager() {
        super("Audio348447_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null when the load failed, was cancelled, is too old or the
     * file is missing. On success it also notifies AudioService before the caller broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistSaver = new Playlist.PlaylistLoader();
        if (playlistSaver != null) {
            try {
                // The time is captured before loading, so age is measured from the request. With
                // the default limit of 86,400,000 ms, a playlist stamped 2 hours earlier gives an
                // age of 7,200,000 and is kept. One stamped 25 hours earlier gives 90,000,000 and
                // is marked STALE.
                long requestSave = System.currentTimeMillis();
                playlistSaver.load(this, filename);
                // A cancelled load skips reading and returns null without touching the status, and
                // onHandleIntent then reports it as CANCELLED_LOADING.
                if (!playlistSaver.isCancelled()) {
                    // A failed load returns null and leaves the status as the caller set it, so
                    // the not-loaded broadcast carries LOADING.
                    if (playlistSaver.isFailed()) {
                        return null;
                    }
                    // a positive maximum age rejects playlists saved too long ago or in the future
                    if (maxAgeMillis > 0) {
                        long age = requestSave - playlistSaver.timestamp;
                        if (age < 0 || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    result = playlistSaver.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without attempting a
     * write. Otherwise the result is SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set before writing, so onDestroy leaves this loader alone while the file
            // is written.
            setStatus(PlaylistStatus.SAVING);
            playlistSaver = new Playlist.PlaylistLoader(playlist);
            if (playlistSaver != null) {
                try {
                    playlistSaver.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the current value of the status field, so callers must call setStatus first. A null
     * filename or id is simply left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onStartCommand or
        // onHandleIntent, and every broadcast goes through this manager.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished loading and expanding, but let saving finish
        if (status != PlaylistStatus.SAVING && playlistSaver != null) {
            if (playlistSaver.isPending() || playlistSaver.isRunning()) {
                playlistSaver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, in the order
        // they were queued.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24*60*60*1000 = 86,400,000 ms. buildLoadIntent
                // passes 0, which skips the age check because loadPlaylist only applies a positive
                // limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);   // Default max age: 1 day
            
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancellation sources takes precedence over the load result,
                    // even when a playlist was read.
                    if (cancelled || (playlistSaver != null && playlistSaver.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist. With none loaded, it
                // fails at once with ERROR_EXPANDING.
                final Playlist parentPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                    
                if (parentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The parent id is kept so that later error broadcasts name the parent, even
                    // after currentPlaylist changes.
                    final String parentId = parentPlaylist.id;
                    // A missing resource id defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(filename) is false for null, so a null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING. Only an empty string
                    // turns saving off.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                    } else if (parentPlaylist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                
                            playlistExpander = new Playlist.PlaylistExpander(parentPlaylist.id, parentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] locations = res.getStringArray(filesResId);
                                final String[] newTitles = res.getStringArray(titlesResId);
                                final String[] newDescriptions = res.getStringArray(descriptionsResId);
                                final String[] newTypes = res.getStringArray(trackTypesResId);
                                // The expander copies the parent's expand, playlist and repeat
                                // modes and its owner class name, so the expanded playlist carries
                                // the parent's settings.
                                playlistExpander.expandMode = parentPlaylist.expandMode;
                                playlistExpander.playlistMode = parentPlaylist.playlistMode;
                                playlistExpander.repeatMode = parentPlaylist.repeatMode;
                                playlistExpander.ownerClassName = parentPlaylist.ownerClassName;
                                expandedPlaylist = playlistExpander.expand(locations, newTitles, newDescriptions, newTypes).build();
                            }
                        }
                    }
                    // This is checked after expand returns, because onStartCommand or onDestroy
                    // may cancel the expander from the main thread while it runs.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs inline on the same worker thread, so its status change and
                        // broadcast come after the expanded broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parentId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist is at this point, whether loaded,
                // expanded or set from outside. With none, savePlaylist reports ERROR_SAVING.
                final Playlist parentPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(parentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles a cancellation request as soon as it arrives instead of queueing it behind the running work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker thread reads this volatile flag after loading and around expanding.
                cancelled = true;
                if (playlistSaver != null) {
                    playlistSaver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued, so onHandleIntent later
        // receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds an Intent that starts this service to load the playlist saved under the given filename, regardless of its age.
     * @param context
     * @param filename
     * @see IntentService
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio348447_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
}
