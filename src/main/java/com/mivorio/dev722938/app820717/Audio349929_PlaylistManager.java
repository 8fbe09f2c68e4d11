/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a playlist file, checks its age
 * and keeps the result in a static field. An expand builds a new playlist from that kept playlist
 * plus four string-array resources, and can then save it. A save writes the kept playlist to a
 * file. Every status change is also written to private SharedPreferences so the static query
 * helpers can read progress from any context, while cancel requests are handled on the main thread
 * in onStartCommand by flagging the current loader and expander.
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

public class Audio349929_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app820717.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The preferences file name is the action prefix without its trailing dot.
     */
    private static final String STATUS_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS = "STATUS";

    /**
     * Static, so the playlist outlives one service instance: it is set by a successful load or
     * expand, read by expand, save and the static accessors, and null until the first success.
     */
    private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; broadcasts read it for EXTRA_STATUS and onDestroy
     * checks it before flagging the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio349929_PlaylistManager() {
        super("Audio349929_PlaylistManager");
    }

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String url) {
		Intent serviceIntent = new Intent(ACTION_LOAD, null,
				context, Audio349929_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, url);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return serviceIntent;
	}

    /**
     * Returns null when the file is missing, stale, cancelled, failed or unreadable. On cancel the
     * status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is sampled before loading, so age is measured from the start of the
				// load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					long loadedAgeMillis = now - loader.timestamp;
					// A max age of zero or less skips the check. Example: max age 86400000 and a
					// file stamped 3600000 ms earlier gives FRESH; a stamp later than now gives a
					// negative age and STALE.
					if(maxAgeMillis <= 0 || (loadedAgeMillis >= 0 && loadedAgeMillis <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
                        setStatus(PlaylistStatus.STALE);
					}
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            if(sharedPreferencesEditor != null) {
                sharedPreferencesEditor.putString(name, status.name());
                // commit writes synchronously, so the new value is stored before this method
                // returns.
                sharedPreferencesEditor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        // Falls back to UNKNOWN when nothing has been stored yet; saveStatus writes only enum
        // names, so valueOf receives a valid constant name.
        return (sharedPreferences != null && sharedPreferences.contains(STATUS)) ? PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the stored status, so they work from any context and report the last
     * status written, even while the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so the manager is set before any broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not flagged; otherwise a pending or running
        // load is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if(loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
        // broadcast.
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save runs through a loader that wraps the playlist and is stored in the field,
            // where a cancel can reach it.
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
        Intent i = new Intent();
        i.setAction(Audio349929_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Audio349929_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Audio349929_PlaylistManager.BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name, so receivers can tell a cancellation from a failure and
        // see which stage it came from.
        i.putExtra(Audio349929_PlaylistManager.EXTRA_STATUS, status.name());
        if(filename != null) {
            i.putExtra(Audio349929_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            i.putExtra(Audio349929_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
				// Load playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 hours) applies only when the extra is absent.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a playlist read before the cancel arrived
                    // is dropped and CANCELLED_LOADING is reported.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        // Broadcast playlist and quit
						if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio349929_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is kept for later expand or save requests before
                            // receivers are told.
                            loadedPlaylist = playlist;
                            i.putExtra(Audio349929_PlaylistManager.EXTRA_FILENAME, filename);
                            i.putExtra(Audio349929_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
						}
                    } else {
                        Intent i = new Intent();
                        i.setAction(Audio349929_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds the status loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(Audio349929_PlaylistManager.EXTRA_STATUS, status.name());
                        i.putExtra(Audio349929_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
			} else if (Audio349929_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// Expand playlist
                Playlist sourcePlaylist = loadedPlaylist;
                if(sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0, which is not a valid resource id, so all
                    // four array extras must be supplied.
                    int filesResId = intent.getIntExtra(
							Audio349929_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
							Audio349929_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
							Audio349929_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
							0);
                    int typesResId = intent.getIntExtra(
							Audio349929_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
							0);
                    String savedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null and passes the empty-string test; savePlaylist
                    // then rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(savedPlaylistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point ends the request before anything is
                    // built.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									sourcePlaylist.id, sourcePlaylist.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								// Copy parameters from loaded playlist
								expander.expandMode = sourcePlaylist.expandMode;
								expander.playlistMode = sourcePlaylist.playlistMode;
								expander.repeatMode = sourcePlaylist.repeatMode;
								expander.ownerClassName = sourcePlaylist.ownerClassName;
								expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
                    // A cancel during expansion takes priority over any playlist that was built.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(Audio349929_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the kept one, so a later ACTION_SAVE
                            // writes the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            i.putExtra(Audio349929_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
						}
                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first, then SAVED or an error.
                        if(saveAfterExpanding) {
					        // Save playlist
                            savePlaylist(expandedPlaylist, savedPlaylistFileName);
                        }
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently kept; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
		}
    }

    /**
     * The cancel intent is still passed to super, so it is also queued and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Handle cancel requests right away instead of queueing them behind running work
        if(startIntent != null) {
            String action = startIntent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                // Mark the pending work as cancelled
                cancelled = true;
                // Then stop any running load or expansion
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(startIntent, flags, startId);
    }
}
