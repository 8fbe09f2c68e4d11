package com.mivorio.dev722938.app820717;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager 
 *
 * Load, expand and save playlists using this IntentService. 
 */

public class Audio354062_PlaylistManager extends IntentService {

    /**
     * Constructor. Provide a name for the worker thread.
     */
    public Audio354062_PlaylistManager() {
        super("Audio354062_PlaylistManager");
    }

    /**
     * Prefix for intent actions
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.";

    /**
     * Prefix for intent extras
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev722938.app820717.PlaylistManager.";

    /**
     * Name of the shared preferences file holding the status
     */
    private static final String PREFS_NAME = "com.mivorio.dev722938.app820717.Audio354062.PlaylistManager";

    /**
     * Action for intents that trigger the loading of a saved playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action for intents that trigger the saving of a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Action for intents that trigger the playlist expanding.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * Action for intents that trigger cancellation of a load/save/or expansion operation.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action for the "playlist loaded" broadcast.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Action for the "playlist not loaded" broadcast.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action for the "playlist expanded" broadcast.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action for the "playlist saved" broadcast.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
    	ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Action for the "error" broadcast.
     */
    public static final String BROADCAST_ERROR =
    	ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extra for the filename 
     */
    public static final String EXTRA_FILENAME =
    	EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Extra for the id of a playlist
     */
    public static final String EXTRA_PLAYLIST_ID =
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Extra for max age in millisecs of the saved playlist 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
    	EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Preferences key name for status 
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Extra for the status of the playlist manager
     */
    public static final String EXTRA_STATUS =
    	EXTRA_PREFIX + "extra.STATUS";
    
    /**
     * Extra for the resource ID of the files (urls) array
     */
    public static final String EXTRA_FILES_RES_ID =
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * Extra for the resource ID of the file titles array
     */
    public static final String EXTRA_TITLES_RES_ID =
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /**
     * Extra for the resource ID of the descriptions array
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra for the resource ID of the track types array
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Extra for the save-after-expanding flag
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Interface to the broadcast manager 
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Playlist file loader/saver
     */
	private volatile Playlist.PlaylistLoader playlistLoader; 

    /**
     * Playlist expander
     */
	private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The status of the playlist manager
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A cancellation flag
     */
    private volatile boolean cancelled;
	
	// Note: Only one current playlist is held at a time
	private static Playlist currentPlaylist;
	
