/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a fuller playlist from the shared one plus string-array
 * resources, and a save intent writes the shared playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through the static helpers, and ends with a local broadcast. A successful load or
 * expand stores its result in the static shared playlist, which expand and save then read, so a
 * load has to come first. A cancel intent is caught in onStartCommand and flags the running loader
 * or expander.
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

public class Audio346109_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio346109.PlaylistManager.";
	public static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio346109.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio346109.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio346109.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio346109.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Preferences file that holds the persisted status under PREF_STATUS; saveStatus writes it and
	 * readStatus reads it.
	 */
	private static final String STATE_PREFERENCES = "com.mivorio.dev722938.app820717.Audio346109.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set by a cancel intent on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
	 * name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The loader or expander in use, kept in fields so onStartCommand and onDestroy can cancel
	 * them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives this service instance; it is set just before the loaded and expanded
	 * broadcasts and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	
	public Audio346109_PlaylistManager() {
		super("Audio346109_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Retrieves previously saved playlist manager status from preferences.
	 * @param contextWrapper
	 *            Context used to read the preferences.
	 * @return Status or PlaylistStatus.UNKNOWN if not found.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(STATE_PREFERENCES, MODE_PRIVATE);
		String statusString;
		// With no saved status the result stays UNKNOWN; the stored string is the enum name
		// written by saveStatus, so valueOf maps it back.
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			statusString = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			returnValue = PlaylistStatus.valueOf(statusString);
		}
		return returnValue;
	}
	
	static Playlist getSharedPlaylist() {
		return Audio346109_PlaylistManager.sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Audio346109_PlaylistManager.sharedPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as busy here and in isBusySaving, since an expand may end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,Audio346109_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the age check in loadPlaylist, so the file is used however old
		// it is; without this extra the handler would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, since every branch broadcasts through it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {

		// A save in progress is not cancelled.
		if (status != PlaylistStatus.SAVING) {
			// The loader is cancelled by writing its state directly; the expander, checked next,
			// is cancelled whatever the status.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		Intent broadcastIntent;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Default when the extra is absent is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24l);
			// A missing or empty name fails before any loader is made, with ERROR_LOADING and an
			// error broadcast.
			if (fileName == null 
					|| "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs); // Updates status
			// Cancellation is tested before the null result, so a cancelled load reports
			// CANCELLED_LOADING rather than NOT_LOADED, even though loadPlaylist returned null.
			if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (playlist == null) {
				// The receiver gets whatever status loadPlaylist left, such as STALE or NOT_FOUND.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else {
				broadcastPlaylistLoaded(fileName, playlist);
			}
			return;
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String extrasOwnerId;
			// Expansion works from the playlist left by an earlier load or expand; with none it
			// fails at once.
			Playlist basicPlaylist = getSharedPlaylist();
			Playlist expandedPlaylist = null;
			if (basicPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept aside so later error broadcasts can name the playlist.
			extrasOwnerId = basicPlaylist.id;
			String saveFileName;
			Resources resources;
			// Each extra is a string-array resource id; the four arrays go to the expander
			// together.
			int playlistId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// A null name is not caught here: with the flag set it reaches savePlaylist, which
			// reports ERROR_SAVING.
			saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); // An empty file name skips saving.
			String[] fileNames;
			String[] titles;
			String[] descriptions;
			String[] trackTypes;
			if (cancelled) {
				// Reported here; the checks below are skipped.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basicPlaylist.id);
				return;
			} else {
				resources = getResources();
				if (resources != null) {
					// Stored in the field before expanding so a cancel that arrives meanwhile can
					// reach it.
					expander = new Playlist.PlaylistExpander(
							basicPlaylist.id,
							basicPlaylist.name);
					fileNames = resources.getStringArray(playlistId);
					titles = resources.getStringArray(titleId);
					descriptions = resources.getStringArray(descriptionId);
					trackTypes = resources.getStringArray(trackTypeId);

					// The expanded playlist keeps the modes and owner class of the basic one.
					expander.expandMode = basicPlaylist.expandMode;
					expander.playlistMode = basicPlaylist.playlistMode;
					expander.repeatMode = basicPlaylist.repeatMode;
					expander.ownerClassName = basicPlaylist.ownerClassName;
					expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
				}
			}
			// A cancel during expansion overrides any result the expander built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, extrasOwnerId);
				return;
			}
			if (expandedPlaylist != null) {
				// Success
				setStatus(PlaylistStatus.EXPANDED);
				// The service is given the expanded playlist.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				// The shared playlist is replaced inside the broadcast method before receivers are
				// told.
				broadCastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					// Runs on this same worker thread after the expanded broadcast, adding its own
					// SAVING then SAVED or ERROR_SAVING status and broadcast.
					savePlaylist(expandedPlaylist, saveFileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, extrasOwnerId);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// A null shared playlist or file name ends in ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist 
					= Audio346109_PlaylistManager.getSharedPlaylist();
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist,fileName);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// Handled here, not in onHandleIntent, because queued intents wait for the running
			// one; flags set now reach the handler that is busy. The intent still goes to super,
			// and onHandleIntent matches none of its branches for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persisted on every change so the static busy checks see the latest step.
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		// Get saved preferences, creating them if necessary.
		SharedPreferences preferences = getSharedPreferences(Audio346109_PlaylistManager.STATE_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor;
		if (preferences != null) {
			preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit writes synchronously, so the value is stored before the next step or
				// broadcast.
				preferencesEditor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String fileName,
			long maxAgeMilliSecs) {
		Playlist playlist = null;

		long lastModifiedDelta = 1;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			
			// Age is measured from this time, taken before the load.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// A cancelled or failed load returns null. A failed load that was not cancelled sets
			// ERROR_LOADING; a cancelled one leaves the status to the caller.
			if (loader.isCancelled() || loader.isFailed()) {
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example with the one-day default: a timestamp 90,000,000 before now gives a delta
			// above 86,400,000, so the result is STALE and nothing is read; a timestamp after now
			// gives a negative delta, also STALE. A max age of 0 or less skips the check.
			lastModifiedDelta = now - loader.timestamp;
			if (maxAgeMilliSecs > 0 && 
					(lastModifiedDelta < 0 || lastModifiedDelta > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			// The file is read only once it passes the age check; the audio service is told before
			// the caller broadcasts it.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, apart from other I/O errors.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// These checks run before the status moves to SAVING, so bad input goes straight to
		// ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving; onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent;
		// broadcast success
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
		if (playlist == null) {
			return;
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so receivers that read the shared playlist get this one.
		setSharedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadCastPlaylistExpanded(Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the shared playlist changes before receivers hear of it; no file name is
		// sent here.
		setSharedPlaylist(playlist);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(broadcastIntent);
		
		
		
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS comes from the status field, so callers set the failure status first; the
		// file name and playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
}
