/*
 * Shows one audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. Commands go to the service as
 * start intents, and state comes back as local broadcasts that AudioServiceReceiver turns into
 * seek bar, button and title updates. The playlist is either built here from four parallel
 * resource arrays or loaded and expanded by Audio348335_PlaylistManager, which answers with
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three receivers, and onStop undoes all of it and saves an expandable playlist. The
 * track context menu sets a track as a ringtone, notification or alarm through a write-settings
 * and storage-permission chain, shares it, manages cached downloads and opens a track-info dialog.
 */
package com.mivorio.dev722938.app820717;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The adapter calls back into this activity through onItemClick and onCreateContextMenu(menu,
 * index), passing the row index, which later becomes the context menu item id.
 */
public class Audio348335 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator
{
	private static boolean defaultEnabled = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static MivorioActivity.NavigationHelper parentNavigation =
			new MivorioActivity.NavigationHelper();

	/**
	 * Stays -1 until onCreate fills it from AppInfo.getNameId; share actions pass it to
	 * AppInfo.getName to build a fallback text.
	 */
	int themeIndex = -1;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It differs
	 * from 1 to 3, which are used for the storage permission request.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Each of these codes serves twice: as the runtime permission request code, and as the
	 * selector of the RingtoneManager type that requestStoragePermissionThenSetSound and
	 * onRequestPermissionsResult pass to setAsSound.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * Holds the pending sound request across the asynchronous permission steps; -1 means none.
	 * Both fields are reset on denial, on cancel and once the request is served.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * In onContextItemSelected the group id of a menu item picks the action and its item id
	 * carries the track index; onCreateContextMenu adds the track info, ringtone, notification,
	 * alarm and share groups.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_DOWNLOADED = 14;
	private static final int CONTEXT_MENU_PLAY_SELECTED = 15;
	private static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
	private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 18;
	private static final int CONTEXT_MENU_DELETE_KEEPER = 19;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it every
	 * time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * showToast creates one Toast and reuses it, so a new message replaces the text of the toast
	 * on screen instead of queueing another.
	 */
	private Toast toast = null;

	/**
	 * Background colour of the music controls bar, set in onToolbarSwatchReady when the swatch
	 * supplies one.
	 */
	private int toolbarColor;
	/**
	 * applyThemeColors replaces both starting values. Primary tints the active controls and text;
	 * accent tints the shuffle and repeat indicators when their mode is off.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;

	/**
	 * The last text passed to setTrackTitle, saved in instance state. Code compares it with the
	 * no_track string to decide whether a new title may overwrite it.
	 */
	private String statusText;

	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
	 * called and stops onStart from binding a second time. onStop unbinds when either is set and
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Each flag gates both adding a context menu entry and handling it. shareInOptionsMenu decides
	 * whether the share item stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInOptionsMenu = true;

	/**
	 * retainingInstance is set when a non-configuration instance is retained and cleared in
	 * onPause; lastRotation is the display rotation read in onCreate.
	 */
	private boolean retainingInstance;
	private int lastRotation = -1;

	/**
	 * Taken from the binder on connection and set to null in onDestroy. Most uses check it for
	 * null first, because it is null until the first connection.
	 */
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder whose serviceReference holds the AudioService;
			// get() can yield null, which is why the steps below check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Runs first so the controls show the service's current track before any playlist
			// handover.
			updateSeekBar();

