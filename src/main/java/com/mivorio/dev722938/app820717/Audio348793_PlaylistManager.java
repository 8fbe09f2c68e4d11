/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process LocalBroadcastManager broadcasts. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, so other components can poll
 * readStatus and the isLoading, isSaving and isExpanding helpers without binding to the service. A
 * loaded or expanded playlist is kept in the static cachedPlaylist, which the expand and save
 * actions then read as their input, so a load or setCachedPlaylist must come first. Cancel intents
 * are handled in onStartCommand on the main thread and flag the running loader or expander instead
 * of waiting in the queue.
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

public class Audio348793_PlaylistManager extends IntentService {	
	
	/**
	 * Static, so it outlives a single service run; it is the input to ACTION_EXPAND and
	 * ACTION_SAVE.
	 */
	private static Playlist cachedPlaylist;
	
	/**
	 * Written on the worker thread and read by onDestroy and broadcastError; volatile so the main
	 * thread sees the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save, and reached from onStartCommand and onDestroy on the main
	 * thread to mark work in progress as cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so it affects every later request this instance
	 * handles.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate; every broadcast helper uses it, so nothing can broadcast before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audio348793_PlaylistManager() {
		super("Audio348793_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the freshness check in loadPlaylist, so the file is accepted however
	 * old it is; without the extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio348793_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return i;
	}
	
	/**
	 * Returns the playlist only when the file loads and passes the age check, and in that case
	 * hands it to AudioService before the caller caches and broadcasts it. Otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or with status still LOADING if the
	 * loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Get the current time
				long now = System.currentTimeMillis();
				// Load the file
				loader.load(this, filename);
				// If the load was neither cancelled nor failed
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
	                // Determine whether or not the file has expired
    	            long age = now - loader.timestamp;
        	        // A non-positive max age accepts any file, and a negative age is treated as
        	        // stale. Example: maxAge 86400000 and age 90000000 gives STALE and a null
        	        // result.
        	        if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
        	       		playlist = loader.readPlaylist(this);
        	       		setStatus(PlaylistStatus.FRESH);
        	       		AudioService.onPlaylistLoaded(playlist);
        	        } else {
        	        	// File is too old
        	        	setStatus(PlaylistStatus.STALE);
        	        }
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to keep NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	            if (e != null) {
                    e.printStackTrace();
	            }
	            setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private static final String PREFS_NAME = "com.mivorio.dev722938.app820717.Audio348793.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Returns the last status persisted by saveStatus, or UNKNOWN when none has been written;
	 * saveStatus stores the enum name(), so valueOf turns it back into the same constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			playlistStatus = 
				PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = 
		"com.mivorio.dev722938.app820717.Audio348793.PlaylistManager.";
	private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = 
		"com.mivorio.dev722938.app820717.PlaylistManager.extra.";
	
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Lets other classes seed the cache so that EXPAND or SAVE can run without a prior load.
	 */
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * Reports ERROR_SAVING with an error broadcast when the playlist is null, the filename is null
	 * or empty, or the write throws. Only a completed save yields SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// If the playlist is valid and the filename isn't null or empty
		if ((playlist != null)
		&&  (filename != null)
		&&  (!"".equals(filename))) {
		    // Inform user we're saving the playlist
			setStatus(PlaylistStatus.SAVING);
			// Create an object to save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
            try {
				// Save the playlist
            	loader.save(this, filename);
        		// Notify user that we have saved the playlist
            	setStatus(PlaylistStatus.SAVED);
            	broadcastPlaylistSaved(filename);
               	return;
            } catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we got to here there has been an error saving the playlist
       	setStatus(PlaylistStatus.ERROR_SAVING);
       	broadcastError(filename, null);
	}
	
