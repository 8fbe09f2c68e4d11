/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in a private preferences file, so static helpers such as isLoading
 * can query progress from any ContextWrapper without binding to the service. A loaded or expanded
 * playlist is kept in a static field that callers reach through getCurrentPlaylist and
 * setCurrentPlaylist. Expand and save act on that field, so a load or a setCurrentPlaylist call
 * has to come first. Cancel intents are acted on in onStartCommand, setting flags and cancelling
 * the loader or expander, which the worker checks after loading or expanding.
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

import static com.mivorio.dev722938.app820717.PlaylistStatus.*;

public class Audio354098_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file that holds the last status under the STATUS key, which
	 * getSavedStatus reads back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev722938.app820717.Audio354098.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Built from getPrefix(), so this is
     * "com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.action.LOAD". The extras use a
     * different prefix from getExtra().
     */
    private static final String ACTION_LOAD = getAction() + "LOAD";
    private static final String ACTION_SAVE = getAction() + "SAVE";
    private static final String ACTION_EXPAND = getAction() + "EXPAND";
    private static final String ACTION_CANCEL = getAction() + "CANCEL";

    /**
     * Error broadcasts carry EXTRA_STATUS, so receivers can tell which operation failed and how.
     */
    private static final String BROADCAST_ERROR = getBroadcast() + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getBroadcast() + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getBroadcast() + "PLAYLIST_NOT_LOADED";
    /**
     * Static, so it outlives a single service instance for as long as the process lives and is
     * shared with the static accessors.
     */
    private static Playlist currentPlaylist = null;
    private static final String BROADCAST_PLAYLIST_SAVED = getBroadcast() + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getBroadcast() + "PLAYLIST_EXPANDED";
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = UNKNOWN ;

    private static final String EXTRA_FILENAME = getExtra() + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = getExtra() + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = getExtra() + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = getExtra() + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = getExtra() + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = getExtra() + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtra() + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = getExtra() + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = getExtra() + "STATUS";


    public Audio354098_PlaylistManager() {
        super("Audio354098_PlaylistManager");
    }

    /**
     * Passing 0 as the maximum age makes loadPlaylist accept a stored playlist of any age, unlike
     * the one-day default that onHandleIntent uses when the extra is missing.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio354098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the stored one is fresh. Otherwise it returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING as the status, or leaves LOADING untouched when the loader
     * was cancelled, which the caller detects separately.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if( loader != null ) {
            try {
                // Taken before load, so the age is measured from the start of the request. For
                // example, with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms earlier,
                // the age exceeds the limit and the result is STALE. A timestamp in the future
                // gives a negative age, which is rejected unless the maximum is non-positive.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A non-positive maximum age accepts the stored playlist however old it is.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.readPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is told before the loaded broadcast goes out in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusString = prefs.getString(STATUS, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * Actions and broadcasts are built from this prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.";
    }

    private static String getAction() {
        return getPrefix() + "action.";
    }

    private static String getBroadcast() {
        return getPrefix() + "broadcast.";
    }

    private static String getExtra() {
        return "com.mivorio.dev722938.app820717.PlaylistManager.extra.";
    }

    /**
     * Expand and save both read the field set here, so this must be called before sending those
     * intents unless a load has already filled it.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio354098_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     * Otherwise the playlist is wrapped in a new loader held in the shared field, and onDestroy
     * leaves that loader's state alone while the status is SAVING.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        if ((currentPlaylist == null) || (filename == null) || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(currentPlaylist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates memory first, then the preferences file, so other components polling getSavedStatus
     * see each transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status ;
        putStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then omitted; the expand path passes only the playlist
     * id, the load and save paths only the filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, not the field, so it works
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        // Expanding counts as loading here, and also as saving in isSavingOrExpanding.
        return (status == LOADING) || (status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return (status == SAVING) || (status == EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader state is not switched to CANCELLED on shutdown.
        if (status != SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion still running or pending when the service is destroyed is cancelled.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the extras are checked, so even an invalid request
                // briefly shows as loading.
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int
                // before widening to long.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 * 1);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation flag takes priority over the load result, so a playlist
                    // read just before cancelling is discarded and CANCELLED_LOADING is reported.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra here is whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING, which lets receivers decide whether to
                        // rebuild the playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during expansion does not change
                // which playlist is expanded or whose id is reported.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String expandedPlaylistId = playlistToExpand.id;
                // Each resource id defaults to 0 when the extra is missing.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // An empty filename turns saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                saveAfterExpanding = saveAfterExpanding && !"".equals(filename);

                if (cancelRequested) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the source playlist's id and name, and the mode
                        // fields copied below carry its playback settings into the expanded
                        // playlist.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.expandMode = playlistToExpand.expandMode;
                            expander.playlistMode = playlistToExpand.playlistMode;
                            expander.repeatMode = playlistToExpand.repeatMode;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after expansion, so a cancel arriving mid-expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                } else if (playlist != null) {
                    // EXPANDED is set before AudioService and receivers are notified; a following
                    // save then moves the status on to SAVING and SAVED or ERROR_SAVING.
                    setStatus(EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                /*
                    Cancel is handled here rather than in onHandleIntent so that it takes
                    effect at once instead of waiting for the queued work to finish.
                 */
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues every intent, including cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
