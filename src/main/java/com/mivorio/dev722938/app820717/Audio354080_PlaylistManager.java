/*
 * Runs playlist jobs on an IntentService worker thread: it loads a playlist file, expands the
 * current playlist from string-array resources, and saves a playlist, then reports each result as
 * a local broadcast. onHandleIntent handles queued intents one at a time, and each branch writes
 * progress through setStatus. setStatus stores the status in a volatile field and also in shared
 * preferences, so the static status queries can read it from any context. A cancel intent is acted
 * on in onStartCommand on the main thread, where it flags the running loader or expander. The
 * current playlist is a static field shared by load, expand and save.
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

public class Audio354080_PlaylistManager extends IntentService {

	/**
	 * Every broadcast action starts with this prefix, and each broadcast also carries
	 * CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev722938.app820717.Audio354080.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String ACTION_PREFIX = "com.mivorio.dev722938.app820717.Audio354080.PlaylistManager.action.";
	/**
	 * The returned string lacks the "action." segment that ACTION_PREFIX has, so it does not
	 * prefix the ACTION_* constants below.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev722938.app820717.Audio354080.PlaylistManager.";
	}
	private static final String PREFERENCES_NAME = "com.mivorio.dev722938.app820717.Audio354080.PlaylistManager";
	/**
	 * Extra keys use their own prefix, so senders and receivers have to use these exact constants.
	 */
	private static final String EXTRAS_PREFIX = "com.mivorio.dev722938.app820717.PlaylistManager.extra.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread and read on the worker thread. It never goes back to false, so a load
	 * or expand intent still queued on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so every service instance shares it and it outlives each instance; other classes can
	 * seed it through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Each operation replaces this field. It is volatile so that a cancel in onStartCommand or
	 * onDestroy reaches the object currently in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistBuilder;

	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

	public Audio354080_PlaylistManager() {
		super("Audio354080_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts sent through this manager stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs even while onHandleIntent is busy, so a cancel takes effect at once
		// instead of waiting in the queue.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistBuilder != null)
					playlistBuilder.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and it reaches the empty cancel branch
		// of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader field holds the save loader, so it is left alone; in any other
		// state a running or pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
			playlistBuilder.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted first, so isLoadingOrExpanding returns true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day, 24*60*60*1000 = 86,400,000 ms. createLoadIntent always
				// passes 0, which accepts a playlist of any age.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The result is published only if no cancel arrived, the loader has stopped
					// running and no expander was cancelled. In every other case the status
					// becomes CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isRunning()) && (playlistBuilder == null || !playlistBuilder.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// A loaded playlist replaces the shared current playlist before
								// receivers hear of it.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// A null playlist keeps whatever status loadPlaylist left, such as
							// STALE or NOT_FOUND, and that status goes out in the broadcast.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// An absent extra gives 0, and each id is passed straight to getStringArray,
					// so every one must name a string-array resource.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this check. savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveExpandedPlaylist = !("".equals(expandedPlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander is stored in the field before expand runs, so a
								// cancel arriving mid-expansion can reach it.
								playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (playlistBuilder != null)
								{
									String [] files = resources.getStringArray(filesResourceId);
									String [] titles = resources.getStringArray(titlesResourceId);
									String [] descriptions = resources.getStringArray(descriptionsResourceId);
									String [] types = resources.getStringArray(typesResourceId);
	
									// The expander is seeded with the current playlist's modes
									// and owner before the resource arrays are passed to expand.
									playlistBuilder.expandMode = playlist.expandMode;
									playlistBuilder.playlistMode = playlist.playlistMode;
									playlistBuilder.repeatMode = playlist.repeatMode;
									playlistBuilder.ownerClassName = playlist.ownerClassName;
									expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Cancellation is checked after building, so a playlist built by a cancelled
					// expander is discarded.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// AudioService is told before the broadcast, and the expanded playlist
							// becomes the current one.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Saving here goes through savePlaylist, which moves the status past
							// EXPANDED to SAVED or ERROR_SAVING and sends its own broadcast.
							if (saveExpandedPlaylist)
								savePlaylist(expandedPlaylist, expandedPlaylistFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// The cancel already took effect in onStartCommand; this is the queued copy of
				// that intent.
				;
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio354080_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Status is read from shared preferences rather than the instance field, so callers see the
	 * last written value even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// The new loader is stored in the field first, so a cancel can mark its state.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The age is measured from this moment back to loader.timestamp. For example, a
				// timestamp one hour earlier gives 3,600,000 ms, which is fresh under the one-day
				// default. A negative interval counts as stale.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Freshness is judged only when the load finished without failure. A failed load
				// returns null and leaves the status at LOADING.
				if (!loader.isRunning() && !loader.isFailed())
				{
					// A max age of zero or less accepts a playlist of any age
					long timeInterval = loadTime - loader.timestamp;
					if (maxAgeMilliseconds <= 0l || (timeInterval >= 0l && timeInterval <= maxAgeMilliseconds))
					{
						playlist = loader.readPlaylist(Audio354080_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gives NOT_FOUND; any other I/O failure gives ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saving also runs through the loader field, which is why onDestroy skips it while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Each call sends exactly one broadcast: the saved broadcast on success, otherwise an
		// error.
		if (success)
		{
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so other components reading preferences see the new status
	 * before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(PREF_STATUS, this.status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed; the filename and playlist id are
		// added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
