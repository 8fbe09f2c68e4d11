/*
 * Runs playlist jobs (load from a file, expand, save to a file) one at a time on an IntentService
 * worker thread and reports each outcome through local broadcasts. Progress is kept both in memory
 * and as a PlaylistStatus name in shared preferences, so other components can query it through the
 * static helpers without binding. Expanding works on the static current playlist and fills it out
 * from four string-array resources; a successful load or expand replaces that shared playlist.
 * Cancel intents are acted on in onStartCommand on the main thread, which flags the service and
 * cancels whichever loader or expander the worker job is using.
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

public class Audio348747_PlaylistManager extends IntentService
{
	/**
	 * Returned by getActionPrefix; the appended dot makes it a prefix for the action and broadcast
	 * names below.
	 */
	private static final String PLAYLIST_MANAGER_PACKAGE = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager" + ".";

	/**
	 * Actions handled by onHandleIntent, except CANCEL, whose work is done in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file and key holding the persisted status name, written by saveStatus and read by
	 * getStatus.
	 */
	private static final String PLAYLIST_PREF_FILE = "com.mivorio.dev722938.app820717.Audio348747.PlaylistManager";
	private static final String PLAYLIST_PREF_KEY = "STATUS";

	/**
	 * One day (24 × 60 × 60 × 1000 = 86,400,000 ms), used only when a load intent has no max-age
	 * extra.
	 */
	private static final long MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Static, so it is shared across service instances for as long as the process lives, and the
	 * expand and save actions can reach it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * writes these fields.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set it stays true for this instance, so later jobs already queued in it also report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	public Audio348747_PlaylistManager()
	{
		super("Audio348747_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * The max age of 0 disables the age check in loadPlaylist, so any saved playlist is accepted
	 * as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(Audio348747_PlaylistManager.ACTION_LOAD, null, context, Audio348747_PlaylistManager.class);
		loadIntent.putExtra(Audio348747_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio348747_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when it loaded and passed the age check; otherwise null, with status
	 * set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was cancelled.
	 * The loader is kept in a field so a cancel can reach it mid-read.
	 */
	private Playlist loadPlaylist(String filenameParm, long maxAgeParm)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if(this.loader != null)
		{
			try
			{
				// Taken before the read so time spent loading does not count toward the playlist's
				// age.
				long currentSystemTime = System.currentTimeMillis();
				this.loader.load(this, filenameParm);
				if(!this.loader.isCancelled() && !this.loader.isFailed())
				{
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
					// age 90,000,000, which is over the limit, so the status becomes STALE and
					// nothing is read.
					long age = currentSystemTime -  this.loader.timestamp;
					// A saved playlist older than the maximum age (or dated in the future) is not used
					if(maxAgeParm > 0 && (age < 0 || age > maxAgeParm))
					{
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = this.loader.readPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(this.loader.isFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ignored)
			{
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context even when no service instance
	 * exists; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREF_FILE, 0);
		if(prefs != null)
		{
			if(prefs.contains(PLAYLIST_PREF_KEY))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_PACKAGE;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio348747_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader kept in the loader field; onDestroy leaves that loader
	 * alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistParm, String filenameParm)
	{
		if(playlistParm == null || filenameParm == null || "".equals(filenameParm))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filenameParm, null);
		}
		else
		{
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlistParm);
			if(this.loader != null)
			{
				try
				{
					this.loader.save(this, filenameParm);
					this.setStatus(PlaylistStatus.SAVED);
					this.sendPlaylistSaved(filenameParm);
				}
				catch(IOException e)
				{
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filenameParm, null);
				}
			}
		}
	}

	/**
	 * Keeps the in-memory and persisted copies in step; broadcasts built after this call carry the
	 * new status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus(PLAYLIST_PREF_KEY, status);
	}

	private void sendPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call right after sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_PREF_FILE, 0);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current status, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the in-memory field.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not cancelled while the status is SAVING, so a save in progress is not
		// marked cancelled.
		if(this.status != PlaylistStatus.SAVING  && this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports true while the file is read.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECONDS);
				if(filename != null && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation through the flag, the loader or the expander wins over any
					// loaded result.
					if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist see the new one.
								Audio348747_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled loader.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// Reached when the filename extra is missing or empty.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expands the shared playlist; with none set, the job fails with ERROR_EXPANDING
				// and no playlist id.
				Playlist playlist = Audio348747_PlaylistManager.this.currentPlaylist;
				if(playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}
					else if(playlist != null)
					{
						Resources resources = this.getResources();
						if(resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it; the
							// source playlist's modes and owner class name are copied so the
							// expanded playlist keeps them.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(this.expander != null)
							{
								String [] filesArray = resources.getStringArray(filesResId);
								String [] titlesArray = resources.getStringArray(titlesResId);
								String [] descriptionsArray = resources.getStringArray(descriptionsResId);
								String [] trackTypesArray = resources.getStringArray(trackTypesResId);

								this.expander.expandMode =  playlist.expandMode;
								this.expander.playlistMode =  playlist.playlistMode;
								this.expander.repeatMode =  playlist.repeatMode;
                                this.expander.ownerClassName =  playlist.ownerClassName;
								expandedPlaylist = this.expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancelled expander is reported as cancelled even if it produced a
					// playlist.
					if(this.expander != null && this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before the shared playlist
                        // is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio348747_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding)
						{
							// The save overwrites the EXPANDED status with SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is at this moment, which may be the result of
				// an earlier load or expand.
				this.savePlaylist(Audio348747_PlaylistManager.this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach a job the
		// worker thread is still running.
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(this.expander != null)
				{
                    this.expander.cancel();
                }
				// super.onStartCommand still queues the cancel intent, which onHandleIntent
				// ignores.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
