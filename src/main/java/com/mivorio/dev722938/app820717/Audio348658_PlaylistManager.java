/*
 * Runs playlist jobs (load from file, expand from resource arrays, save to file) one at a time on
 * the IntentService worker thread, and reports each outcome through LocalBroadcastManager
 * broadcasts. Every step records a PlaylistStatus both in a field and in SharedPreferences, so
 * other components can poll progress through the static getStatus helpers without binding to the
 * service. The static currentPlaylist is the hand-off between jobs: load and expand replace it,
 * while expand and save read it. Cancellation is flagged from onStartCommand on the main thread
 * while a job may still be running on the worker thread.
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

public class Audio348658_PlaylistManager extends IntentService {

    /**
     * All action and broadcast names are built from getPrefix(), so receivers must match the full
     * prefixed string.
     */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors every change into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio348658_PlaylistManager() {
		super("Audio348658_PlaylistManager");
	}

	/**
	 * Replaced for each job and volatile so the main thread (onStartCommand, onDestroy) can mark
	 * whichever loader or expander the worker thread is currently using.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is. An intent that has no
	 * age extra gets one day instead (86,400,000 ms in onHandleIntent).
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio348658_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	/**
	 * Loads a playlist from a file.  If the file isn't found or something goes wrong
	 * while loading the file or if the list is found but it is older than maxAgeMillseconds,
	 * null is returned.
	 * This method should be called on a background thread to avoid stalling the UI thread.
	 * @param inputFileName The filename to try to load the playlist from
	 * @param maxAgeMilliseconds The maximum age (in milliseconds) for the list to be considered
	 * a valid result
	 * @return The loaded, fresh playlist or null
	 */
	private Playlist loadPlaylist(String inputFileName, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from when this job started rather than
				// when the file finished reading.
				long currentMSecs = System.currentTimeMillis();
				loader.load(this, inputFileName);
				if (loader.isCancelled() || loader.isFailed()) {
					// the loading process has been cancelled or aborted
				} else {
					long age = currentMSecs - loader.timestamp;
					// Example: with the timestamp 3,600,000 ms old and a maximum of 86,400,000,
					// the file is FRESH; at 90,000,000 ms it is STALE. A negative age (timestamp
					// later than now) is only accepted when the maximum is 0 or less.
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent broadcasts the
						// result and sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes, so the result reflects the last
        // setStatus call from any instance. The result is UNKNOWN when nothing has been stored
        // yet.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev722938.app820717.Audio348658.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return "com.mivorio.dev722938.app820717.Audio348658.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Rejects a null playlist or an empty or null name up front. Otherwise it wraps the playlist
     * in a fresh loader and writes it: SAVED plus a saved broadcast on success, ERROR_SAVING plus
     * an error broadcast on an IOException.
     */
    private void savePlaylist(Playlist playlist, String outputFileName){

        if (playlist == null
                || outputFileName == null || "".equals(outputFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field; onDestroy skips cancelling it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, outputFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(outputFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(outputFileName, null);
    }

    /**
     * Updates the field before persisting, so a broadcastError that follows sends the new status
     * name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev722938.app820717.Audio348658.PlaylistManager", 0);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is current by the
        // time the broadcast that follows is sent.
        editor.commit();
    }

    /**
     * Receivers tell failures apart by EXTRA_STATUS, so setStatus must be called before this. The
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    /**
     * These helpers read the persisted status, so they work from any component even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so it must be set before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone; a pending or running load and any active expansion are
		// cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Published first so that isLoadingOrExpanding reports true while the file is
                // being read.
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation wins over a result: it counts if the flag was set by onStartCommand
				// or the loader or expander reports cancelled, even when a playlist was read.
				if (cancelled ||
						(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
				} else if (playlist != null) {
					broadcastLoadedOrNot(playlist, filename);
				} else {
					// Sent for stale, missing, failed or unreadable files. EXTRA_STATUS carries
					// whichever status loadPlaylist left, for example STALE or NOT_FOUND.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;

				// Expansion builds on the playlist from an earlier load or expand; without one it
				// fails immediately with no playlist id.
				if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String idToBroadcast = currentPlaylist.id;
                // All four resource IDs fall back to 0 when absent, and each is passed to
                // getStringArray, so callers must supply every one.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // An empty filename turns saving off. A null filename still reads the flag, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
				} else {
					if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The new expander keeps the current playlist's id, name, modes and
							// owner class, so the expanded list replaces it under the same
							// identity.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descResId);
								String[] types = resources.getStringArray(typeResId);
								expander.expandMode = currentPlaylist.expandMode;
								expander.playlistMode = currentPlaylist.playlistMode;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
				}
				// The id was captured before expansion, so error broadcasts name the playlist that
				// was being expanded.
				if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, idToBroadcast);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called before broadcastExpandedOrNot replaces currentPlaylist, so it is given
                    // the newly built playlist directly.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastExpandedOrNot(newPlaylist);
                    // Saving runs only after the expanded broadcast has set currentPlaylist to the
                    // new list.
                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, idToBroadcast);
				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds at this moment; savePlaylist rejects a null
				// playlist or filename.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job already running on the worker thread at once. The cancel intent is still passed
		// on to super, and its later turn in onHandleIntent does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist sends nothing here; onHandleIntent sends the not-loaded broadcast itself for
	 * that case.
	 */
	private void broadcastLoadedOrNot(Playlist playlist, String filename) {
		if (playlist != null)
			broadcastPlaylistLoaded(playlist, filename);
	}

    private void broadcastExpandedOrNot(Playlist playlist) {
        if (playlist != null)
            broadcastPlaylistExpanded(playlist);
    }

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist
		// gets the playlist named by EXTRA_PLAYLIST_ID.
		setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist becomes current before receivers are notified.
        setCurrentPlaylist(playlist);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
