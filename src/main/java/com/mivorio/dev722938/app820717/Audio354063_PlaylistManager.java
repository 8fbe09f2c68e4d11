/*
 * Runs playlist loading, expanding and saving as queued work on a background service thread and
 * reports each outcome through local broadcasts. Every stage is recorded with setStatus, which
 * keeps the status in a volatile field and also commits it to a private SharedPreferences store so
 * that the static helpers can check progress without a service instance. A loaded or expanded
 * playlist is kept in the static currentPlaylist. Expand and save read that playlist, so they rely
 * on an earlier load, expand or setCurrentPlaylist. A cancel intent is handled in onStartCommand
 * before queuing and sets flags that the worker checks after loading or expanding.
 */
package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio354063_PlaylistManager extends IntentService {

	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_EXPANDED = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_LOADED = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_NOT_LOADED = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_SAVED = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager.action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String TAG = "com.mivorio.dev722938.app820717.Audio354063.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread; broadcastError and broadcastNotLoaded send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so that the main-thread cancel path and onDestroy can stop a running expand
	 * or load.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist survives across service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	public Audio354063_PlaylistManager() {
		super("Audio354063_PlaylistManager");
	}

	public static String getPrefix() {
		return TAG + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist loads
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctxt, Audio354063_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Gives UNKNOWN when nothing has been stored yet; otherwise valueOf maps the stored name,
	 * which saveStatus writes from an enum constant, back to its value.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences store = ctxt.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (store != null && store.contains(KEY_STATUS)) {
			String statusStr = store.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	// is a playlist being expanded?
	static boolean isExpanding(ContextWrapper ctxt) {
		boolean expanding = PlaylistStatus.EXPANDING == readStatus(ctxt);
		return expanding;
	}

	// is playlist being loaded or expanded?
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		boolean loadingOrExpanding = PlaylistStatus.LOADING == status || 
				PlaylistStatus.EXPANDING == status;
		return loadingOrExpanding;
	}

	// is a playlist being saved or expanded?
	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		boolean savingOrExpanding = PlaylistStatus.SAVING == status || 
				PlaylistStatus.EXPANDING == status;
		return savingOrExpanding;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent still goes to super, and onHandleIntent ignores its
	 * action.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// new load so reset
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the default age is 24*60*60*1000 = 86,400,000 ms, one day;
				// createLoadIntent always passes 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							broadcastLoaded(playlist, filename);
						}
					} else {
						// The status set inside loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, goes into the broadcast so receivers can tell why nothing
						// loaded.
						broadcastNotLoaded(filename);
					}
					return;
				}
				// Reached only when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// new expand so reset
				setStatus(PlaylistStatus.EXPANDING);

				// already loaded playlist
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					
					// resource ids of the expanded tracks data
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					// if to save the playlist after expanding, specify filename
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expanded = null;
					// This catches a cancel that arrived before the expander existed, because
					// there is nothing yet for onStartCommand to cancel.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expanding so that a cancel from the
							// main thread can reach this expander while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, 
									playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								
								// carry over the loaded playlist's settings
								expander.expandMode = playlist.expandMode;
								expander.playlistMode = playlist.playlistMode;
								expander.repeatMode = playlist.repeatMode;
								expander.ownerClassName = playlist.ownerClassName;

								expanded = expander.expand(files, titles, descs, 
										types)
									.build();
							}
						}
					}
					// A cancel during expand is detected here and wins over any built result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast; broadcastExpanded then
						// replaces currentPlaylist, so a later ACTION_SAVE writes the expanded
						// list.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastExpanded(expanded);
						}

						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				// No playlist has been loaded or set, so there is nothing to expand and no id to
				// report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before any check; if currentPlaylist is null or the filename is
				// missing, savePlaylist changes it to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}
	
	/**
	 * It updates currentPlaylist before sending, so receivers that call getCurrentPlaylist see the
	 * expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns a playlist only when the loaded data is fresh. Example: with maxAgeMillis 86,400,000
	 * and a timestamp 90,000,000 ms old, age exceeds the limit, so the status becomes STALE and
	 * null is returned. A timestamp in the future gives a negative age and is also treated as
	 * stale. A maxAgeMillis of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long age;
		Playlist playlist = null;
		// Stored in the field so that onStartCommand and onDestroy can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent loading does not add to the
				// measured age.
				long now = System.currentTimeMillis();			
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
	
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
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
	 * Any failure, whether a null playlist, a null or empty filename or an IOException, ends in
	 * ERROR_SAVING and an error broadcast with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This replaces the load loader in the field; onDestroy leaves the loader alone while
			// the status is SAVING, so the write can finish.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The store name TAG matches readStatus. commit writes synchronously, so the new value is
	 * readable as soon as setStatus returns.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences store = getSharedPreferences(TAG, MODE_PRIVATE);
		if (store != null) {
			Editor editor = store.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void setStatus(final PlaylistStatus s) {
		status = s;
		saveStatus(KEY_STATUS, s);
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast so receivers can fetch the loaded playlist through
		// getCurrentPlaylist.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * non-null, so load errors carry a filename and expand errors carry an id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

}