    /** 
     * Build the intent for loading a playlist 
     * @param c context
     * @param filename filename
     * @return the intent
     */
    static Intent buildLoadIntent(Context c, String filename) {
		// Passing 0 turns off the expiry check in loadPlaylist. Without this extra, onHandleIntent
		// falls back to 86400000 ms, which is one day.
		Intent i = new Intent(ACTION_LOAD, null, c,
				Audio354062_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Load a serialized playlist from a file
	 * 
	 * @param filename
	 * @param maxAge
	 * @return the playlist or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null when the file is missing, expired, unreadable, or when the loader reports a
		// cancel or an error. In the last two cases no status is set here, so it stays LOADING.
		Playlist p = null;
		// Kept in a field so that onStartCommand and onDestroy, which run on the main thread, can
		// cancel the load in progress.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			
			try {
				// The time is taken before the load, so the age is measured from the moment
				// loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
		
				// If it loaded 
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
		
					// Example: saved at 1,000 and now 86,401,000 gives an age of 86,400,000. That
					// is not over a one-day maxAge, so the playlist is fresh.
					long age = now - playlistLoader.timestamp;
					
					// If it is not expired 
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						p = playlistLoader.readPlaylist(this);
		
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				// This must be caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

    /** 
     * Read the status from the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Returns UNKNOWN when the key has never been written.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS)) {
    		// The value is stored with name() in putStatusPref. valueOf throws if a stored name no
    		// longer matches an enum constant, so renaming a constant breaks reading older stored
    		// values.
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    	
	}
    
    /** 
     * Static method for prefix
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /** 
     * Read the current playlist. This is static (not a preference).  
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it is shared across service instances in the same process. It outlives the
        // service but not the process.
        return currentPlaylist;
	}

    /** 
     * Set the current playlist. This is static (not a preference).  
     */
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * True if loading or expanding
     * 
     * @return status
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // Reads the persisted status, so this reflects the last status any instance wrote, even
        // after the service has stopped.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True if expanding
     * 
     * @return status
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * True if saving or expanding
     * 
     * @return status
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
	public void onCreate() {
		super.onCreate();
        // LocalBroadcastManager delivers only within this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load is cancelled only while the status is not SAVING, so a save that has already started
	 * keeps going.
	 */
	@Override
	public void onDestroy() { 

		// Cancel any load
		// Note: Do not cancel a save
		if (status != PlaylistStatus.SAVING && playlistLoader != null && 
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel any expansion
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		// IntentService stops its worker looper here, so intents still queued are not handled.
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
            
                // Set before validating the intent, so readers of the preference see LOADING at
                // once.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist and its tracks
				Playlist p = loadPlaylist(filename, maxAge);
				
				// Broadcast playlist status
	            if (!cancelled && 
	            		(playlistLoader == null || !playlistLoader.isCancelled()) &&
	            		(playlistExpander == null || !playlistExpander.isCancelled())) {
	            	if (p != null) {
	            		broadcastPlaylistLoaded(p, filename);
	            	}
	            	else {
	            		// The broadcast carries the current status: STALE, NOT_FOUND,
	            		// ERROR_LOADING, or LOADING when the loader reported a cancel or an error
	            		// without throwing.
	            		broadcastPlaylistNotLoaded(filename);
	            	}
	            }
	            else {
	            	// Any cancel flag turns this into CANCELLED_LOADING. This holds even if a
	            	// playlist was read and FRESH was already stored.
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	            }
			}

			else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist. When there is none, the result
				// is ERROR_EXPANDING with no id.
				Playlist playlist = getCurrentPlaylist();
				Playlist ep = null;
				if (playlist != null) {
	        		final String id = playlist.id;
					// All four resource IDs are needed. An absent extra reads as 0, and
					// getStringArray throws for an ID that does not exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty. A
					// null filename still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean save = "".equals(filename) ? false : 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {

			            	// Expand urls in the playlist   
			            	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
			                if (playlistExpander != null) {
			                	// The four arrays are passed to expand by position, in the order
			                	// files, titles, descriptions, track types.
			                	String[] urls = res.getStringArray(filesResId);
			                	String[] titles = res.getStringArray(titlesResId);
			                	String[] descriptions = res.getStringArray(descriptionsResId);
			                	String[] trackTypes = res.getStringArray(trackTypesResId);

		        				// These fields are copied from the source playlist because the
		        				// expander is built only from its id and name.
		        				playlistExpander.expandMode = playlist.expandMode;
		        				playlistExpander.playlistMode = playlist.playlistMode;
		        				playlistExpander.repeatMode = playlist.repeatMode;
		        				playlistExpander.ownerClassName = playlist.ownerClassName;

			                	ep = playlistExpander.expand(urls, titles, descriptions, trackTypes).build();
			                }
						}
					}
	                // This is checked after expand returns, so a cancel that arrives during
	                // expansion takes priority over any result.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {        	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, id);
	                }
	                else {
	                	if (ep != null) {
							// The status is stored before each broadcast so that receivers calling
							// readStatus see the final value.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService, the broadcast and the current playlist all use the
							// expanded one.
							AudioService.onPlaylistExpanded(ep);
	                		broadcastPlaylistExpanded(ep);
	                		if (save) {
	                			// Saving moves the stored status on to SAVING and then SAVED or
	                			// ERROR_SAVING, so EXPANDED is held only briefly.
	                			savePlaylist(ep, filename);
	                		}
	                	}
	                	else {
	                		setStatus(PlaylistStatus.ERROR_EXPANDING);
	                		broadcastError(null, id);
	                	}
	                }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Serialize a playlist to a file. 
	 * 
	 * Note: Serialized playlists are loaded via Playlist.PlaylistLoader.load(Context, String).
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Sanity check
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set again here because the expand path reaches this method without going
		// through ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field. onDestroy checks for the SAVING status so that it does
		// not cancel this serializer.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Set the status and write to shared preferences
     * 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	// The volatile field is what onDestroy reads on the main thread. The preference is what
    	// other components read.
    	this.status = status;
    	// Note: Store in preferences so that status can be read by main app
    	putStatusPref(PREF_STATUS, status);
    }

    /** Broadcast playlist saved intent */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

    /**
     * Write status preference value
     * 
     * @param key
     * @param val
     */
    private void putStatusPref(String key, PlaylistStatus val) {
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, val.name());
    			// commit writes synchronously, so a readStatus call right after this sees the new
    			// value. The call runs on the worker thread.
    			prefsEditor.commit();
    		}
    	}
    }
    
	/** Broadcast playlist loaded intent */
	private void broadcastPlaylistLoaded(Playlist p, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is set before sending, so receivers calling getCurrentPlaylist get this
		// playlist.
		setCurrentPlaylist(p);
		i.putExtra(EXTRA_FILENAME, filename);
		// p is never null here because the only caller checks for it.
		i.putExtra(EXTRA_PLAYLIST_ID, p.id);
		broadcastManager.sendBroadcast(i);
	}


	/** Playlist not loaded intent */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/** Broadcast playlist expanded intent */
	private void broadcastPlaylistExpanded(Playlist expanded) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(expanded);
		i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		broadcastManager.sendBroadcast(i);
	}


	/** Error intent */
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
		broadcastManager.sendBroadcast(i);
	}

    /**
     * Cancel an operation in process (load/save/expansion )
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
       			if (playlistLoader != null) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			stopSelf();
    		}
		}
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
