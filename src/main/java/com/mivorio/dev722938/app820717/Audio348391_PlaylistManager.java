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
 * Loads, expands and saves one playlist on the IntentService worker thread, one intent at a time.
 * Results go out as local broadcasts. Each status change is also written to SharedPreferences, so
 * other components can read it through readStatus.
 */
public class Audio348391_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Gets the current status of the PlaylistManager.
	 *
	 * @param cw The ContextWrapper under which the PlaylistManager is running.
	 * @return The stored status, or UNKNOWN if none has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			String stat = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			ret = PlaylistStatus.valueOf(stat);
		}
		return ret;
	}

	public static String getPrefsPrefix() {
		return PREFS_NAME + '.';
	}

	/**
	 * Creates an intent for loading a playlist from a file.
	 *
	 * @param context The context where the intent is being used.
	 * @param filename The name of the file that contains the playlist.
	 * @return The new load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio348391_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
		// never ends as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gets the current playlist.
	 *
	 * @return The current playlist, or null if there is no current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether the playlist is expanding or not.
	 *
	 * @param cw The ContextWrapper under which the PlaylistManager is running.
	 * @return True if the playlist is expanding, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the playlist is loading or expanding.
	 *
	 * @param cw The ContextWrapper under which the PlaylistManager is running.
	 * @return True if the playlist is loading or expanding, otherwise false.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determines whether the playlist is saving or expanding.
	 *
	 * @param cw The ContextWrapper under which the PlaylistManager is running.
	 * @return True if the playlist is saving or expanding, otherwise false.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio348391_PlaylistManager() {
		super("Audio348391_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the save loader, so it is not marked cancelled here.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so cancelling takes effect
		// during the running job. The cancel intent is still queued and later reaches the empty
		// handleActionCancel.
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(playlistExpander != null)
					playlistExpander.cancel();
				// When the service stops, intents still queued behind the current job are not
				// handled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
			handleActionLoad(intent);
		else if(ACTION_EXPAND.equals(action))
			handleActionExpand(intent);
		else if(ACTION_SAVE.equals(action))
			handleActionSave(intent);
		else if(ACTION_CANCEL.equals(action))
			handleActionCancel();
	}

	/**
	 * Handle action Load in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionLoad(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// The default of 86400000 ms is 24 hours and applies only when the extra is absent.
		long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
		if(filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendErrorBroadcast(filename, null);
			return;
		}
		Playlist playlist = loadPlaylist(filename, millisecs);
		// Checked after loading because a cancel can arrive from the main thread mid-load. A
		// cancel wins even if a playlist came back.
		if(cancelled || (playlistLoader != null &&  playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			sendErrorBroadcast(filename, null);
		} else if(playlist != null) {
			sendPlaylistLoadedBroadcast(filename, playlist);
		} else {
			// Playlist could not be loaded.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING. It is
			// ERROR_LOADING also if the loader reported failure without throwing.
			broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionSave(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// If there is no current playlist, savePlaylist reports ERROR_SAVING.
		savePlaylist(currentPlaylist, filename);
	}

	/**
	 * Handle action Expand in the provided background thread with the provided
	 * parameters.
	 */
	private void handleActionExpand(Intent intent) {
		setStatus(PlaylistStatus.EXPANDING);
		Playlist newPlaylist = null;
		Playlist oldPlaylist = currentPlaylist;
		String oldPlaylistId = null;
		String filename = null;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		boolean saveAfterExpanding = false;
		if(oldPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, null);
			return;
		}
		oldPlaylistId = oldPlaylist.id;
		// Each id must name a string-array resource. The default 0 makes getStringArray throw
		// Resources.NotFoundException.
		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		filename = intent.getStringExtra(EXTRA_FILENAME);
		// An empty filename disables the save even when the flag is set. A null filename passes
		// here and then fails in savePlaylist with ERROR_SAVING.
		saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, oldPlaylist.id);
			return;
		} else {
			Resources r = getResources();
			if(r != null) {
				playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				if(playlistExpander != null) {
					String[] files = r.getStringArray(filesResId);
					String[] titles = r.getStringArray(titlesResId);
					String[] descriptions = r.getStringArray(descriptionsResId);
					String[] types = r.getStringArray(trackTypesResId);
					// The expander takes the old playlist's modes and owner before the resource
					// arrays are passed to expand.
					playlistExpander.expandMode = oldPlaylist.expandMode;
					playlistExpander.playlistMode = oldPlaylist.playlistMode;
					playlistExpander.repeatMode = oldPlaylist.repeatMode;
					playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
					newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
				}
			}
		}
		// A cancel from the main thread may have reached the expander while build ran.
		if(playlistExpander != null && playlistExpander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, oldPlaylistId);
			return;
		}
		if(newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService is given the new, expanded playlist.
			AudioService.onPlaylistExpanded(newPlaylist);
			if(newPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before the broadcast so receivers calling getCurrentPlaylist see the
				// expanded playlist.
				currentPlaylist = newPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			// Saving moves the status on to SAVING, then SAVED or ERROR_SAVING, so readStatus
			// stops reporting EXPANDED.
			if(saveAfterExpanding)
				savePlaylist(newPlaylist, filename);
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendErrorBroadcast(null, oldPlaylistId);
		}
	}

	// Cancelling is handled in onStartCommand.
	private void handleActionCancel() {
	}

	/**
	 * Loads a playlist from the specified filename.
	 *
	 * @param filename The name of the file that contains the playlist.
	 * @param millisecs The maximum age of the playlist, in milliseconds.
	 * @return The loaded playlist, or null if it could not be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long millisecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			long now;
			try {
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Age is measured from the time just before loading. Example: with a limit of
					// 86400000 and timestamp 25 hours earlier, age is 90000000, so the result is
					// STALE. A negative age, meaning timestamp is after now, also counts as stale.
					long age = now - playlistLoader.timestamp;
					if (millisecs > 0 && (age < 0 || age > millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	/**
	 * Saves the given playlist.
	 *
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save it to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier loader, so a cancel arriving during the save targets this one.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if(playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * Sets the status, saving it to the SharedPreferences.
	 *
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/**
	 * Saves the status to the SharedPreferences.
	 *
	 * @param pref The name of the preference item to save.
	 * @param status The status to save.
	 */
	private void saveStatus(String pref, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if(editor == null)
			return;
		editor.putString(pref, status.name());
		// commit writes synchronously on the worker thread, so readStatus sees the new value as
		// soon as setStatus returns.
		editor.commit();
	}

	/**
	 * Sends an error status via local broadcast.
	 *
	 * @param filename The file name to include, or null.
	 * @param playlistId The playlist id to include, or null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the latest status so receivers can tell which step failed or was cancelled.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends a broadcast indicating that the playlist was saved.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends a broadcast indicating that a playlist has been loaded.
	 *
	 * @param filename The file the playlist was loaded from.
	 * @param playlist The loaded playlist, which becomes the current one.
	 */
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist) {
		if(playlist == null)
			return;
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
