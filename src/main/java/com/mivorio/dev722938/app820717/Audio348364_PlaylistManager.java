/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes a status string to shared preferences,
 * which the static getStatus helpers read. A load reads a file through Playlist.PlaylistLoader and
 * checks its age. An expand builds a new playlist from the static currentPlaylist plus four
 * string-array resources and can then save it. A save writes currentPlaylist. Cancel is acted on
 * in onStartCommand on the main thread: it sets volatile fields that the worker thread checks
 * after each step.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio348364_PlaylistManager extends IntentService {
    
    //Settings file constants
    public static final String SETTINGS_FILE = "com.mivorio.dev722938.app820717.Audio348364.PlaylistManager";
    
    //Status
    private static final String STATUS_SAVE = "STATUS";

    //Parameters passed to and from our Intents
    private static final String PARAM_BASE = "com.mivorio.dev722938.app820717.PlaylistManager.extra";
    /**
     * Extra keys shared by request intents and result broadcasts; PARAM_STATUS always carries a
     * PlaylistStatus.name() string.
     */
    private static final String PARAM_STATUS = PARAM_BASE + ".STATUS";
    private static final String PARAM_FILENAME = PARAM_BASE + ".FILENAME";
    private static final String PARAM_PLAYLIST_ID = PARAM_BASE + ".PLAYLIST_ID";
    private static final String PARAM_MAX_AGE_MILLISECS = PARAM_BASE + ".MAX_AGE_MILLISECS";
    private static final String PARAM_FILES_RES_ID = PARAM_BASE + ".FILES_RES_ID";
    private static final String PARAM_TITLES_RES_ID = PARAM_BASE + ".TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS_RES_ID = PARAM_BASE + ".DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES_RES_ID = PARAM_BASE + ".TRACK_TYPES_RES_ID";
    /**
     * An expand saves afterwards only when this boolean is true and the filename is not the empty
     * string.
     */
    private static final String PARAM_SAVE_AFTER_EXPANDING = PARAM_BASE + ".SAVE_AFTER_EXPANDING";

    //Actions we want to carry out
    private static final String ACTION_BASE = "com.mivorio.dev722938.app820717.Audio348364.PlaylistManager";
    /**
     * onHandleIntent dispatches on these actions; CANCEL is handled earlier, in onStartCommand.
     */
    public static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

    //Available broadcasts
    private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    //The current playlist
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the status that setStatus also persists; it is read by onDestroy and
     * included in error broadcasts, and is volatile because main-thread callbacks read what the
     * worker writes.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the request being handled, replaced per operation, so
     * onStartCommand and onDestroy can cancel the running one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a cancel arrives every later load or expand handled by this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    
    
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string is the name IntentService gives its worker thread.
     */
    public Audio348364_PlaylistManager() {
        super("Audio348364_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check; without this extra onHandleIntent
     * would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {		
		Intent intent = new Intent(
				com.mivorio.dev722938.app820717.Audio348364_PlaylistManager.ACTION_LOAD, 
				null, ctx, Audio348364_PlaylistManager.class);
		
		intent.putExtra(PARAM_FILENAME, filename);
		// Accept the file whatever its age
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
    
    /**
     * Returns UNKNOWN when the key has never been written; a stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper base) {
    	PlaylistStatus result = com.mivorio.dev722938.app820717.PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences settings = base.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
    	if (settings != null) {
    		if (settings.contains(com.mivorio.dev722938.app820717.Audio348364_PlaylistManager.STATUS_SAVE)) {
    			String statusString = settings.getString(com.mivorio.dev722938.app820717.Audio348364_PlaylistManager.STATUS_SAVE,
    					com.mivorio.dev722938.app820717.PlaylistStatus.UNKNOWN.name());		
    			result = com.mivorio.dev722938.app820717.PlaylistStatus.valueOf(statusString);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Every status change goes through here, so the field and the persisted value stay in step for
     * getStatus callers.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	this.saveStatus(STATUS_SAVE, status);
    }
    
    /**
     * commit writes synchronously, so the status is stored before any broadcast that follows it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
    	final SharedPreferences settings = getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor preferencesEditor = settings.edit();
			if (preferencesEditor != null) {				
				preferencesEditor.putString(key, status.name());			
				preferencesEditor.commit();
			}
		}
    }
    
    public static String getActionPrefix() {
    	return SETTINGS_FILE + ".";
    }
    
    /**
     * Static, so the playlist outlives each service instance; load and expand replace it before
     * broadcasting.
     */
    static Playlist getCurrentPlaylist() {
		return Audio348364_PlaylistManager.currentPlaylist;
	}
    
    static void setCurrentPlaylist(Playlist playlist) {
    	Audio348364_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These read the persisted status, not the field, so any component with a ContextWrapper can
     * query them.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper) {
    	return Audio348364_PlaylistManager.getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = Audio348364_PlaylistManager.getStatus(ctxWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}   

    static boolean isSaving(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = Audio348364_PlaylistManager.getStatus(ctxWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
    private void broadcastPlaylistSaved(String filename) {
		// Broadcast result intent    		    		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);			   
		intent.putExtra(Audio348364_PlaylistManager.PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
    
    /**
     * Receivers tell failures apart by the status name; filename and playlist id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		// Broadcast result intent    		    		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);			   
		intent.putExtra(Audio348364_PlaylistManager.PARAM_STATUS, status.name());
		if (filename != null) intent.putExtra(Audio348364_PlaylistManager.PARAM_FILENAME, filename);
		if (playlistId != null) intent.putExtra(Audio348364_PlaylistManager.PARAM_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}    
    
    /**
     * Returns null for a stale, missing, unreadable, failed or cancelled file, with status
     * recording which. Age is now minus the loader's timestamp. Example: maxAgeMillis 86400000 and
     * a timestamp 2 h old gives dataAge 7200000, which is within range, so the result is FRESH. A
     * timestamp in the future gives a negative age and is treated as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist result = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {	
    		try {            	
            	// Taken before load so time spent reading does not count toward the data's age.
            	long now = System.currentTimeMillis();
            	playlistLoader.load(this, filename);
            	
            	// A cancelled or failed loader leaves status at LOADING and returns null; the
            	// caller then checks for cancellation.
            	if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
            		long dataAge = now - playlistLoader.timestamp;
	            	if (maxAgeMillis <= 0) {
	            		//Don't care how old the data is
	            		result = playlistLoader.readPlaylist(this);
	            		
	            		// Set loaded status
	                	setStatus(PlaylistStatus.FRESH);
	                	
	                	//Tell the AudioService that the playlist has been loaded
		                AudioService.onPlaylistLoaded(result);
	            	}
	            	else if (dataAge < 0 || dataAge > maxAgeMillis) {
	            		//Data is too old to use
	            		setStatus(PlaylistStatus.STALE);
	            	}
	            	else {
	            		//"Fresh" enough to use
	            		result = playlistLoader.readPlaylist(this);
	            		
	            		// Set loaded status
	                	setStatus(PlaylistStatus.FRESH);
	                	
	                	//Tell the AudioService that the playlist has been loaded
		                AudioService.onPlaylistLoaded(result);
	            	}
            	}            	                    	
            } catch (FileNotFoundException e) {            	
            	// This catch must come before IOException, its superclass, or a missing file would
            	// be reported as ERROR_LOADING.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	    	
    	return result;
    }
    
    /**
     * error starts true so a null playlist, null filename or empty filename skips the write and
     * still ends in ERROR_SAVING plus an error broadcast. On success the status goes SAVING, then
     * SAVED, then a saved broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = true;
    	try {
    		if (playlist != null && filename != null && !"".equals(filename)) {
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Stored in the field so onStartCommand can mark it cancelled; onDestroy leaves it
    			// alone while status is SAVING.
    			playlistLoader = new Playlist.PlaylistLoader(playlist);
    			if (playlistLoader == null) {
    				return;
    			}
				playlistLoader.save(this, filename);
		    	
		    	error = false;
	    		// Set saved status
	        	setStatus(PlaylistStatus.SAVED);
	        	
	        	broadcastPlaylistSaved(filename);
    		}
    	}
    	catch (IOException e) {
    		error = true;
			e.printStackTrace();
		}
    	
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// onCreate runs before any intent reaches onHandleIntent, so the broadcast helpers always
    	// have a manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {    	
    	// Unless a save is in progress, a pending or running loader is marked cancelled, and an
    	// unfinished expander is cancelled.
    	if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	
    	if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }

    /**
     * @see android.app.IntentService
     */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so getStatus reports the
            	// attempt even when it fails at once.
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(PARAM_FILENAME);
            	final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);                
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            	
	            	// Cancellation is checked before the result, so a cancel that arrives after
	            	// the read still yields CANCELLED_LOADING and an error broadcast.
	            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
	            			(playlistExpander != null && playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}
	            	else if (playlist != null) {
	            		//Got a fresh playlist - broadcast it
	            		if (playlist != null) {	            		    		
				    		// Broadcast result intent    		    		
				    		Intent resultIntent = new Intent();
				    		resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);			   
				    		// Stored before the broadcast so receivers calling getCurrentPlaylist
				    		// see the new playlist.
				    		currentPlaylist = playlist;
				    		resultIntent.putExtra(Audio348364_PlaylistManager.PARAM_FILENAME, filename);
				    		resultIntent.putExtra(Audio348364_PlaylistManager.PARAM_PLAYLIST_ID, playlist.id);
				    		broadcastManager.sendBroadcast(resultIntent);
				    	}	            		            	
	            		return;
	            	}
	            	else {
	            		// The status extra tells why nothing was returned, for example STALE,
	            		// NOT_FOUND, ERROR_LOADING, or LOADING when the loader failed.
	            		Intent resultIntent = new Intent();
	            		resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	            		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		resultIntent.putExtra(Audio348364_PlaylistManager.PARAM_STATUS, status.name());
	            		resultIntent.putExtra(Audio348364_PlaylistManager.PARAM_FILENAME, filename);    	        	                		
	            		broadcastManager.sendBroadcast(resultIntent);	            		

	            		return;
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expands the static current playlist; if there is none the status is
            	// ERROR_EXPANDING and the broadcast has no id.
            	Playlist originalPlaylist = currentPlaylist;
            	Playlist expandedPlaylist = null;
            	if (originalPlaylist != null) {
            		final String playlistId = originalPlaylist.id;
	            	// String-array resource ids supplied by the caller; each defaults to 0 when
	            	// the extra is absent.
	            	int files = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
	            	int titles = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
	            	int descriptions = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypes = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(PARAM_FILENAME);
	            	// A null filename passes this test, since "".equals(null) is false, and is
	            	// then rejected by savePlaylist with ERROR_SAVING.
	            	boolean save = (!"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
	            	
	            	// A cancel received before the expander is built stops here with the original
	            	// playlist's id.
	            	if (this.cancelled) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, originalPlaylist.id);
	            		return;
	            	}
	                else if (originalPlaylist != null) {	
	        			Resources res = getResources();
	        			if (res != null) {	        				
	        				// The expander copies id and name here, and the modes and owner
	        				// below, so the expanded playlist keeps the original id.
	        				playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	        				if (playlistExpander != null) {	        					
				        		String[] filesTemplate = res.getStringArray(files); 
				        		String[] titlesTemplate = res.getStringArray(titles); 
				        		String[] descriptionsTemplate = res.getStringArray(descriptions); 		         		
				        		String[] trackTypesTemplate = res.getStringArray(trackTypes);
				        		
				        		// Modes and owner are copied so the expanded playlist behaves like
				        		// the one it replaces.
				        		playlistExpander.expandMode = originalPlaylist.expandMode;
				        		playlistExpander.playlistMode = originalPlaylist.playlistMode;
				        		playlistExpander.repeatMode = originalPlaylist.repeatMode;
				        		playlistExpander.ownerClassName = originalPlaylist.ownerClassName;
				        		// Each of the four templates is passed in the same order as the
				        		// resource ids; build produces the new Playlist.
				        		expandedPlaylist = playlistExpander.expand(filesTemplate, titlesTemplate, 
				        				descriptionsTemplate, trackTypesTemplate).build();	        				
	        				}
	        			}	        			
	                }
	            	
	            	// Cancellation wins over a built result, so a cancelled expand never replaces
	            	// currentPlaylist.
	            	if (playlistExpander != null && playlistExpander.isCancelled()) {
	            		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		this.broadcastError(null, playlistId);
	            	}
	            	else if (expandedPlaylist != null) {
	                	// Order: status EXPANDED, AudioService notified, currentPlaylist replaced,
	                	// expanded broadcast sent, then an optional save that leaves status SAVED
	                	// or ERROR_SAVING.
	                	setStatus(PlaylistStatus.EXPANDED);
	                	
	                	//Tell the AudioService that the playlist has been expanded
		                AudioService.onPlaylistExpanded(expandedPlaylist);
		                
		                if (expandedPlaylist != null) {
		            		//Broadcast the expanded playlist  		    		
				    		Intent resultIntent = new Intent();
				    		resultIntent.setAction(Audio348364_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				    		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);			   
				    		currentPlaylist = expandedPlaylist;
				    		resultIntent.putExtra(Audio348364_PlaylistManager.PARAM_PLAYLIST_ID, expandedPlaylist.id);
				    		broadcastManager.sendBroadcast(resultIntent);
		            	}
    		    		
    		    		if (save) {
    		    			savePlaylist(expandedPlaylist, filename);
    		    		}
	            	}
	            	else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = Audio348364_PlaylistManager.currentPlaylist;
            	String filename = intent.getStringExtra(PARAM_FILENAME);    	                   	
            		
        		savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	//Dealt with in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches work already
     * running on the worker thread. After stopSelf the intent is still passed to super; its CANCEL
     * branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	        	if (playlistLoader != null) {
	        		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}	        	
	        	if (playlistExpander != null) {
	        		this.playlistExpander.cancel();
	        	}	        	
	        	stopSelf();
	        }
    	}	     
    	
    	return super.onStartCommand(intent, flags, startId);
    }
}