	/**
	 * Routing every status change through here keeps the in-memory field and the persisted copy
	 * returned by readStatus in step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREF_STATUS, value);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(i);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
    			editor.putString(key, value.name());
	   			// commit() writes synchronously, so the status is stored before this method
	   			// returns and before the caller broadcasts.
	   			editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers must set the failure status first;
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(i);
	}
	
	static Playlist getCachedPlaylist() {
		return Audio348793_PlaylistManager.cachedPlaylist;
	}
	
	private static final String ACTION_EXPAND = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_FILES_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING is also reported as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
		||      (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING is also reported as saving, matching that an expand may be followed by
	 * savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
		||      (status == PlaylistStatus.EXPANDING));
	}
	
	private static final String ACTION_SAVE = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = 
		PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, and only a pending or running load is marked
		// cancelled; the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			String action = intent.getAction();
			Playlist p;
			String filename;
			if (ACTION_LOAD.equals(action) 
			) {
				setStatus(PlaylistStatus.LOADING);
				p = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long timeout = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) 
				&&  (!"".equals(filename))
				) {
					// Do the actual load
					p = loadPlaylist(filename, timeout);
					// Cancellation is checked before the result, so a cancel that arrives after a
					// successful read still reports CANCELLED_LOADING and leaves the cache
					// unchanged, although AudioService has already received the playlist.
					if (cancelled
					|| ((loader != null) && loader.isCancelled())
					|| ((expander != null) && expander.isCancelled())
					) {
						// Loading has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						// Notify user that we have loaded the playlist
						if (p != null) {
							Intent i = new Intent();
					    	i.setAction(BROADCAST_PLAYLIST_LOADED);
					    	i.addCategory(Intent.CATEGORY_DEFAULT);
	                    	Audio348793_PlaylistManager.cachedPlaylist = p;
	                    	i.putExtra(EXTRA_FILENAME, filename);
					    	i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					    	broadcaster.sendBroadcast(i);
	                   	}
	                   	return;
					} else {
						// Notify user that the playlist could not be loaded
						Intent i = new Intent();
						// The status sent along tells receivers why the load failed, for example
						// STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(i);
					}
					return;
				}
				// If we got to here there has been an error loading the playlist
               	setStatus(PlaylistStatus.ERROR_LOADING);
               	// Reached only for a null or empty filename; the error broadcast carries
               	// ERROR_LOADING.
               	broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				p = null;
				// Expansion works from whatever playlist was last cached; with none, it falls
				// through to ERROR_EXPANDING.
				Playlist oldPlaylist = cachedPlaylist;
				if (oldPlaylist != null) {
					// All four array resource ids are required; a missing extra reads as 0, which
					// getStringArray cannot resolve.
					int filesResId = 
						intent.getIntExtra(Audio348793_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(Audio348793_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(Audio348793_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = 
						intent.getIntExtra(Audio348793_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag set and a filename that is not the
					// empty string; a null filename passes this check and then ends in
					// ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = ((!"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Checked before any work, so a cancel that arrived earlier stops the
					// expansion; the error broadcast carries the old playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
								new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
	                    	if (expander != null) {
	    						String[] files = resources.getStringArray(filesResId);
	                    		String[] titles = resources.getStringArray(titlesResId);
	                    		String[] descriptions = resources.getStringArray(descriptionsResId);
	                    		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                    		// Modes and owner are copied so that the expanded playlist keeps
	                    		// the settings of the one it replaces.
	                    		expander.expandMode = oldPlaylist.expandMode;
	                    		expander.playlistMode = oldPlaylist.playlistMode;
	                       		expander.repeatMode = oldPlaylist.repeatMode;
	                       		expander.ownerClassName = oldPlaylist.ownerClassName;
	                       		p = expander.expand(files, titles, descriptions, trackTypes).build();
	                       	}
	                   	}
					}
			       	// A cancel during expansion takes precedence over any built result, which is
			       	// then discarded.
			       	if ((expander != null) && expander.isCancelled()) {
			       		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			       		broadcastError(null, oldPlaylist.id);
			       		return;
			       	} else if (p != null) {
	               		setStatus(PlaylistStatus.EXPANDED);
	               		// AudioService is given the expanded playlist; the cache is replaced with
	               		// it just below.
	               		AudioService.onPlaylistExpanded(p);
	               		if (p != null) {
							Intent i = new Intent();
					    	i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	i.addCategory(Intent.CATEGORY_DEFAULT);
                        	Audio348793_PlaylistManager.cachedPlaylist = p;
					    	i.putExtra(EXTRA_PLAYLIST_ID, p.id);
					    	broadcaster.sendBroadcast(i);
	                    }
						// The save runs after the EXPANDED broadcast, so receivers get that
						// broadcast first and then a separate SAVED or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
	               		return;
	               	}
	            }
				// If we got to here there has been an error expanding the playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, (oldPlaylist != null)
                                     ? oldPlaylist.id 
                                     : null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the cached playlist, so a load, expand or setCachedPlaylist must have
				// filled it first; a null cache reports ERROR_SAVING.
				savePlaylist(cachedPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing is left to do here, because onStartCommand already acted on the cancel
				// when it arrived.
				;
			}
		}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives and before it is queued, so a cancel
		// reaches a load or expand already running on the worker instead of waiting behind it.
		if ((intent != null) 
		&&  ACTION_CANCEL.equals(intent.getAction())
		) {
			cancelled = true;
			if (loader != null) {
			    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
            if (expander != null) {
        	    expander.cancel();
            }
			// Stopping the service leads to onDestroy, which applies its own cancellation to
			// anything still pending or running.
			stopSelf();
		}
		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
