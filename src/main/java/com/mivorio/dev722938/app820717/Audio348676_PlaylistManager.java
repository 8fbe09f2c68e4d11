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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio348676_PlaylistManager extends IntentService {
	// ====================================================================================================
	// Static
	// ====================================================================================================

	/**
	 * The currently loaded playlist
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Retrieves the currently loaded playlist
	 * 
	 * @return playlist currently loaded
	 */
	static Playlist getLoadedPlaylist() {
		// Shared by every instance of this service. It is replaced after a successful load and
		// again after a successful expand, and stays null until one of them succeeds.
		return loadedPlaylist;
	}

	/**
	 * Sets the currently loaded playlist
	 * 
	 * @param playlist
	 *            playlist to make current
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio348676_PlaylistManager.loadedPlaylist = playlist;
	}

	// --------------------------------------------------
	// Status Checks
	// --------------------------------------------------

	/**
	 * Read the current playlist status in a thread-safe way: the variable is
	 * saved in shared preferences
	 * 
	 * @param context
	 *            to use to access shared preferences
	 * @return PlaylistStatus reflecting the playlist manager's current activity
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored status this returns UNKNOWN. A stored string that is not a PlaylistStatus
		// constant name makes valueOf throw IllegalArgumentException; setStatus only ever writes
		// status.name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in saveStatus, or the status written by the
		// service is never seen here.
		SharedPreferences playlistPrefs = context.getSharedPreferences("com.mivorio.dev722938.app820717.Audio348676.PlaylistManager",
			Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Check whether a playlist is currently being loaded
	 * 
	 * @param context
	 *            to use to access shared preferences
	 * @return boolean indicating playlist being loaded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, and isSaving counts it as saving too.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether a playlist is currently being expanded
	 * 
	 * @param context
	 *            to use to access shared preferences
	 * @return boolean indicating playlist being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check whether a playlist is currently being saved
	 * 
	 * @param context
	 *            to use to access shared preferences
	 * @return boolean indicating playlist being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Retrieve the action prefix
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// The trailing dot matters because action strings are built as prefix + "action.LOAD" and
		// so on. Extra keys use a different literal prefix, so senders and onHandleIntent must use
		// the exact same strings.
		return "com.mivorio.dev722938.app820717.Audio348676.PlaylistManager.";
	}

	// --------------------------------------------------
	// Intent Actions
	// --------------------------------------------------
	/**
	 * Action for loading
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Action for expanding
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Action for saving
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Action for cancelling the current operation
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Create an intent to load a playlist
	 * 
	 * @param context
	 *            to use to create intent and send broadcasts
	 * @param fileName
	 *            name of file in which playlist is saved
	 * @return intent for loading playlist
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio348676_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", fileName);
		// This evaluates to 0. loadPlaylist only checks age when the maximum is above zero, so a
		// load started from this intent never reports STALE. The one-day default in onHandleIntent
		// applies only when the extra is absent.
		long maxAgeMillis = 0 * 60 * 60 * 1000;
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	// --------------------------------------------------
	// Broadcast Actions
	// --------------------------------------------------

	/**
	 * Action broadcasting that a playlist has been saved
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// ====================================================================================================
	// Instance
	// ====================================================================================================

	// --------------------------------------------------
	// Parameters
	// --------------------------------------------------

	/** The playlist status: defaults to UNKNOWN */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// --------------------------------------------------
	// Playlist Loader / Expander
	// --------------------------------------------------
	/** PlaylistLoader used to load/save playlist */
	private volatile Playlist.PlaylistLoader playlistFile;

	/** PlaylistExpander used to expand the playlist */
	private volatile Playlist.PlaylistExpander playlistExpander;

	// --------------------------------------------------
	// Cancel
	// --------------------------------------------------
	/**
	 * Whether the service has been cancelled
	 */
	private volatile boolean cancelled;

	/**
	 * Indicate to the caller that the playlist has been saved using a local
	 * Broadcast
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent playlistSaved = new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(playlistSaved);
	}

	// --------------------------------------------------
	// Communication
	// --------------------------------------------------
	/**
	 * Status is also broadcast in using local broadcasts
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates the service, naming its worker thread.
	 */
	public Audio348676_PlaylistManager() {
		// The name is given to the worker thread on which onHandleIntent runs intents one at a
		// time.
		super("Audio348676_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// broadcaster is set here, before any intent is handled, because every result path
		// broadcasts through it.
		super.onCreate();

		// --------------------------------------------------
		// Initialise Broadcasting
		// --------------------------------------------------
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Load the playlist, provided it's not stale
	 * 
	 * @param fileName
	 * @param maxAgeInMilliseconds
	 *            duration for which to cache a playlist file
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
		Playlist playlist = null;

		try {

			// --------------------------------------------------
			// Load the playlist from the file
			// --------------------------------------------------

			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile == null) {
				return playlist;
			}

			// --------------------------------------------------
			// Determine whether to load the playlist
			// --------------------------------------------------

			long nowMilliseconds = System.currentTimeMillis();
			// The current time is taken before reading, so slow reads make the age slightly
			// smaller. A FileNotFoundException gives NOT_FOUND; any other IOException gives
			// ERROR_LOADING.
			playlistFile.load(this, fileName);
			// If the read was cancelled or failed, this returns null and the status stays LOADING.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long ageMilliseconds = nowMilliseconds - playlistFile.timestamp;

				// --------------------------------------------------
				// If the playlist file is older than the maximum age then
				// it is stale
				// --------------------------------------------------
				if (maxAgeInMilliseconds > 0) {
					// For example, with a 24 h maximum, a file stamped 25 h ago is stale. A
					// timestamp in the future (negative age) is also treated as stale.
					if (ageMilliseconds < 0 || ageMilliseconds > maxAgeInMilliseconds) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// --------------------------------------------------
				// Make the playlist available to the audio service
				// --------------------------------------------------

				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Save a playlist to a file
	 * 
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// --------------------------------------------------
		// If there is no file then just return
		// --------------------------------------------------
		if (playlist == null || fileName == null || "".equals(fileName)) {
			// A null fileName is passed through, and broadcastError then leaves the FILENAME extra
			// out.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}

		// SAVING must be set before writing, because onDestroy skips cancelling the loader while
		// the status is SAVING, so a write in progress can finish.
		setStatus(PlaylistStatus.SAVING);

		// --------------------------------------------------
		// Create the loader that will save the playlist to the specified
		// file
		// --------------------------------------------------
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}

		// --------------------------------------------------
		// Now save the playlist to the file
		// --------------------------------------------------

		try {
			// SAVED is set before the broadcast, so receivers that call readStatus see the final
			// state.
			playlistFile.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread, so this can flag a load or expand that is
			// running on the worker thread. The CANCEL intent is still queued by super and ignored
			// there. cancelled is never reset, so later LOAD or EXPAND intents handled by this
			// same instance are reported as cancelled.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// --------------------------------------------------
		// If busy downloading then cancel
		// --------------------------------------------------
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		// --------------------------------------------------
		// If busy expanding then cancel
		// --------------------------------------------------
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}

		// Cancellation flags are set before super.onDestroy stops the worker looper.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the extras are checked, so even an empty file name
				// first shows as loading.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME");

				// --------------------------------------------------
				// Retrieve the playlist; by default it is stale after one
				// day
				// --------------------------------------------------
				final long MILLISECONDS_PER_SECOND = 1000;
				final long SECONDS_PER_MINUTE = 60;
				final long MINUTES_PER_HOUR = 60;
				// 1000 × 60 × 60 × 24 = 86,400,000 ms.
				final long millisecondsPerDay = MILLISECONDS_PER_SECOND // 
					* SECONDS_PER_MINUTE //
					* MINUTES_PER_HOUR //
					* 24;
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondsPerDay);
				// A null or empty name ends the load with ERROR_LOADING without touching the file
				// system.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation takes precedence over the result. Even a playlist that was read
				// successfully is reported as CANCELLED_LOADING, and loadedPlaylist is not
				// replaced.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					// The STATUS extra tells receivers why the load produced nothing: STALE,
					// NOT_FOUND, ERROR_LOADING, or LOADING when the read failed.
					if (playlist == null) {
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction("com.mivorio.dev722938.app820717.Audio348676.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoaded.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(playlistNotLoaded);
					} else {
						// --------------------------------------------------
						// Indicate to the caller that the playlist has been
						// loaded using a local Broadcast
						// --------------------------------------------------
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction("com.mivorio.dev722938.app820717.Audio348676.PlaylistManager.broadcast.PLAYLIST_LOADED");
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The static is set before the broadcast, so receivers calling
						// getLoadedPlaylist get this playlist.
						loadedPlaylist = playlist;
						playlistLoaded.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", fileName);
						playlistLoaded.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(playlistLoaded);
					}
					return;
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// --------------------------------------------------
				// Retrieve the playlist being loaded
				// --------------------------------------------------
				Playlist loadedPlaylist = Audio348676_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					String playlistId = loadedPlaylist.id;

					// --------------------------------------------------
					// Expand the playlist, reading file names from the
					// parameter arrays
					// --------------------------------------------------
					int fileResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME");
					// A null fileName passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(fileName)
						&& intent.getBooleanExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// --------------------------------------------------
					// Now expand the playlist
					// --------------------------------------------------
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Only the id and name go through the constructor; the other metadata
							// is copied field by field below.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (playlistExpander != null) {
								String[] fileArray = resources.getStringArray(fileResId);
								String[] titleArray = resources.getStringArray(titleResId);
								String[] descriptionArray = resources.getStringArray(descriptionResId);
								String[] trackTypeArray = resources.getStringArray(trackTypeResId);
								playlistExpander.expandMode = loadedPlaylist.expandMode;
								playlistExpander.playlistMode = loadedPlaylist.playlistMode;
								playlistExpander.repeatMode = loadedPlaylist.repeatMode;
								playlistExpander.ownerClassName = loadedPlaylist.ownerClassName;
								newPlaylist = playlistExpander//
									.expand(fileArray, titleArray, descriptionArray, trackTypeArray)//
									.build();
							}
						}
					}
					// A cancelled expander wins over any built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						// --------------------------------------------------
						// Indicate to the caller that the playlist has been
						// expanded using a local Broadcast
						// --------------------------------------------------
						if (newPlaylist != null) {
							Intent playlistExpanded = new Intent();
							playlistExpanded.setAction("com.mivorio.dev722938.app820717.Audio348676.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// for the same reason as in the load branch.
							Audio348676_PlaylistManager.loadedPlaylist = newPlaylist;
							playlistExpanded.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(playlistExpanded);
						}

						// --------------------------------------------------
						// Save the playlist as required
						// --------------------------------------------------
						if (savePlaylist) {
							savePlaylist(newPlaylist, fileName);
						}
					} else {
						// --------------------------------------------------
						// If there's no expanded playlist then it failed
						// --------------------------------------------------
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no loaded playlist there is nothing to expand, and the error carries
					// neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This reads the static, so a SAVE sent before any successful load or expand ends
				// in ERROR_SAVING.
				Playlist loadedPlaylist = Audio348676_PlaylistManager.loadedPlaylist;
				String fileName = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Save the status
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is written first because broadcastError reads it. The preferences copy lets
		// other components read the status through readStatus.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Save the status in shared preferences
	 * 
	 * @param status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences playlistPrefs = getSharedPreferences(//
			"com.mivorio.dev722938.app820717.Audio348676.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so by the time setStatus returns, readStatus in
				// another thread sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so setStatus must run before this. Null arguments
	 * leave their extras out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.mivorio.dev722938.app820717.Audio348676.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			error.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			error.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(error);
	}
}
