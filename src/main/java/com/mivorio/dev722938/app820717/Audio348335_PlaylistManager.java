/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from four string-array resources and may then call
 * savePlaylist, and SAVE writes the static currentPlaylist. All status changes go through
 * setStatus, which keeps the volatile field and a SharedPreferences entry in step so the static
 * readStatus helpers can report progress outside the service. Cancellation arrives through
 * onStartCommand on the main thread and sets flags and task states that the worker checks after
 * each step.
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

public class Audio348335_PlaylistManager extends IntentService {
	/**
	 * The worker handles LOAD, SAVE and EXPAND; CANCEL takes effect in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this app's process get
	 * them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Key for the persisted status, in the same preferences file that readStatus and storeStatus
	 * both open.
	 */
	public static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so a loaded or expanded playlist outlives each service instance; EXPAND and SAVE
	 * read it and fail when it is null.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() {
		return "com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.";
	}
	/**
	 * Reads the persisted status rather than the instance field, so components outside the running
	 * service can query it; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			String statusStr = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			rv = PlaylistStatus.valueOf(statusStr);
		}
		return rv;
	}
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * the worker thread uses them.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent rv = new Intent(ACTION_LOAD, null, context, Audio348335_PlaylistManager.class);
		rv.putExtra(EXTRA_FILENAME, filename);
		rv.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return rv;
	}

	/**
	 * Returns null on cancellation, failure, staleness or an exception; only a fresh read returns
	 * a playlist, and only that path notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist rv = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// Captured before the load so that age is measured from when loading began; for
				// example, with a timestamp 1000 ms before now and the default 86400000 ms limit,
				// age is 1000 and the playlist counts as FRESH.
				long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					long age = now - loadTask.timestamp;
					// a stored playlist older than maxAgeMillis (or dated in the future) is not used
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						rv = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						rv = loadTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rv);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rv;
	}
	
	/**
	 * Reuses the loadTask field with a loader that wraps the playlist; a null playlist, or a null
	 * or empty filename, skips the save and ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask != null) {
				try {
					loadTask.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException ioe) {
					saved = false;
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Every status change is persisted with commit(), which writes synchronously on the calling
	 * thread, so readStatus sees it right away.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before the call, for example ERROR_SAVING or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public Audio348335_PlaylistManager() {
		super("Audio348335_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a pending or running load is cancelled by setting its
		// state directly.
		if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the limit is 86400000 ms, which is 24 hours.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result because a cancelled load also
					// returns null, and without this order it would be reported as NOT_LOADED.
					if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_FILENAME, filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or it is
						// still LOADING if the loader reported failure without throwing.
						Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						resultIntent.putExtra(EXTRA_STATUS, status.name());
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlist.id;
					// All four ids must name string-array resources; the default 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so savePlaylist later rejects it and
					// reports ERROR_SAVING.
					boolean saveFlag = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// The flag is checked only before expansion starts; returning here skips the
					// status handling below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expandTask != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Copies the source playlist's modes and owner so the expanded
								// playlist keeps them.
								expandTask.expandMode = playlist.expandMode;
								expandTask.playlistMode = playlist.playlistMode;
								expandTask.repeatMode = playlist.repeatMode;
								expandTask.ownerClassName = playlist.ownerClassName;
								Playlist expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
								newPlaylist = expanded;
							}
						}
					}
					// A cancellation during expansion takes priority over any playlist it
					// produced.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// AudioService is notified, currentPlaylist is replaced and the broadcast
						// is sent before the optional save, so a save failure does not undo the
						// expansion.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(resultIntent);
						}
						if (saveFlag) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist, which also covers the save
				// that follows an expansion.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so it can reach a load or
		// expansion already under way on the worker; the intent is still passed to super and
		// queued, and its onHandleIntent branch does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
