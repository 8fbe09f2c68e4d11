/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it. Each step records a
 * PlaylistStatus in the volatile field and in private shared preferences, so the static
 * readStatus-based helpers can report progress without a service instance. Results go out as local
 * broadcasts that carry the file name, the playlist id or the status name. The loaded or expanded
 * playlist is kept in a static field that callers share. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags any running loader or expander so the worker sees
 * it after its current step.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * background thread and reports the results as local broadcasts.
 */
public class Audio348640_PlaylistManager extends IntentService {
	public Audio348640_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio348640_PlaylistManager");
	}

	private static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio348640.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio348640.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio348640.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio348640.PlaylistManager.action.CANCEL";

	/**
	 * Prefix for the broadcast action names; getPrefix exposes it so receivers can match those
	 * actions.
	 */
	private static final String PREFIX = "com.mivorio.dev722938.app820717.Audio348640.PlaylistManager.";
	/**
	 * Name of the private preferences file that holds the status under KEY_STATUS; writeStatus
	 * writes it and readStatus reads it.
	 */
	private static final String PREF_FILE = "com.mivorio.dev722938.app820717.Audio348640.PlaylistManager";

	public static final String BROADCAST_ERROR = PREFIX
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a different namespace from the actions, so senders and receivers must use
	 * these constants rather than building keys from PREFIX.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus also mirrors it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Currently-loaded playlist
	private static Playlist currentPlaylist;
	/**
	 * Set on the worker thread and cancelled from onStartCommand or onDestroy on the main thread,
	 * so both are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * expanding.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, and every broadcast helper dereferences it.
	 */
	private LocalBroadcastManager broadcastManager;

	/** Create an intent for starting this service with ACTION_LOAD */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio348640_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, because loadPlaylist applies it only to
		// positive values; without this extra, onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored in {@code filename}. Returns {@code null} if
	 * it could not be loaded or, for a positive {@code maxAgeMilliSeconds},
	 * if the file is older than that.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		Playlist playlist = null;
		// Stored in the field so that onStartCommand or onDestroy can cancel this loader while it
		// is reading.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read the file's metadata first
				long now = System.currentTimeMillis();
				// The time is taken before load, so time spent reading does not count toward
				// the age.
				loader.load(this, filename);
				// Returns null without changing the status, so the status stays LOADING;
				// onHandleIntent then reports either a cancellation or NOT_LOADED with that
				// status.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// Check if file is older than max age
				long age = now - loader.timestamp;
				// For example, with a max age of 86400000 and a file stamped 90000000 ms before
				// now, the age exceeds the limit and the result is STALE with null. A timestamp in
				// the future gives a negative age and is also stale, while a max age of 0 accepts
				// any age.
				if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this); // Load all tracks.
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent makes it current
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException and is caught first, so a
				// missing file gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last stored status, or {@code UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREF_FILE, MODE_PRIVATE);
		// If no value is stored, UNKNOWN is returned. A stored value comes from status.name(), so
		// valueOf matches it only while the enum keeps that constant name.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Return prefix
	 */
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Set the currentPlaylist
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Handle action SAVE in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		// A null file name and an empty one are both rejected, and both lead to ERROR_SAVING.
		boolean filenameNull = (filename == null || "".equals(filename));
		if (toSave != null && !filenameNull) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy does not cancel
			// a loader while the status is SAVING.
			loader = new Playlist.PlaylistLoader(toSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Something failed. Either toSave was null, the filename was,
		// or we got an exception on write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field is updated first, then preferences; commit writes synchronously, so readStatus
		// sees the new value once this returns.
		writeStatus(KEY_STATUS, this.status);
	}

	/**
	 * Notify local receivers that a playlist has been saved to the given {@code filename}
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);

	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_FILE,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so every caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		// Null arguments are left out of the intent rather than sent as null extras.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Static query to get current playlist
	 */
	static Playlist getCurrentPlaylist() {
		Playlist result = currentPlaylist;
		return result;
	}

	/**
	 * Whether the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) { return true; }
		return false;
	}

	/**
	 * Whether the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING) { return true; }
		// EXPANDING counts as both loading and saving, so isLoading and isSaving are both true
		// during an expand.
		if (status == PlaylistStatus.EXPANDING) { return true; }
		return false;
	}

	/**
	 * Whether the stored status is SAVING or EXPANDING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING) { return true; }
		if (status == PlaylistStatus.EXPANDING) { return true; }
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled only when the status is not SAVING, so a save
		// in progress can finish.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @param intent
	 *            the intent must be one of:
	 *            <ul>
	 *            <li>LOAD</li>
	 *            <li>EXPAND</li>
	 *            <li>SAVE</li>
	 *            </ul>
	 *            If not, nothing will happen.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded even before the file name is checked.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Reject a missing file name
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Be sure loader is not cancelled, by intent or stopService
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// When the playlist is null, the status already gives the cause: STALE, NOT_FOUND,
				// ERROR_LOADING, or LOADING if the loader failed.
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is made current before the broadcast, so a receiver calling
					// getCurrentPlaylist sees it.
					setCurrentPlaylist(playlist);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					// Report that nothing was loaded
					Intent notLoaded = new Intent();
					notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					notLoaded.putExtra(EXTRA_STATUS, status.name());
					notLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoaded);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the static current playlist, so a playlist must already have been loaded
				// or set in this process.
				final Playlist toExpand = getCurrentPlaylist();
				if (toExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = toExpand.id;
				// Callers must supply all four resource ids; the default 0 is not a valid resource
				// id, and getStringArray throws for it.
				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean filenameNull = ("".equals(filename));
				// Only an empty name blocks the flag. A null name with the flag set still gives
				// saveAfter true, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfter = !filenameNull && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expanded = null;
				// If already cancelled, report it and stop
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, toExpand.id);
					return;
				} else {
					final Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(toExpand.id,
								toExpand.name);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// Copies the source playlist's modes and owner so the expanded
							// playlist keeps them.
							expander.expandMode = toExpand.expandMode;
							expander.playlistMode = toExpand.playlistMode;
							expander.repeatMode = toExpand.repeatMode;
							expander.ownerClassName = toExpand.ownerClassName;
							expanded = expander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// Be sure expander is not cancelled, by intent or stopService
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Set data to service
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast goes
						// out.
						setCurrentPlaylist(expanded);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfter) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				final Playlist current = Audio348640_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL takes effect while another
		// intent is still being handled on the worker thread.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the service once the running work is flagged; the CANCEL intent is still
				// handed to super and reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