			// Rebinding to a paused track of this playlist restarts the blinking current-time text
			// that onStop stopped.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkHandler != null)
				{
					blinkHandler.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service without a playlist (or with an empty one) takes ours, with
					// auto-resume off and retries reset. A service whose playlist isSameAs ours
					// keeps its own instance, and the activity adopts it so both share one current
					// index. A service on another playlist is left alone.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

						audioService.setAutoResume(false);
					}
					else
					{
						// Does the current playlist belong to the service?
						if (playlist.isSameAs(servicePlaylist))
						{
							playlist = servicePlaylist;

							audioService.retryCount = 0;
							audioService.setAutoResume(false);

							// The adapter is pointed at the adopted instance so rows reflect the
							// service's current index and state.
							PlaylistAdapter adapter =
									(PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// A track from the launching intent is played once and then cleared; otherwise
					// a pending autoplay starts at track 0. This runs only when a playlist already
					// exists at connection time; refreshList serves the same requests when the
					// playlist arrives later.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// Indicators are refreshed last, once the playlist the mode getters fall back on is
			// settled.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps pointing at the old instance.
			serviceBound = false;
		}
	};

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Same ServiceBinder pattern as the audio service connection.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			// The cache service switches to the shared cache file first, and then this activity's
			// own cache file is merged into it; the order decides which file receives the merge.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio348335_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;

			// Clears pendingAd when the cache service disconnects.
			pendingAd = null;
		}
	};

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlaylistLoadTask pendingAd;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Visibility the next blink tick applies to the current-time view.
	 */
	private boolean titleVisible = false;
	/**
	 * Each tick applies titleVisible to the current-time view and then flips it, so the time
	 * alternates between visible and invisible while a track is paused. The blink is started on
	 * Paused and stopped through stopTitleBlink.
	 */
	private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed, so it posts to the main thread; the track-info
	 * code uses it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position into the seek bar and time label. It reschedules itself every
	 * 1000 ms through seekBar.postDelayed while the service reports playing, and stops once
	 * playback stops, the seek bar is gone or the service is null. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					String progressTime = (seekPosition != -1) ?
							TimeFormatter.format(seekPosition) : "0:00";
					setCurrentTimeText(progressTime);
				}
				else
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					// Update again in a second.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	//region Playlist

	private Playlist playlist;

	/**
	 * True when the resource arrays describe a playlist that can be expanded. It decides between
	 * loading through the manager and building locally, whether onStop saves, and whether
	 * onRestart refreshes. It survives recreation through instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * The refresh action item; null before the menu exists or when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation asked for before the menu existed; onCreateOptionsMenu starts
	 * the animation once the item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent, -1 when none. It is consumed by whichever of
	 * onServiceConnected and refreshList first sees both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Asks the playlist manager to expand the playlist from the resource arrays. The expander is
	 * published through the static setCurrentPlaylist before startService, so the manager can read
	 * its id, modes and owner. The result comes back as PLAYLIST_EXPANDED, or as ERROR with status
	 * ERROR_EXPANDING, and both stop the refresh animation started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio348335_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.id = "Audio348335/playlist_7";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist expandable = expander.build();
		Audio348335_PlaylistManager.setCurrentPlaylist(expandable);
		// The four arrays are parallel: entry i of each describes track i.
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio348335_track_files);
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio348335_track_titles);
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio348335_track_descriptions);
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio348335_track_types);

		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
				"Audio348335_playlist.json");

		// The manager is told to write the expanded playlist to the same JSON file that
		// loadPlaylist reads.
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist. The maximum age travels as a long in milliseconds.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.LOAD",
				null, this, Audio348335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
				"Audio348335_playlist.json");
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * The first call creates the adapter and later calls swap its playlist. Either way the saved
	 * scroll position is restored and then any pending autoplay is served. Nothing happens before
	 * onCreate has found the RecyclerView.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio348335);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist service = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSameAs(service);
				// Because && binds tighter than ||, this plays when the service is stopped, or
				// when it is paused on a different playlist; a paused track of this same playlist
				// is left paused.
				if (audioService.isStopped() || (audioService.isPaused()) && !isCurrentPlaylist)
				{
					playTrack(autoPlayTrack);
				}

				// Cleared whether or not the track was started, so a later refresh does not replay
				// it.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist service = audioService.getPlaylist();
				boolean isCurrentPlaylist = playlist.isSameAs(service);
				if (audioService.isStopped() || (audioService.isPaused()) && !isCurrentPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// Without any autoplay request the method returns here; the reset below applies
				// only after an autoplay branch has run.
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Publishes the current playlist through the manager's static holder before starting SAVE,
	 * which writes it to the JSON file; the PLAYLIST_SAVED reply is ignored by the receiver.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.action.SAVE",
				null, this, Audio348335_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
				"Audio348335_playlist.json");
		Audio348335_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the playlist to the service, keeping its current track in step with the service.
	private void syncPlayingWithService(Playlist newPlaylist)
	{
		// Without a bound service or a new playlist nothing happens. A service with no playlist
		// simply receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();
				// The service playlist is checked against the activity's playlist field, not
				// against newPlaylist. When they differ and the service playlist isn't the same
				// playlist as newPlaylist either, the method returns, so the service stays on its
				// playlist.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's own index is trusted only while its item matches the service's
					// current item. Otherwise the current item is looked up in newPlaylist, first
					// as an item and then by uri. For example, if the service is on index 3 but
					// its current item sits at 5 in the new playlist, index becomes 5.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range is not applied, and newPlaylist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copies the service's playback state so the list can mark the playing row.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Saved on pause and before a refresh. -1 means no row is fully visible and is stored as 0.
	 * These keys use the activity's own preferences, not the shared file from getAppPreferences.
	 */
	private void saveListPosition()
	{
		// Of the three keys written here, restoreListPosition reads back only listIndex. commit
		// writes synchronously, so the position is stored before the activity can stop.
		if (layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor prefEditor = preferences.edit();
				if (prefEditor != null)
				{
					prefEditor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved first row, or to the top when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Expanding the refresh item's action view starts the animation. Before the menu exists, the
	 * request is only remembered, and onCreateOptionsMenu calls this method again.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any deferred request, so a menu rebuilt later won't restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}
	//endregion

	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			seekBar.setEnabled(true);

			if (audioService.hasCurrentTrack())
			{
				int max = audioService.getDuration();
				seekBar.setMax(max);

				// The title is replaced only when nothing meaningful is shown, so a title or error
				// set by a broadcast survives. playTrack clears trackTitleView, which forces a
				// rewrite.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getCurrentPosition();
				String progressTime = "0:00";
				// A position of -1 from the service shows as progress 0 and "0:00"; likewise a
				// duration of -1 below shows "0:00".
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					progressTime = TimeFormatter.format(seekPosition);
				}
				else
				{
					seekBar.setProgress(0);
				}

				setCurrentTimeText(progressTime);

				String totalTime = "0:00";
				int duration = audioService.getDuration();
				if (duration != -1)
				{
					totalTime = TimeFormatter.format(duration);
				}

				setTotalTimeText(totalTime);

				if (audioService.isPlaying())
				{
					// Update again in a second.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			// A new listener replaces the old one on each call.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek, so setProgress calls made by code don't feed back into
					// the service. The drag seeks only while the service is on this playlist, but
					// the time label follows the thumb either way.
					if (fromUser && audioService != null)
					{
						if (isPlayingThisPlaylist())
						{
							audioService.seekTo(progress);
						}

						String time = TimeFormatter.format(progress);
						setCurrentTimeText(time);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True when the service holds this activity's playlist, whether or not audio is playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the primary colour; SEQUENTIAL and any
	 * other mode reset the shuffle icon and tint it with the accent colour.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode)
	{
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS end up tinted with the
	 * primary colour, while OFF and unknown modes use the plain repeat icon in the accent colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (mode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is reshuffled when SHUFFLE is chosen. The service playlist gets the mode
	 * too, but is reshuffled only when its order differs from the local one, so an identical order
	 * stays in step. The mode is then stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String userMessage)
	{
		// Set the new mode and shuffle if needed.
		if (playlist != null)
		{
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist service = null;
		if (audioService != null)
		{
			service = audioService.getPlaylist();
		}

		if (service != null)
		{
			service.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
			{
				if (playlist == null || !service.hasSameOrder(playlist))
				{
					service.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save this for next time.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0)
		{
			showToast(userMessage);
		}
	}

	/**
	 * A saved mode takes precedence. getSavedShuffleMode falls back to SEQUENTIAL whenever the
	 * preferences object exists, so the playlist and service fallbacks apply only when
	 * getAppPreferences returns null.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = getSavedShuffleMode();
		if (mode == null)
		{
			// No saved value.
			if (playlist != null)
			{
				mode = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				// No idea what to do. Start with something.
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Applies the mode to the service first, then to the local playlist and the indicator, and
	 * stores it under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String userMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save this for next time.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (userMessage != null && userMessage.length() > 0)
		{
			showToast(userMessage);
		}
	}

	/**
	 * Same precedence as getShuffleMode: the saved value, which defaults to OFF, wins whenever
	 * preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null)
		{
			// No saved value.
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				// No idea what to do. Start with something.
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * activity-private file that stores the list position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences(
				"com.mivorio.dev722938.app820717.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A stored string that is not a PlaylistMode constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.PlaylistMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getAppPreferences();
		return (preferences != null) ? Playlist.PlaylistMode.valueOf(
				preferences.getString("PLAYLIST_MODE",
						Playlist.PlaylistMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Same rule for RepeatMode: an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getAppPreferences();
		return (preferences != null) ? Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE",
						Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * The local index is set even when no item is found and the method returns early. With a
	 * service, the playlist is handed over with auto-resume off and a PLAY start intent carries
	 * the index. If the service is no longer bound, the same intent is used to bind again and
	 * onServiceConnected refreshes the controls; otherwise they are refreshed at once.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
		AudioItem item = (plAdapter != null) ? (AudioItem) plAdapter.getItem(index) : null;
		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;

			audioService.setAutoResume(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the cached title view lets updateSeekBar treat the title as unset and write
			// the new track's text.
			trackTitleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Requires mounted external storage, a valid index and an item that isn't a live stream. A
	 * ringtone also requires a device with phone service. SetRingtoneService then receives the
	 * item, the playlist folder and the type, and its outcome comes back as broadcasts to
	 * SetRingtoneReceiver. soundType must be one of the three RingtoneManager types, because
	 * getRingtoneTypeName throws for any other.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE",
								soundType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(soundType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the pending request and asks the user first. OK opens the system write-settings
	 * screen, whose result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS. Cancel,
	 * back or any other button clears the request.
	 */
	private void requestWriteSettingsPermission(int code, int track)
	{
		permissionRequestCode = code;
		permissionRequestTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI selects which app's toggle the settings screen shows.
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					default:
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		});
	}

	/**
	 * Before API 23 this permission has no runtime toggle, so writing is treated as allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE, it shows a rationale dialog
	 * when the platform asks for one, or requests the permission directly. The answer arrives in
	 * onRequestPermissionsResult under the same code. With the permission already granted, the
	 * code maps straight to a sound type and the request is cleared.
	 */
	private void requestStoragePermissionThenSetSound(final int requestCode,
													  final int track)
	{
		this.permissionRequestCode = requestCode;
		this.permissionRequestTrack = track;

		int check = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (check != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						switch (whichButton)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The code comes from the field, which holds requestCode as stored
								// above.
								ActivityCompat.requestPermissions(Audio348335.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
		}
		else
		{
			// A code outside 1 to 3 does nothing here but still clears the pending request.
			switch (requestCode)
			{
				case REQUEST_CODE_SET_RINGTONE:
					setAsSound(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_SET_NOTIFICATION:
					setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_SET_ALARM:
					setAsSound(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			this.permissionRequestCode = -1;
			this.permissionRequestTrack = -1;
		}
	}

	/*
	* Shows a dialog box with OK and Cancel buttons.
	*/
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener canceler)
	{
		// Both buttons share one listener, which tells them apart by whichButton; the cancel
		// listener covers back presses and outside taps.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(canceler)
				.create()
				.show();
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE, a
	 * device without a phone radio.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager manager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs a bound cache service and a non-empty name; the cache service resolves the name to a
	 * full path, and the file must exist there.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The argument asks for the playing look, but it is granted only while the service holds this
	 * playlist. Exactly one of play and pause is visible. For example, true while the service
	 * plays another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean force)
	{
		boolean playing = force && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; the next two setters follow the same pattern.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// Recorded before the view lookup, so statusText tracks the intended title even when the
		// view is missing.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Forces the time view visible, because the blink may have stopped while it was hidden.
	 */
	private void stopTitleBlink()
	{
		if (blinkHandler != null && currentTimeView != null)
		{
			blinkHandler.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * An argument of -1 derives the primary colour from the text colour of the toolbar theme; if
	 * that theme doesn't resolve, primaryColor keeps its previous value. The accent is the theme's
	 * inactive colour for that primary, or the primary itself without a theme. Play, pause,
	 * previous, next and the text take the primary colour, and the two indicators take the accent.
	 */
	private void applyThemeColors(int colorPrimary)
	{
		if (colorPrimary == -1)
		{
			int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				colorPrimary = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
				primaryColor = colorPrimary;
			}
		}
		else
		{
			primaryColor = colorPrimary;
		}

		accentColor = primaryColor;

		int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, themeResId),
					primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Anything other than SEQUENTIAL becomes SEQUENTIAL; the toast matches the new state.
	 */
	private void toggleShuffleMode()
	{
		Playlist.PlaylistMode mode = getShuffleMode();
		mode = (mode == Playlist.PlaylistMode.SEQUENTIAL) ?
				Playlist.PlaylistMode.SHUFFLE : Playlist.PlaylistMode.SEQUENTIAL;
		setShuffleMode(mode, getString((mode == Playlist.PlaylistMode.SHUFFLE) ?
				R.string.audio_shuffle_is_on :
				R.string.audio_shuffle_is_off));
	}

	/**
	 * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. The toasts are
	 * repeating_current_song, repeating_all_songs and repeat_is_off respectively.
	 */
	private void cycleRepeatMode()
	{
		Playlist.RepeatMode mode = getRepeatMode();
		switch (mode)
		{
			case OFF:
				mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, getString((mode == Playlist.RepeatMode.ONE_TRACK) ?
								R.string.repeating_current_song :
								R.string.repeating_all_songs));
				break;
			case ONE_TRACK:
				mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, getString((mode == Playlist.RepeatMode.ONE_TRACK) ?
								R.string.repeating_current_song :
								R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, getString((mode == Playlist.RepeatMode.ONE_TRACK) ?
								R.string.repeating_current_song :
								R.string.repeat_is_off));
				break;
		}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml. The track-info code passes a
	 * stream URL, and false (for a null URL or one equal to lastBadHtml) skips the network fetch.
	 */
	private boolean isNewBadHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Empty or null text is ignored.
	 */
	private void showToast(String toastText)
	{
		if (toastText == null || toastText.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(toastText);
			toast.show();
		}
	}

	//region Track info
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;
	//endregion

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			// Hands the playlist to the service and starts PLAY at the playlist's current index,
			// or 0 without a playlist. Unlike playTrack, it leaves auto-resume as it is and
			// doesn't rebind.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

					startIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", index);
					startIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);

					startService(startIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				Intent intent;
				// While the service holds this playlist, previous is delegated to it. Otherwise
				// only the local index moves and the list is redrawn, so the next Play starts from
				// the new position.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				Intent intent;
				// Same split as previous, with the local step marked as a manual advance.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}

				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				cycleRepeatMode();
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				toggleShuffleMode();
			}
		}
	}

	/**
	 * Negative indices, such as RecyclerView's -1 for no position, are ignored.
	 */
	@Override
	public final void onItemClick(int index)
	{
		if (index >= 0)
		{
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The track index becomes the item id of every entry so onContextItemSelected knows which row
	 * was pressed. The ringtone entry also requires phone service, and an invalid index adds
	 * nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				menu.add(CONTEXT_MENU_TRACK_INFO,
						index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(CONTEXT_MENU_NOTIFICATION,
						index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(CONTEXT_MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index, so the item goes to the base class.
		int id = item.getItemId();
		if (id == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// The progress dialog is shown first; its onPrepareDialog starts the fetch for
		// trackInfoItem.
		if (groupId == CONTEXT_MENU_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					// Bring up the track info dialog.
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case CONTEXT_MENU_RINGTONE:
				if (ringtoneEnabled)
				{
					// When settings can already be written, the flow goes straight to the storage
					// permission step; otherwise the write-settings grant comes first and
					// onActivityResult resumes the flow. The notification and alarm cases below
					// follow the same order.
					if (canWriteSettings())
					{
						requestStoragePermissionThenSetSound(
								REQUEST_CODE_SET_RINGTONE, id);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSetSound(
								REQUEST_CODE_SET_NOTIFICATION, id);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, id);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermissionThenSetSound(
								REQUEST_CODE_SET_ALARM, id);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, id);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareEnabled)
				{
					Intent iniIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null)
						{
							String listeningTo = getAudioText(audioItem);
							// getAudioText wraps its text in the listening_to string, so this
							// fallback to the app name applies only when that result is empty.
							if (listeningTo.length() == 0)
							{
								listeningTo = getString(R.string.listening_to,

										AppInfo.getName(this, themeIndex));
							}
							iniIntent = new Intent(android.content.Intent.ACTION_SEND);
							iniIntent.setType("text/plain");
							iniIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (iniIntent != null)
					{
						startActivity(iniIntent);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_DOWNLOADED:
			case CONTEXT_MENU_PLAY_SELECTED:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Only downloadable items that aren't live streams are fetched. A bound cache service
			// is called directly; otherwise a DOWNLOAD start intent with autoplay off reaches the
			// service.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
							else
							{
								Intent iniIntent = new Intent(
										"com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								iniIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
										audioItem.uri);
								iniIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
								startService(iniIntent);
							}
						}
					}
				}
				break;
			// Builds a PLAY intent for AudioService with the track index, playlist id, the
			// manager's action prefix, the title and a pending reload of the saved playlist JSON.
			// It is wrapped as a PendingIntent and handed to the cache service as the autoplay
			// intent of the download.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Drawn before the load intent's code below, so the two PendingIntents use
						// different request codes.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
								Audio348335_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", title);
						}

						Intent loadIntent = Audio348335_PlaylistManager.createLoadIntent(this,
								"Audio348335_playlist.json");
						// Each PendingIntent gets a fresh request code from RequestCodes.
						// With flags 0 and a repeated code, an existing matching PendingIntent
						// would be reused instead of carrying these extras.
						playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
								playIntent, 0);
						if (autoplayIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent(
										"com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Stop and pause act only on the menu's track while it is current in this playlist and
			// the playlist is loaded in the service.
			case CONTEXT_MENU_STOP_PLAYBACK:
				if (audioService != null && playlist != null)
				{
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case CONTEXT_MENU_PAUSE_PLAYBACK:
				if (audioService != null && playlist != null)
				{
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			// Removes the item from the cache, either directly or through a DELETE start intent
			// when the cache service isn't bound.
			case CONTEXT_MENU_DELETE_KEEPER:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent iniIntent = new Intent(
									"com.mivorio.dev722938.app820717.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							iniIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
									audioItem.uri);
							startService(iniIntent);
						}
					}
				}
				break;
			// For the current playing track, playback also seeks to 0 before the cached size is
			// set to 0. When the track isn't current and the cache service is unbound, nothing
			// changes and the list isn't redrawn.
			case CONTEXT_MENU_DELETE_DOWNLOADED:
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						audioService.seekTo(0);

						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(id), 0);
						}

						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(id), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Unknown groups go to the base class; every handled group returns true.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio348335_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Only the first grant result is examined, because one permission is requested at a time. The
	 * track comes from the stored pending request, which is cleared afterwards for every code,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_CODE_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_CODE_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		permissionRequestCode = -1;
		permissionRequestTrack = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The settings screen's result code is ignored; canWriteSettings is checked again instead. A
	 * grant resumes the storage step with the stored code and track, and a refusal clears the
	 * request. The base class is called in every case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1)
				{
					if (permissionRequestTrack != -1)
					{
						requestStoragePermissionThenSetSound(
								permissionRequestCode, permissionRequestTrack);
					}
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A background value of -1 leaves the controls bar uncoloured; applyThemeColors treats a
	 * primary of -1 as a request to derive the colour from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int detailWindowBack, int colorPrimary)
	{
		if (detailWindowBack != -1)
		{
			toolbarColor = detailWindowBack;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Performs the setup the first onStart depends on: the broadcast manager, the inflated
		// controls, the list and its layout manager, and the playlist or a request for it.
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio348335_activity_title);

		// The ViewStub inflates the shared music controls. NO_ID keeps the inflated layout's own
		// id, so the button lookups below find views inside it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null)
			{
				// Hide this control for this page.
				stub.setVisibility(View.GONE);
			}

		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size doesn't depend on adapter contents, so data changes needn't trigger a
		// full relayout.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1)
		{
			themeIndex = AppInfo.getNameId(this);
		}

		// Whether track info was being shown or fetched before the restart.
		boolean trackInfoPending;
		// A saved trackInfoItem means a fetch was in flight, so it counts as pending even when the
		// dialog wasn't yet showing. A saved statusText is written back to the title view at once.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent parentIntent = getIntent();
		// Only a fresh launch reads AutoPlayTrack, so recreation after rotation doesn't replay the
		// track.
		if (parentIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
			parentIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent. Expandability
		// is computed only on a fresh start, since recreation restored it, and the refresh
		// animation resumes if an expansion is running.
		if (Audio348335_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio348335_track_types,
						R.array.Audio348335_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio348335_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio348335_track_types,
					R.array.Audio348335_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The saved playlist is accepted up to 86400000 ms (24 hours) old; 0 is passed
				// instead when track info was showing or pending before the restart.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be expanded is built from the resource arrays.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.id = "Audio348335/playlist_7";
				// addTracks returns the expander used for the rest of the build.
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio348335_track_files,
						R.array.Audio348335_track_titles,
						R.array.Audio348335_track_descriptions,
						R.array.Audio348335_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.playlistMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// Derives theme colours now; onToolbarSwatchReady may replace them later.
		applyThemeColors(-1);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with the "material" key.
		return parentNavigation.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set, and an animation requested earlier starts here. The
	 * final call goes to a base-class overload with false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInOptionsMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Shuffle items leave handled false, so after the mode change they also reach the base
		// class. Repeat items count as handled only with a playlist; without one the mode is not
		// changed.
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved first so refreshList can restore it once the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text comes from the service's now-playing text, skipping the no_track
				// text, with the uri appended for remote items. Without a current service track,
				// it comes from the local current item; failing both, it falls back to the app
				// name.
				String shareText = "";

				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
						{
							shareText = getString(R.string.listening_to, trackTitle);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null)
					{
						if (audioItem.isRemote())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}

							shareText += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = getAudioText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,

							AppInfo.getName(this, themeIndex));
				}
				Intent iniIntent = new Intent(android.content.Intent.ACTION_SEND);
				iniIntent.setType("text/plain");
				iniIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(iniIntent);
				handled = true;
				break;
		}

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Checks the submenu items that match the current modes each time the menu opens; repeat
	 * defaults to the off item.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				int shuffleId = (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(shuffleId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}

				MenuItem item = submenu.findItem(repeatId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows. Otherwise the
		// key isn't written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before the base class retains its instance, and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Every start refreshes the player type, binds the audio service once, binds the cache
		// service, registers the three receivers and refreshes the seek bar. onStop reverses all
		// of these.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound)
		{
			// serviceBinding keeps a start that follows an earlier unfinished bind from binding
			// twice.
			if (!serviceBinding)
			{
				serviceBinding = true;

				Intent startIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.START",
						null, this, AudioService.class);
				startIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
				bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
				null, Audio348335.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers are registered through LocalBroadcastManager, so they get in-process
		// broadcasts only. The null checks keep one registration each, and onStop unregisters them
		// and clears the fields so the next start registers again.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Audio348335.AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
					new IntentFilter("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Shows the idle state until onServiceConnected supplies the service.
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding it.
		if (playlistExpandable)
		{
			if (!Audio348335_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// The cache service is unbound unconditionally, to match the unconditional bind in
		// onStart; the reference is dropped so later code uses its start-intent fallbacks.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared, and updateSeekBar and the setters look them up again on the
		// next start.
		trackTitleView = null;
		seekBar = null;

		// Blinking restarts from onServiceConnected when the next start rebinds to a paused track.
		if (blinkHandler != null)
		{
			blinkHandler.stop();
		}

		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Collapses the refresh item and drops any deferred animation request.
		stopRefreshAnimation();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saving on every pause keeps the scroll position for a later onCreate or refresh.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onDestroy()
	{
		// Cancels an in-flight info fetch and drops the item, so no callback shows a dialog on a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to a stopped activity with an expandable playlist, the manager's last status
		// decides: EXPANDED expands again, SAVED reloads with a 24-hour age limit, and any other
		// status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status =
					Audio348335_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container that onCreate used.
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, ad);
	}

	/**
	 * Joins title, artist, album and year, then the uri for remote items, and wraps the result in
	 * listening_to. For example, title "Song" with artist "A", no album and year "1999" gives
	 * "Song (A, 1999)". Without a title only the uri is used, and without a title or uri the
	 * wrapped text is empty.
	 */
	private String getAudioText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";

					if (hasArtist)
					{
						title += artist;
						if (hasAlbum)
						{
							title += (", " + album);
						}

						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasAlbum)
					{
						title += album;
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasYear)
					{
						title += year;
					}

					title += ")";
				}

				text = title;

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. Each optional field drives a heading, a divider line and a
		// text view together: all three show when the field is non-empty and all three are gone
		// otherwise.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty or null title shows track_has_no_title instead.
						textView.setText(trackInfoTitle != null &&
								trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers the scroll until the dialog has laid out its
								// content; the saved offset is restored only when a description is
								// shown.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starting each fetch from the progress dialog's preparation means it reruns after
			// recreation as long as trackInfoItem survived.
			if (trackInfoItem != null)
			{
				AudioItem audioItem = trackInfoItem;
				if (audioItem.type.isLiveStream())
				{
					String url = audioItem.uri;
					// A stream URL equal to lastBadHtml, or a null URL, skips the network fetch
					// and shows the dialog with empty stream metadata.
					if (!isNewBadHtml(url))
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
						return;
					}

					trackInfoItem = audioItem;

					// Success and error both end in showTrackInfo; an error just carries empty
					// metadata.
					Callbacks.Callback listener = new Callbacks.Callback()
					{
						@Override
						public void onResult(ShoutcastInfo shoutcastInfo)
						{
							onTrackInfo(audioItem, shoutcastInfo);
						}

						@Override
						public void onError(String text, int code)
						{
							onTrackInfo(audioItem, ShoutcastInfo.empty());
						}

						public void onTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
						{
							showTrackInfo(item, shoutcastInfo);
						}
					};

					Callbacks callbacks = new Callbacks(listener);
					trackInfoTask = callbacks;
					callbacks.execute(url);
				}
				else
				{
					trackInfoItem = audioItem;
					// The fetched TrackInfo isn't passed on: the dialog shows the item's own title
					// and description with empty stream metadata.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							onTrackInfo(audioItem, ShoutcastInfo.empty());
						}

						public void onTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
						{
							showTrackInfo(item, shoutcastInfo);
						}
					};

					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String filepath = audioItem.uri;
							// Asset paths are relative to the playlist folder, so folder "music"
							// and uri "a.mp3" open "music/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								filepath = folder + "/" + filepath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filepath);
							assetTask.execute(afd);
						}
						catch (IOException e)
						{
							// On failure the fetch state is cleared and the progress dialog is
							// removed through a post rather than from inside its own preparation.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						FileInfoLoader fileTask = new FileInfoLoader(listener);
						trackInfoTask = fileTask;
						fileTask.execute(audioItem.uri);
					}
				}
			}
			else
			{
				// Nothing to fetch, for example after the item was cleared, so the progress dialog
				// is removed through a post.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Clears the fetch state first, so a save after this point no longer restarts the fetch. The
	 * dialog work is posted to the main-thread handler: the progress dialog is removed, the fields
	 * are filled and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item,
							   final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast;
					// The metadata is compared by reference with ShoutcastInfo.empty(). With real
					// metadata, the song title goes after two line separators, and a non-zero
					// status shows online followed by the listener counts and bitrate.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						String newline = System.getProperty("line.separator");

						if (shoutcastInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title +
									newline + newline + shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						shoutcast =
								getString(shoutcastInfo.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline) +
										newline +
										getString(R.string.metadata_current_listeners,
												shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
										getString(R.string.metadata_peak_listeners,
												shoutcastInfo.peakListeners) + newline +
										getString(R.string.metadata_max_listeners,
												shoutcastInfo.maxListeners) + newline +
										getString(R.string.metadata_bitrate,
												shoutcastInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are cleared, so their sections are hidden, and the
					// scroll position starts at the top for a new track.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Called once per id until removeDialog. The info layout is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and OK or cancel marks the info as no longer
	 * showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next request builds a fresh one.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Lower-cases "Audio" and appends the suffix, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio"
				.toLowerCase() + "_event";
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this playlist, so another playlist's
	 * playback doesn't touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state;
				// The STATE extra must be a PlaybackState constant name; a null or unknown value
				// makes valueOf throw.
				state = AudioService.PlaybackState.valueOf(stateString);

				switch (state)
				{
					// Preparing shows the pause button and resets progress and time to zero.
					// Paused shows play and starts blinking. Stopped resets progress and clears a
					// real title. Playing refreshes everything through updateSeekBar, which also
					// restarts progress polling.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHandler != null)
						{
							blinkHandler.start();
						}
						break;
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						stopTitleBlink();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
				}

				// Redrawing after every state change lets the rows reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String progressTime = TimeFormatter.format(seekPosition);
					setCurrentTimeText(progressTime);
				}
			}
			else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a real title is
				// showing, the new text is blanked instead of replacing it.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Once the error is shown, statusText no longer equals no_track, so
					// updateSeekBar won't overwrite the message.
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean currentServicePlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaylistMode shuffleMode;
			if ("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist is replaced: false without a service, true when
				// the service has no playlist, else whether the service holds the old local
				// playlist. A true result hands the new playlist to the service below.
				currentServicePlaylist = (audioService == null) ? false :
						(audioService.getPlaylist() == null) ? true :
								(audioService.getPlaylist().isSameAs(playlist));
				// Modes are read before the swap and applied to the new playlist, so loading
				// doesn't reset the user's choice.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist pl = Audio348335_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncPlayingWithService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Update our saved version.
					savePlaylist();

					if (currentServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// After a load, the controls are refreshed, and a paused track of this
					// playlist starts blinking again.
					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							if (blinkHandler != null)
							{
								blinkHandler.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too-old saved playlist falls back to expanding from the resource
				// arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				currentServicePlaylist = (audioService == null) ? false :
						(audioService.getPlaylist() == null) ? true :
								(audioService.getPlaylist().isSameAs(playlist));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();

				Playlist pl = Audio348335_PlaylistManager.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;
					syncPlayingWithService(playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (currentServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs even when the manager published no playlist, so the animation ends either
				// way.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev722938.app820717.Audio348335.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must be a PlaylistStatus constant name, or valueOf throws;
					// only ERROR_EXPANDING triggers an action here.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries for this playlist in the background and returns whether anything
	 * changed. Cached flags are matched to files on disk, queued downloads restart, and the
	 * PLAYING, STREAMING and PAUSED states are moved onto the service's current item.
	 * onPostExecute redraws the list on the main thread only when something changed and the task
	 * wasn't cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio348335 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			// Without a playlist or a bound cache service, the task reports no change.
			if (activity.playlist == null || activity.audioCacheService == null)
			{
				if (activity.playlist != null)
				{
					if (activity.audioCacheService != null)
					{
					}
				}
				return false;
			}

			// A file counts as present only while isOfflinePlaybackAllowed returns true, so with
			// it false every flagged entry loses its flag.
			boolean mobileAllowed = NetworkPrefs.isOfflinePlaybackAllowed();
			boolean queueEnabled = NetworkPrefs.isQueuedDownloadAllowed();

			if (activity.audioService != null)
			{
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is on another playlist, current is AudioItem.empty(), so
				// isCurrent compares against the empty item.
				AudioItem current = isCurrentPlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();

				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null)
					{
						String url = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(current);
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cItem = activity.audioCacheService.getItem(url);
							// A flagged entry without its file loses the flag. An unflagged
							// DOWNLOADED entry gains the flag if its file exists, or else drops
							// back to NONE; either way the DOWNLOADED entry counts as a change.
							if (cItem.cached)
							{
								boolean fileExists = mobileAllowed &&
										activity.isCachedFileAvailable(cItem.fileName);
								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else
							{
								if (cItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = mobileAllowed &&
											activity.isCachedFileAvailable(cItem.fileName);
									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState state = cItem.state;
							// Queued entries start downloading only when queued downloads are
							// allowed and the item is downloadable and not a live stream.
							if (queueEnabled && (state == CacheItem.CacheState.QUEUED))
							{
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
							{
								// A PLAYING or STREAMING mark left on an entry that is no longer
								// current becomes STOPPED.
								if (!isCurrentPlaylist || !isCurrent)
								{
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current item is marked STREAMING or PLAYING while playing, or PAUSED
						// while paused; a stopped service leaves its state alone.
						if (isCurrentPlaylist && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								activity.audioCacheService.setItemState(url,
										activity.audioService.isStreaming() ?
												CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without a bound audio service, only the file reconciliation runs; queue and
				// playback states stay as they are.
				int count = activity.playlist.size();
				for (int i = 0; i < count && !isCancelled(); ++i)
				{
					AudioItem audioItem = activity.playlist.getItem(i);
					if (audioItem != null)
					{
						String url = audioItem.uri;
						if (activity.audioCacheService.hasItem(url))
						{
							CacheItem cItem = activity.audioCacheService.getItem(url);
							if (cItem.cached)
							{
								boolean fileExists = mobileAllowed &&
										activity.isCachedFileAvailable(cItem.fileName);
								if (!fileExists)
								{
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else
							{
								if (cItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = mobileAllowed &&
											activity.isCachedFileAvailable(cItem.fileName);
									if (fileExists)
									{
										activity.audioCacheService.setItemFlag(url, true);
									}
									else
									{
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache skips the redraw.
			if (isCancelled() || changed == false)
			{
				return;
			}

			if (activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
