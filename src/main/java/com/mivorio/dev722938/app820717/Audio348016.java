/*
 * Shows one playlist of audio tracks in a RecyclerView through PlaylistAdapter and controls
 * playback by sending action intents to a bound AudioService, while a bound AudioCacheService
 * keeps download and cache state for each track. A playlist is built straight from resource
 * arrays, or, when it is expandable, it is loaded, expanded and saved by
 * Audio348016_PlaylistManager, which hands the result over through a static holder and announces
 * it by local broadcast to PlaylistManagerReceiver. Player changes flow back through the service
 * connection and AudioServiceReceiver, which redraw the seek bar, time labels, title, transport
 * buttons and list. Services are bound and receivers registered in onStart, then released in
 * onStop. Per-track context menu actions set ringtones after a settings-then-storage permission
 * flow, share text, fetch and show track info, and drive downloads and playback.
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
 * The activity passes itself to PlaylistAdapter as both the row click listener and the context
 * menu creator (see refreshAdapter), so taps and long presses on rows arrive in onItemClick and
 * onCreateContextMenu below.
 */
public class Audio348016 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {


	/**
	 * Builds the event name from a fixed prefix: "Audio" lowercased plus "_event" gives
	 * "audio_event"; it reads no instance state.
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Name of the preferences file that getPrefs opens for the shuffle and repeat modes; the list
	 * position keys are written to the activity's own getPreferences file instead.
	 */
	private static final String AUDIO_PREFS_NAME = "com.mivorio.dev722938.app820717.AudioActivity";

	// Keys for preferences and state model
	private static final String KEY_SHUFFLE_STATE = "PLAYLIST_MODE";
	/**
	 * Shuffle and repeat modes are stored as enum names, and loadShufflePref and loadRepeatPref
	 * parse them back with valueOf, so a stored string must exactly match a constant of the enum
	 * it is read into.
	 */
	private static final String KEY_REPEAT_STATE = "REPEAT_MODE";
	/**
	 * These three keys are written by saveListPosition into getPreferences; restoreListPosition
	 * reads KEY_LIST_INDEX back to scroll the list.
	 */
	private static final String KEY_CURRENT_TRACK = "currentTrack";
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_LIST_INDEX = "listIndex";

	// Saved instance state keys
	private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so the track info
	 * dialog, its pending fetch, the title text and the refresh spinner state survive recreation.
	 */
	private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
	private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PREF_INFO_TITLE = "TrackInfoTitle";
	private static final String PREF_INFO_ALBUM = "TrackInfoAlbum";
	private static final String PREF_INFO_ARTIST = "TrackInfoArtist";
	private static final String PREF_INFO_YEAR = "TrackInfoYear";
	private static final String PREF_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String PREF_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String PREF_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String PREF_START_ACTION_WHEN_READY = "StartProgressWhenActionReady";
	private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PREF_STATUS_TEXT = "StatusText";
	private static final String PREF_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Cache file names handed to the playlist manager and to the cache service (loadAndMerge in
	 * cacheConnection).
	 */
	private static final String PLAYLIST_CACHE_FILENAME = "Audio348016_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "Audio348016_cache.dat";

	private static boolean firstLaunch = true;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getNameId and the share actions
	 * pass it to AppInfo.getName for the fallback message.
	 */
	int appIconRes = -1;

	// Context menu modes
	private static final int RINGTONE_MODE = 1;
	/**
	 * Context menu group ids: onCreateContextMenu adds each entry with one of these as group id
	 * and the playlist position as item id, and onContextItemSelected switches on the group to
	 * pick the action.
	 */
	private static final int NOTIFICATION_MODE = 2;
	private static final int ALARM_MODE = 3;
	private static final int SHARE_TRACK_MODE = 4;
	private static final int TRACK_INFO_MODE = 6;

	/**
	 * Managed dialog ids for showDialog and removeDialog, built in onCreateDialog and filled or
	 * started in onPrepareDialog.
	 */
	private static final int SHOW_TRACK_INFO = 2;
	private static final int GET_TRACK_INFO = 3;

	/**
	 * Shared by every instance; only used by isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	// Modes for download context menu
	private static final int CM_PLAY_AFTER_DOWNLOAD = 11;
	/**
	 * Further group ids for download and playback actions; onContextItemSelected treats them like
	 * the ones above, with the item id as the playlist position.
	 */
	private static final int CM_DOWNLOAD = 12;
	private static final int CM_CANCEL_DOWNLOAD = 13;

	// Modes for playback context menu
	private static final int CM_PLAY_TRACK = 14;
	private static final int CM_PLAY_CURRENT_TRACK = 15;
	private static final int CM_PAUSE_TRACK = 16;
	private static final int CM_STOP_TRACK = 17;
	private static final int CM_RESET_TRACK = 18;
	private static final int CM_DELETE_FILE = 19;

	// Ids for request codes
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	/**
	 * Codes 1 to 3 double as runtime permission request codes and as the value kept in
	 * pendingRequestCode, and each maps to one RingtoneManager type; 50 marks the return from the
	 * system write-settings screen in onActivityResult.
	 */
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	private static final int REQUEST_WRITE_PERMISSION = 50;

	/**
	 * Request code of a ringtone action waiting on a permission; -1 means nothing is pending.
	 * Every path that finishes or abandons the flow sets it back to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position passed in as position while a permission is pending, and is what
	 * onRequestPermissionsResult and onActivityResult pass to setAsRingtone as the item index; -1
	 * means none.
	 */
	private int pendingRingtoneType = -1;

	private SetRingtoneReceiver ringtoneReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private String statusText;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	private PlaylistLoadTask playlistLoader;

	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound follows the connection callbacks, while bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice while a bind is in flight and onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private AudioService playerService;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	private CacheSyncTask cacheTask;

	/**
	 * Accent color for the transport controls and active indicators; applyThemeColors replaces it
	 * from the theme or the playlist swatch.
	 */
	private int accentColor = -536870913;

	private int toolbarColor;

	/**
	 * Color for inactive shuffle and repeat indicators; applyThemeColors derives it from
	 * accentColor.
	 */
	private int tintColor = -536870913;

	/**
	 * When true onCreateOptionsMenu pins the share item to the action bar; otherwise the share
	 * item is removed.
	 */
	private boolean shareInActionBar = true;

	/**
	 * Each flag gates one context menu entry, both when the menu is built and again when its item
	 * is selected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;

	/**
	 * Toggled on each run of the blink runnable, so the current-time label alternates between
	 * shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * One Toast is reused by showToast so a new message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity on the thread that constructs it; background callbacks post
	 * through it before touching dialogs or views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Track info shown in the SHOW_TRACK_INFO dialog; these fields are saved in
	 * onSaveInstanceState so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(GET_TRACK_INFO) and read by
	 * onPrepareDialog to start the fetch, then cleared when the result arrives or the fetch is
	 * cancelled.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info task, cancelled from the progress dialog's cancel listener and from onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Error text recorded when a stream info fetch fails with code -1 or -3; isNewHtml compares an
	 * item uri against it, and it is written from a task callback, hence volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the track info dialog should be shown; the dialog's OK and cancel handlers clear
	 * it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the playlist comes from Audio348016_PlaylistManager; decides loading in onCreate,
	 * saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio348016_activity_title);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so only a real row
	 * starts playback.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrackAt(position);

			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Selects the position in the local playlist and, when the adapter has an item there and the
	 * player service is known, hands the service this playlist and starts its play action for that
	 * index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter, not the playlist, so nothing is sent when the adapter
		// has no row at that position.
		AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				// A manual start resets the service's retry counter and turns auto resume off
				// before the play intent is sent.
				playerService.retryCount = 0;
				playerService.setAutoResume(false);

				Intent intent = new Intent(playerService.getPlayAction(), null, this,
						playerService.getClass());
				intent.putExtra(
						"com.mivorio.dev722938.app820717.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached title view makes updatePlaybackUi treat the title as unset
				// and show the new now-playing text.
				trackTitleView = null;
				// Binding only when not yet bound; on a fresh bind onServiceConnected redraws the
				// UI, otherwise it is redrawn here right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playerConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// Builds no menu at all for an invalid position; each entry carries the position as item
		// id so onContextItemSelected knows which track it is for.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when there is an item to describe; otherwise the
				// header falls back to a generic title.
				menu.add(TRACK_INFO_MODE, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(RINGTONE_MODE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(NOTIFICATION_MODE,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(ALARM_MODE, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_TRACK_MODE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist track with the files on disk and
	 * with what the player is doing, in the background, and reports whether any record changed.
	 * Its activity field must be assigned before execute, since doInBackground reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio348016 activity;

		@Override
		protected void onCancelled() {
		}

		/**
		 * Refreshes the list only when the task finished uncancelled and reported a change; the
		 * result is the Boolean returned by doInBackground.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Works only when both the playlist and the cache service exist; with a player service it
		 * also updates playing states, and without one it only fixes cache flags.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// preserve decides whether cached files may be kept for offline play, and
				// keepDownloading whether queued items are handed to the downloader again.
				final boolean preserve = NetworkPrefs.isOfflinePlaybackAllowed();
				final boolean keepDownloading = NetworkPrefs.isQueuedDownloadAllowed();
				if (activity.playerService != null) {
					// When the player is on another playlist, an empty item stands in for its
					// current one, so no row here counts as being in the service.
					final boolean playingPlaylist = activity.playlist
							.isSameAs(activity.playerService.getPlaylist());
					final AudioItem serviceSelected = playingPlaylist ? activity.playerService
							.getCurrentItem() : AudioItem.empty();
					final int n = activity.playlist.size();
					// The loop checks isCancelled on each step so onStop can stop it part way.
					for (int position = 0; position < n && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							final String from = item.uri;
							final boolean inService = item.isSameAs(serviceSelected);
							if (activity.cacheService.hasItem(from)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(from);
								// A cached record keeps its flag only if offline play is allowed
								// and its file still exists; otherwise the flag is cleared.
								if (cacheItem.cached) {
									if (!(preserve && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(from, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (preserve && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(from, true);
									} else {
										activity.cacheService.setItemState(
												from,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued records are sent to the downloader again only for
								// downloadable items that are not live streams; this does not mark
								// a change.
								if (keepDownloading
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService
												.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingPlaylist || !inService)) {
									// A record that still says PLAYING or STREAMING while the
									// player is not on this item is set to STOPPED.
									activity.cacheService.setItemState(from,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The player's current item gets STREAMING, PLAYING or PAUSED from the
							// live player state, even when the cache had no record for it before.
							if (playingPlaylist && inService) {
								CacheItem.CacheState newState;
								if (activity.playerService.isPlaying()) {
									if (activity.playerService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.playerService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									// Player is neither playing nor paused; leave the cache state as is
									continue;
								}
								activity.cacheService.setItemState(from, newState);
								changed = true;
							}
						}
					}
				} else {
					// With no player service only the cache flags are fixed. Example: a cached
					// record whose file exists with preserve on is skipped unchanged; if its file
					// is gone the flag is cleared and changed becomes true.
					final int n = activity.playlist.size();
					for (int position = 0; position < n && !isCancelled(); ++position) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							final String from = item.uri;
							if (activity.cacheService.hasItem(from)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(from);
								if (cacheItem.cached) {
									if (preserve && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(from,
											false);
								} else {
									// Records that are neither cached nor DOWNLOADED need no
									// change here.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (preserve && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(from, true);
									} else {
										activity.cacheService.setItemState(
												from,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cache = activity.cacheService;
			}
			return changed;
		}
	}

	/**
	 * Returns false for a null or empty name or when the cache service is not bound; otherwise
	 * resolves the path through the cache service and checks the disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True only when the player's playlist isSameAs this screen's; receivers and transport
	 * controls use it to ignore playback of other playlists.
	 */
	private boolean isPlayingPlaylist() {
		return playerService != null
				&& playlist != null
				&& playlist.isSameAs(playerService
				.getPlaylist());
	}

	/**
	 * -1 means no playlist color: the accent then comes from the toolbar theme's text color, or
	 * keeps its previous value if the theme attribute does not resolve.
	 */
	private void applyThemeColors(final int playlistColor) {
		if (playlistColor == -1) {
			int theme = ThemeUtils.resolveThemeResId(this,
					R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this,
						theme));
			}
		} else {
			accentColor = playlistColor;
		}
		// The tint starts as the accent and is replaced by the theme's inactive variant of it when
		// the toolbar theme resolves.
		tintColor = accentColor;
		int theme = ThemeUtils
				.resolveThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this,
					theme), accentColor);
		}
		// Controls and time labels take the accent; the shuffle and repeat indicators take the
		// tint until updateShuffleIcon and updateRepeatIcon apply their mode colors.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		button = (ImageView) findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when playing is asked for and the player is
	 * on this playlist, play in every other case.
	 */
	private void updateTransportButtons(boolean playing) {
		// Playback of another playlist counts as not playing, so this screen then offers play.
		final boolean isPlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the playlist manager service to save the current playlist into the playlist cache file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.SAVE", null, this,
				Audio348016_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		// The playlist travels through the manager's static holder, not the intent, so it must be
		// set before the service is started.
		Audio348016_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * On API 23 and later the app needs the write-settings grant to set a system sound; before
	 * that it is always allowed.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
	 * is not a live stream and, for ringtones only, that the device has a phone; each failure
	 * shows a toast and returns before the service is started.
	 */
	private void setAsRingtone(final int menuItemId, final int ringtoneType) {
		if (!isStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist == null) {
			int resId = R.string.error_no_playlist;
			Toast.makeText(this, resId, Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = playlist.isValidIndex(menuItemId) ? playlist
				.getItem(menuItemId) : null;
		if (item == null) {
			int resId = R.string.error_could_not_get_selected_item;
			Toast.makeText(this, resId, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// A live stream is rejected because the check runs before any file work and applies to all
		// three sound types.
		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG)
					.show();
			return;
		}

		// Only the ringtone type needs a phone; notification and alarm sounds continue without
		// one.
		if (!hasTelephony()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
						.show();
				return;
			}
		}

		// start the service to set the ringtone
		Intent intent = new Intent(this,
				SetRingtoneService.class);
		// The item, the playlist's asset folder and the sound type are all SetRingtoneService
		// needs; the outcome is broadcast back to SetRingtoneReceiver.
		intent.putExtra(
				"com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM",
				item);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER",
				playlist.folder);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	/**
	 * Called from info task callbacks, so the dialog work is posted to the handler. The task and
	 * item fields are cleared first so a later cancel does not act on a finished fetch.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio348016.this.removeDialog(GET_TRACK_INFO);
					// ShoutcastInfo.empty() is compared by reference, so the fallback branch runs
					// for that sentinel and for null.
					if (info != null && info != ShoutcastInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						// When the stream reports a song, the title becomes the item title, a
						// blank line and the song. Example: item "Radio" and song "Tune" give
						// "Radio", an empty line, then "Tune".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep
									+ lineSep + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Status reads online for any nonzero status; the listener counts and
						// bitrate are each formatted into a string resource and joined with line
						// separators.
						trackInfoShoutcast = new StringBuilder()
								.append(getString((info.status != 0) ? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(lineSep)
								.append(getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_peak_listeners,
										info.peakListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_max_listeners,
										info.maxListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_bitrate,
										info.bitrate))
								.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Stream info has no artist, album or year, so those sections are emptied and
					// onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio348016.this
							.showDialog(Audio348016.SHOW_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from the last failing one, so GET_TRACK_INFO fetches a
	 * stream again only if it has not just failed.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Null or empty messages are ignored; the Toast is made once and then only its text changes.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The label is looked up once and cached; a missing view leaves the call without effect.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * The text is stored in statusText even when the view is missing, so it is saved in the
	 * instance state and compared against the no-track text elsewhere.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Records the pending action, then asks the user to allow system settings writes; OK opens the
	 * system screen, and its result returns to onActivityResult with REQUEST_WRITE_PERMISSION.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The system screen is started for a result so onActivityResult can carry
						// on with the pending action.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri chooses which app's write-settings page the system
						// shows.
						intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
						startActivityForResult(intent, REQUEST_WRITE_PERMISSION);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Second step of the ringtone flow: with storage permission already granted the sound is set
	 * at once; otherwise the permission is requested, after a rationale dialog when the platform
	 * asks for one, and onRequestPermissionsResult finishes the job.
	 */
	private void checkStoragePermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(Audio348016.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog's OK requests with pendingRequestCode, which was set just above
			// to this requestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio348016.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audio348016.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audio348016.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// Maps each request code to its sound type. Example: REQUEST_WRITE_STORAGE_ALARM
				// (3) calls setAsRingtone with TYPE_ALARM for the stored position.
				case REQUEST_WRITE_STORAGE_RINGTONE:
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION:
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM:
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The action ran synchronously, so nothing stays pending.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int menuItemId = menuItem.getItemId();
		// Items without an id belong to the superclass. The item id is the playlist position and
		// the group id selects the action, as added in onCreateContextMenu.
		if (menuItemId == -1) {
			return super.onContextItemSelected(menuItem);
		}

		// The group id picks the action; the item id is the playlist position used by every branch
		// below.
		final int groupId = menuItem.getGroupId();
		Intent serviceIntent;
		switch (groupId) {
			// Ringtone, notification and alarm share one flow: without the write-settings grant
			// the user is sent to grant it first, otherwise it goes straight to the storage
			// permission check.
			case RINGTONE_MODE:
				if (!ringtoneAllowed) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, menuItemId);
				} else {
					checkStoragePermissionAndSet(REQUEST_WRITE_STORAGE_RINGTONE, menuItemId);
				}
				break;
			case NOTIFICATION_MODE:
				if (!notificationAllowed) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, menuItemId);
				} else {
					checkStoragePermissionAndSet(REQUEST_WRITE_STORAGE_NOTIFICATION, menuItemId);
				}
				break;
			case ALARM_MODE:
				if (!alarmAllowed) {
					break;
				}
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, menuItemId);
				} else {
					checkStoragePermissionAndSet(REQUEST_WRITE_STORAGE_ALARM, menuItemId);
				}
				break;
			// Shares a text description of the long-pressed track through any app that accepts
			// plain text.
			case SHARE_TRACK_MODE:
				if (!shareAllowed) {
					break;
				}
				Intent intent;
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						String message = describeItem(item);
						// Falls back to a message naming the app when the description is empty.
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									AppInfo.getName(this, appIconRes));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						intent = null;
						int resId = R.string.error_could_not_get_selected_item;
						Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
					}
				} else {
					intent = null;
					int resId = R.string.error_no_playlist;
					Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			// Only stores the item and shows the progress dialog; onPrepareDialog reads
			// gettingTrackInfoItem and starts the fetch.
			case TRACK_INFO_MODE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						gettingTrackInfoItem = item;
						showDialog(GET_TRACK_INFO);
					}
				}
				break;
			// Downloads the track and plays it when done: the play intent for AudioService,
			// holding the index, player type, playlist id, manager prefix, title and a pending
			// intent that reloads the cached playlist, is wrapped in a PendingIntent for the cache
			// service to fire.
			case CM_PLAY_AFTER_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Each PendingIntent here takes a fresh code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist thePlaylist = playlist;
						String theTitle = item.title;
						Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.mivorio.dev722938.app820717.extra.TRACK_INDEX",
								menuItemId);
						playIntent.putExtra(
								"com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
								0);
						if (thePlaylist != null) {
							playIntent.putExtra(
									"com.mivorio.dev722938.app820717.extra.PLAYLIST_ID",
									thePlaylist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
								Audio348016_PlaylistManager
										.getPrefix());
						if (theTitle != null && !theTitle.isEmpty()) {
							playIntent.putExtra(
									"com.mivorio.dev722938.app820717.extra.TITLE",
									theTitle);
						}
						// The nested load intent lets the player rebuild this playlist from the
						// cache file when the download finishes.
						Intent loadIntent = Audio348016_PlaylistManager.loadIntent(this, PLAYLIST_CACHE_FILENAME);
						playIntent.putExtra(
								"com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// With the cache service bound the download starts directly; otherwise
							// the same request goes as a started-service intent with autoplay on.
							if (cacheService != null) {
								cacheService.startDownload(item.uri, false, true, pendingIntent);
							} else {
								serviceIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Plain download with no autoplay, by a direct call when the cache service is bound or
			// by a started-service intent when it is not.
			case CM_DOWNLOAD:
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							serviceIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
							startService(serviceIntent);
						} else {
							cacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case CM_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Both play entries start the selected position the same way as a row tap.
			case CM_PLAY_TRACK:
			case CM_PLAY_CURRENT_TRACK:
				playTrackAt(menuItemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this playlist is the player's and the position is its
			// current track; other rows are ignored.
			case CM_PAUSE_TRACK:
				if (playerService != null && playlist != null) {
					boolean activePlaylist = playlist.isSameAs(playerService
							.getPlaylist());
					if (activePlaylist && playlist.isCurrentIndex(menuItemId)) {
						playerService.retryCount = 0;
						playerService.setAutoResume(false);
						serviceIntent = new Intent(
								playerService.getPauseAction(), null, this, playerService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			case CM_STOP_TRACK:
				if (playerService != null && playlist != null) {
					boolean activePlaylist = playlist.isSameAs(playerService
							.getPlaylist());
					if (activePlaylist && playlist.isCurrentIndex(menuItemId)) {
						playerService.retryCount = 0;
						playerService.setAutoResume(false);
						serviceIntent = new Intent(playerService.getStopAction(),
								null, this, playerService.getClass());
						startService(serviceIntent);
					}
				}
				break;
			// Rewinds the current track to 0 and clears its cached size; for any other row only
			// the cached size is cleared, which needs the cache service. The list refreshes when
			// either happened.
			case CM_RESET_TRACK:
				if (playerService != null && playlist != null) {
					boolean result = false;
					boolean activePlaylist = playlist.isSameAs(playerService
							.getPlaylist());
					if (activePlaylist && playlist.isCurrentIndex(menuItemId)) {
						playerService.retryCount = 0;
						playerService.setAutoResume(false);
						playerService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(
									playlist.getUri(menuItemId), 0);
						}
						result = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(
								playlist.getUri(menuItemId), 0);
						result = true;
					}
					if (result) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file for the item, by a direct call or by a started-service
			// intent when the cache service is not bound.
			case CM_DELETE_FILE:
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuItemId);
					if (item != null) {
						if (cacheService == null) {
							serviceIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						} else {
							cacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every known group reports handled, including those that stopped early because their
		// action is disabled.
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no swatch color, so the controls keep their layout background; the
	 * playlist color is always passed on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int playlistColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(playlistColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/* Called on return from the write settings screen */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if the grant was given and an action is pending,
		// continue with the storage permission step; otherwise forget the pending action.
		if (requestCode == REQUEST_WRITE_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					checkStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Finishes a storage permission request for the position kept in pendingRingtoneType; a denied
	 * or empty result sets nothing, and unknown codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Sets up views and listeners, restores saved state, reads the autoplay request, then either
	 * starts an asynchronous playlist load or builds the playlist here, and finally applies the
	 * theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts from the player, ringtone and playlist manager services go through this
		// manager; receivers are registered in onStart.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio348016_activity_title);

		// Inflates the transport controls into the stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflatedMenu = stub.inflate();
			if (inflatedMenu == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updateTransportButtons toggles them; the
		// other buttons are only wired to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used without a null check here and
		// later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(this));
		if (appIconRes == -1) {
			appIconRes = AppInfo.getNameId(this);
		}

		// manual is true when the track info dialog was showing or a fetch was pending; it forces
		// a zero max age when the cached playlist is loaded below.
		boolean manual = false;
		if (savedInstanceState != null) {
			manual = savedInstanceState.getBoolean(
					PREF_SHOWING_TRACK_INFO);
			showingTrackInfo = manual;
			// lastBadHtml is restored so a stream that failed before recreation is not fetched
			// again.
			lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
			gettingTrackInfoItem = (AudioItem) savedInstanceState
					.getParcelable(PREF_GETTING_TRACK_INFO);
			if (gettingTrackInfoItem != null) {
				manual = true;
			}
			trackInfoTitle = savedInstanceState.getString(PREF_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(PREF_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(PREF_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(PREF_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState
					.getString(PREF_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState
					.getString(PREF_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(PREF_INFO_SCROLL_Y, 0);
			// The saved title text is written back to the view right away.
			statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			// Restores whether the refresh spinner was wanted and whether the refresh item is
			// needed, so onCreateOptionsMenu rebuilds the menu the same way.
			progressWhenReady = savedInstanceState.getBoolean(
					PREF_START_ACTION_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(
					PREF_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
					.getBoolean(PREF_IS_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// The autoplay request is read only on a fresh start, so recreation does not start the
			// track again; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
					-1);
			intent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = false;

		// No load starts while the manager is loading or expanding. Otherwise an expandable
		// playlist loads asynchronously from the cache file, and any other playlist is built here
		// from the resource arrays.
		if (!Audio348016_PlaylistManager.isLoadingOrExpanding(this)) {
			// Checked from the track types and files arrays; an expandable playlist also gets the
			// refresh menu item.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio348016_track_types,
					R.array.Audio348016_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: on a fresh start with no track info the cache may be up to 86400000 ms
				// (24 hours) old; with the dialog restored or a fetch pending the max age is 0.
				final long maxAgeMs = (!showingTrackInfo && !manual) ? 86400000L
						: 0L;
				loadPlaylistCache(maxAgeMs);
			} else {
				// A playlist that does not need expanding is built here from the four resource
				// arrays, with the saved shuffle and repeat modes.
				String assetDirectory = "Audio348016/playlist_2";
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.id = assetDirectory;
				Playlist.PlaylistExpander tracks = expander.addTracks(
						this,
						R.array.Audio348016_track_files,
						R.array.Audio348016_track_titles,
						R.array.Audio348016_track_descriptions,
						R.array.Audio348016_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.playlistMode = resolveShuffleMode();
				tracks.repeatMode = resolveRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				// Puts the new playlist in the adapter and may start autoplay if the player is
				// already connected.
				refreshAdapter();
			}
		} else {
			// While the manager is busy no new load is started; on a fresh start the expandable
			// flag is still worked out so the refresh item appears.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio348016_track_types,
						R.array.Audio348016_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows the refresh spinner, or marks it for when the menu exists.
			if (Audio348016_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Initial colors from the theme; onToolbarSwatchReady may apply them again with a playlist
		// color.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference before the activity goes away,
	 * and stops the blink.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		playerService = null;
		blinkHelper.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown in the action bar with its icon when shareInActionBar is set,
		// and removed otherwise.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items left with result false go on to the superclass; the shuffle items always do so after
	 * applying their mode, and the repeat items only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent intent;
		final int itemId = item.getItemId();

		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				// Prefers the player's now-playing text, plus the uri for a remote track; failing
				// that describes the playlist's current item; failing that names the app.
				String message = "";
				if (playerService != null && playerService.hasCurrentTrack()) {
					String nowPlaying = playerService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track))) {
						message = (getString(R.string.listening_to,
								nowPlaying));
					}
					AudioItem current = playerService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getName(this, appIconRes));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				break;
			case R.id.stop:
				if (playerService != null) {
					Intent serviceIntent = new Intent(playerService.getStopAction(), null, this,
							playerService.getClass());
					startService(serviceIntent);
				}
				break;
			case R.id.shuffle_mode_on:
				result = false;
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				result = false;
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			// The list position is saved first, since the expanded playlist is later put in the
			// adapter through refreshAdapter, which scrolls back to the saved position.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				result = false;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds the managed dialogs: the track info dialog keeps its inflated view in trackInfoView
	 * for onPrepareDialog and onSaveInstanceState, and the progress dialog shown while info is
	 * being fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// Closing the info dialog by OK or by cancel clears
								// showingTrackInfo, so it is not reopened after recreation.
								showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case GET_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog
				// so the next showDialog builds a fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO);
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
	 * Runs each time a managed dialog is shown, including after recreation. For SHOW_TRACK_INFO it
	 * fills the view from the trackInfo fields; for GET_TRACK_INFO it starts the fetch for
	 * gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section has a heading, a divider line and a text view, all shown only when the
		// section's string is non-empty and hidden otherwise.
		if (id == SHOW_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView tv;
			View heading;
			View line;

			tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				// A missing or empty title shows a placeholder instead.
				tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}

			heading = trackInfoView.findViewById(R.id.artist_heading);
			line = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a posted runnable so it runs after the
					// new text has been laid out.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
		} else if (id == GET_TRACK_INFO) {
			// Live streams fetch stream metadata, assets are read through an asset file
			// descriptor, and anything else is read from its uri; each path ends by closing the
			// progress dialog and showing the info dialog.
			final AudioItem item = gettingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose uri matches the last failure skips the network and shows only
					// the item's own title and description.
					if (isNewHtml(item.uri)) {
						gettingTrackInfoItem = item;

						Callbacks.Callback listener = new Callbacks.Callback() {
							@Override
							public void onResult(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(item, shoutcastInfo);
							}

							@Override
							public void onError(String text, int code) {
								// Error codes -1 and -3 record the error text for the isNewHtml
								// check; every error still ends in the info dialog with empty
								// stream data.
								if (code == -3 || code == -1) {
									lastBadHtml = text;
								}
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						Callbacks shoutcastTask = new Callbacks(listener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					gettingTrackInfoItem = item;
					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							if (info != null) {
								// A null result falls back to the item title with empty album,
								// artist and year.
								onTrackInfo(info.title, info.album, info.artist, info.year);
							} else {
								onTrackInfo(item.title, "", "", "");
							}
						}

						public void onTrackInfo(String title, String album, String artist, String year) {
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO);
							// Clears the fetch state and progress dialog before filling the fields
							// and showing the info dialog; a blank title falls back to the item's
							// title.
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = album;
							trackInfoArtist = artist;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(SHOW_TRACK_INFO);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask infoTask = new AssetInfoTask(listener);
						trackInfoTask = infoTask;
						try {
							String fileName = item.uri;
							// Asset paths are relative to the playlist folder when it has one.
							// Example: folder "music" and uri "a.mp3" open "music/a.mp3".
							if (playlist != null && playlist.folder != null
									&& !""
									.equals(playlist.folder)) {
								fileName = playlist.folder
										+ "/" + fileName;
							}
							AssetFileDescriptor asset = getAssets().openFd(
									fileName);
							AssetFileDescriptor assets[] = new AssetFileDescriptor[1];
							assets[0] = asset;
							infoTask.execute(assets);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch is abandoned and the info
							// dialog shows only the title and description.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Audio348016.this
												.removeDialog(GET_TRACK_INFO);
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						FileInfoLoader infoTask = new FileInfoLoader(listener);
						trackInfoTask = infoTask;
						String[] uris = new String[1];
						uris[0] = item.uri;
						infoTask.execute(uris);
					}
				}
			} else {
				// With no item to fetch, for example after recreation without one, the progress
				// dialog is removed and a toast reports the failure.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							Audio348016.this.removeDialog(GET_TRACK_INFO);
							Toast.makeText(
									Audio348016.this,
									Audio348016.this
											.getText(R.string.unable_to_get_track_info),
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the cached playlist no older than maxAge milliseconds; the
	 * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylistCache(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.LOAD",
				null, this,
				Audio348016_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu shuffleSub = menuItem.getSubMenu();
			if (shuffleSub != null) {
				Playlist.PlaylistMode theShuffleMode = resolveShuffleMode();
				int menuId = (theShuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleSub.findItem(menuId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu repeatSub = menuItem.getSubMenu();
			if (repeatSub != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int menuId = R.id.repeat_mode_off;
				// OFF and any other mode tick the off entry.
				switch (repeatMode) {
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatSub.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The scroll position is saved on every pause so refreshAdapter can return to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainedInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The live scroll offset of the info dialog is captured only while it is showing; all other
	 * track info fields are saved as they stand.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(PREF_GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(PREF_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(PREF_INFO_TITLE, trackInfoTitle);
		outState.putString(PREF_INFO_ALBUM, trackInfoAlbum);
		outState.putString(PREF_INFO_ARTIST, trackInfoArtist);
		outState.putString(PREF_INFO_YEAR, trackInfoYear);
		outState.putString(PREF_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(PREF_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(PREF_START_ACTION_WHEN_READY, progressWhenReady);
		outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PREF_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(PREF_STATUS_TEXT, statusText);
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				Intent intent;
				// Play hands the service this playlist and starts at its current index, or at 0
				// when there is no playlist.
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;

					intent = new Intent(playerService.getPlayAction(), null, this,
							playerService.getClass());
					intent.putExtra(
							"com.mivorio.dev722938.app820717.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(
							"com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
							0);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				Intent intent;
				if (playerService != null) {
					intent = new Intent(playerService.getPauseAction(),
							null, this, playerService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				Intent intent;
				if (playerService != null) {
					intent = new Intent(playerService.getStopAction(),
							null, this, playerService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				Intent intent;
				// Previous and next go to the player only when it is on this playlist.
				if (isPlayingPlaylist()) {
					intent = new Intent(playerService.getPreviousAction(),
							null, this, playerService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Not playing this playlist: only move the selection
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				Intent intent;
				if (isPlayingPlaylist()) {
					intent = new Intent(playerService.getNextAction(),
							null, this, playerService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Not playing this playlist: only move the selection
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The indicator toggles shuffle and shows a toast with the new state.
				final Playlist.PlaylistMode shuffleMode = resolveShuffleMode();
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the player's, updates the indicator and saves
	 * the mode. Turning shuffle on reshuffles the local list.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode,
								String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// This local shadows the field; the field is reached through this.playlist below.
		Playlist playlist = null;
		if (playerService != null) {
			playlist = playerService.getPlaylist();
		}

		if (playlist != null) {
			playlist.playlistMode = mode;
			// The player's list is shuffled only if its order differs from the local one; when
			// both are the same object it was already shuffled above and is not shuffled twice.
			final boolean isCurrent = this.playlist != null ? playlist
					.hasSameOrder(this.playlist)
					: false;
			if (mode == Playlist.PlaylistMode.SHUFFLE
					&& !isCurrent
					) {
				playlist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// commit writes synchronously, so the mode is stored before the toast appears.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_SHUFFLE_STATE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode on the player and on the local playlist, updates the indicator and
	 * saves the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_STATE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}

	}

	/**
	 * One listener receives both OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * On connect: adopt the service, redraw the UI, start blinking if it is paused on this
	 * playlist, share the playlist with it, then run any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			playerService = (AudioService) ((ServiceBinder) binder)
					.serviceReference.get();
			serviceBound = true;

			// Must run after playerService is set, since updatePlaybackUi reads it.
			updatePlaybackUi();

			// Player is paused on this playlist, so blink
			if (playerService != null && isPlayingPlaylist()
					&& playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (playlist != null && playerService != null) {
				Playlist serviceList = playerService.getPlaylist();
				// A player already holding this same non-empty playlist keeps its instance and
				// this screen and the adapter switch to it, so both share one current index.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;

						playerService.retryCount = 0;
						playerService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// A player with no playlist or an empty one is given this one, with
					// retry count 0 and without auto resume.
					playerService.setPlaylist(playlist);
					playerService.retryCount = 0;
					playerService.setAutoResume(false);
				}
				// The autoplay request runs once and is then cleared; otherwise a pending autoplay
				// starts the first track.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIconAndRepeat();
		}

		// Only the bound flag is cleared; playerService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * View references looked up lazily and cached; onStop clears seekBar and trackTitleView so
	 * they are found again after restart.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * On connect the cache service switches to its file and merges this screen's cache file into
	 * it; nothing else here waits for this connection.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder)
					.serviceReference.get();
			cacheBound = true;

			// switchToFile is called before loadAndMerge.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge(AUDIO_CACHE_FILENAME);
		}

		// Dropping the bound flag and the loader reference; cacheService itself is cleared in
		// onStop.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			playlistLoader = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
		@Override
		public void run() {
			// Each run flips the label, so two runs make one on-off cycle; hideBlink stops the
			// cycle and forces the label visible again.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Update the progress every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				// Reschedules itself only while the player is playing, so it stops by itself on
				// pause or stop, and once onStop clears seekBar.
				if (seekBar != null) {
					int time = playerService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(time);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" text: title, then artist, album and year in parentheses, then the
	 * uri for a remote item. Example: title "Song", artist "A", year "1999" gives "Song (A,
	 * 1999)".
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty, and the present ones are joined with ", ".
				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";
					if (hasArtist) {
						itemTitle += item.artist;
						if (hasAlbum) {
							itemTitle += ", " + item.album;
						}
						if (hasYear) {
							itemTitle += ", " + item.year;
						}
					} else if (hasAlbum) {
						itemTitle += item.album;
						if (hasYear) {
							itemTitle += ", " + item.year;
						}
					} else if (hasYear) {
						itemTitle += item.year;
					}
					itemTitle += ")";
				}
				title = itemTitle;
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				// With no title the uri alone is used; a null item leaves the title empty.
				if (item.uri != null && item.uri.length() > 0) {
					title = item.uri;
				}
			}
		}
		return (getString(R.string.listening_to, title));
	}

	/**
	 * Binds the player once, binds the cache service every time, registers the three local
	 * receivers if not yet registered, and redraws the player UI.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before binding so a second onStart before the connection arrives
		// does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev722938.app820717.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound on every stop.
		bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
				null, Audio348016.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, stops the cache task, unbinds both
	 * services, unregisters the receivers and clears cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio348016_PlaylistManager
					.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind was requested even if the connection never arrived.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The cache service was bound in every onStart, so it is unbound every time and its
		// reference dropped.
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * The blink keeps running until hideBlink or onDestroy stops it.
	 */
	private void startBlink() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Stopping needs the time label, so without it the blink keeps running.
	 */
	private void hideBlink() {
		if (blinkHelper != null) {
			if (timeCurrentView != null) {
				blinkHelper.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Zeroes the seek bar and the current time label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Redraws all playback controls from the player's state. When the player is on this playlist
	 * the seek bar is enabled and filled with duration and position; otherwise everything is reset
	 * to "no track".
	 */
	private void updatePlaybackUi() {
		// The seek bar is looked up fresh each time, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (playerService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (playerService.hasCurrentTrack()) {
					final int duration = playerService.getDuration();
					// The bar's maximum is the track duration, so progress values are positions in
					// the same units the service reports.
					seekBar.setMax(duration);
					// The now-playing text replaces the title only when no title has been shown
					// yet or it shows the no-track text.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(playerService.getNowPlayingText());
					}
					int time = playerService.getCurrentPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setCurrentTimeText(TimeFormatter.format(time));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows "0:00" for the total time.
					final int totalTime = playerService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second progress updates while playing.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the player is on this playlist; the
						// label follows the drag either way.
						if (fromUser && playerService != null) {
							if (isPlayingPlaylist()) {
								playerService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updateTransportButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateTransportButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				hideBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean retainedInstance;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Set when the refresh spinner is asked for before the menu item exists; onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Cached refresh menu item, or null when the menu has none.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Position to play once the player is ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks to start the first track once the player is ready; cleared when handled.
	 */
	private boolean autoPlayPending;
	/**
	 * Private preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_PREFS_NAME,
				MODE_PRIVATE);
	}

	/**
	 * Returns the saved repeat mode; the playlist, the player and finally OFF are used only when
	 * no preference could be read.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode result = loadRepeatPref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (playerService != null) {
				result = playerService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same order as resolveRepeatMode: saved preference, then playlist, then player, then
	 * SEQUENTIAL.
	 */
	private Playlist.PlaylistMode resolveShuffleMode() {
		Playlist.PlaylistMode result = loadShufflePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.playlistMode;
			} else if (playerService != null) {
				result = playerService.getPlaylistMode();
			} else {
				result = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * A missing key yields OFF, so this returns null only when the preferences cannot be opened.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_REPEAT_STATE,
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			result = Playlist.RepeatMode.valueOf(value);
		}
		return result;
	}

	private Playlist.PlaylistMode loadShufflePref() {
		Playlist.PlaylistMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(KEY_SHUFFLE_STATE,
					Playlist.PlaylistMode.SEQUENTIAL.name());
			// Missing keys yield SEQUENTIAL; an unknown stored name makes valueOf throw.
			result = Playlist.PlaylistMode.valueOf(value);
		}
		return result;
	}

	/**
	 * Redraws both indicators from the resolved modes, used after the player connects and after a
	 * playlist arrives.
	 */
	private void updateShuffleIconAndRepeat() {
		updateShuffleIcon(resolveShuffleMode());

		updateRepeatIcon(resolveRepeatMode());
	}

	/**
	 * SHUFFLE colors the indicator with the accent and keeps its drawable; other modes restore the
	 * shuffle drawable and the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SHUFFLE: {
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL: {
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable in accent, ALL_TRACKS uses the plain drawable in
	 * accent, and OFF or any other mode the plain drawable in tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (mode) {
				case OFF: {
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					// This call replaces the filter set just before it, so the accent color is
					// what shows.
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
					repeatButton.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Scrolls to the first visible row saved by saveListPosition, or row 0 if none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current index when
	 * there is a playlist.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItemPosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible NO_POSITION (-1) comes back, and 0 is stored instead.
			if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
				firstVisibleItemPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, firstVisibleItemPosition);
					if (playlist != null) {
						editor.putString(KEY_PLAYER_STATE,
								playlist.playbackState.name());
						editor.putInt(KEY_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls back to the
	 * saved position, and runs a pending autoplay if the player is idle for this screen.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter gets this activity as context, row click listener and context menu creator,
		// plus the row layout.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio348016);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restoring the scroll after each swap keeps the list where the user left it across loads
		// and expansions.
		restoreListPosition();

		// Autoplay needs the player; without it the request stays for onServiceConnected.
		if (playlist != null) {
			if (playerService != null) {
				if (autoPlayTrack >= 0) {
					boolean serviceList = playlist
							.isSameAs(playerService
									.getPlaylist());
					// Plays only when the player is stopped, or paused on another playlist, so a
					// track paused on this playlist is not restarted.
					if (playerService.isStopped() || (playerService.isPaused() && !serviceList)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean serviceList = playlist
							.isSameAs(playerService
									.getPlaylist());
					if (playerService.isStopped() || (playerService.isPaused() && !serviceList)) {
						playTrackAt(0);
					}
				}
				// The pending autoplay is cleared whether it played or not; autoPlayTrack is
				// cleared in its own branch.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist from the four resource arrays and save it
	 * to the cache file; the result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio348016_PlaylistManager.class);
		String assetDirectory = "Audio348016/playlist_2";
		// A playlist with only id, modes and owner is built and published through the manager's
		// static holder before the service is started.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = assetDirectory;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

		expander.playlistMode = resolveShuffleMode();

		expander.repeatMode = resolveRepeatMode();

		expander.ownerClassName = getClass().getName();

		Playlist newPlaylist = expander.build();
		Audio348016_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio348016_track_files);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio348016_track_titles);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio348016_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio348016_track_types);
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		// Tells the manager to write the expanded playlist to PLAYLIST_CACHE_FILENAME, so later
		// starts can load it.
		intent.putExtra(
				"com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);

		// Shows the refresh spinner until the expansion result or an expansion error arrives.
		showRefreshItem();
	}

	/**
	 * Collapses the spinner and forgets any request to show it later.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; before that it only sets
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	// Hands a freshly loaded playlist to the player, keeping its current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both the player and a new playlist; when the player has no playlist the new one is
		// handed over with no index matching.
		if (playerService != null && newPlaylist != null) {
			Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
				// When the player's list does not match this screen's current playlist, the player
				// keeps its track only if the new list isSameAs the player's list.
				if (!serviceList.matches(playlist)) {
					// The player is on an unrelated playlist, so it is left untouched.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The player's own index is kept if it still points at the player's current
					// item; otherwise the current item is found in the new list by item, then by
					// uri.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not found (-1) leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the player's playback state so rows show the live state.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}
			// The player always receives the new list here, with its retry counter reset.
			playerService.setPlaylist(newPlaylist);
			playerService.retryCount = 0;
		}
	}

	/**
	 * Returning to an expandable playlist refreshes ads, then re-expands if the manager last
	 * expanded it, or reloads a saved cache up to one day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio348016_PlaylistManager
					.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistCache(86400000L);
			}
		}
	}

	/**
	 * Inflated view of the track info dialog, set in onCreateDialog and read in onPrepareDialog
	 * and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Registered in onStart for the ringtone service's success and error actions and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager: loaded or expanded playlists replace the local one, a failed
	 * load starts an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stays true only when the player exists and holds no playlist or the one this screen
			// had before; it is worked out before playlist is replaced.
			boolean serviceList = true;
			if ("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// No player, or a player on some other playlist, means the new list is not forced
				// on it below.
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
					serviceList = false;
				}
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.PlaylistMode shuffleMode = resolveShuffleMode();
				Playlist newPlaylist = Audio348016_PlaylistManager
						.getCurrentPlaylist();

				// The loaded list takes the saved repeat and shuffle modes before it is shared
				// with the player and the adapter.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// Shares the list with the player while keeping its track, then shows it,
					// redraws the indicators and saves it back to the cache file.
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIconAndRepeat();
					savePlaylist();
					// playerService is non-null here because serviceList stays true only when a
					// player exists.
					if (serviceList) {
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}

					updatePlaybackUi();

					// Player is paused on this playlist, so blink
					if (playerService != null && isPlayingPlaylist()
							&& playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable cached playlist, so it is built again from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same hand-over as a load, without saving, since the manager saves after
				// expanding; the spinner is hidden afterwards.
				if (playerService == null
						|| playerService.getPlaylist() != null && !playerService.getPlaylist().isSameAs(playlist)) {
					serviceList = false;
				}
				final Playlist.RepeatMode repeatMode = resolveRepeatMode();
				final Playlist.PlaylistMode shuffleMode = resolveShuffleMode();

				Playlist newPlaylist = Audio348016_PlaylistManager
						.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIconAndRepeat();
					if (serviceList) {
						playerService.setPlaylist(playlist);
						playerService.retryCount = 0;
					}
				}
				hideRefreshItem();
			} else if (!"com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev722938.app820717.Audio348016.PlaylistManager.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
				if (error != null) {
					// The status extra must hold a PlaylistStatus name; only ERROR_EXPANDING
					// changes the UI, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors player broadcasts into the controls, but only while the player is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped when the player is on another playlist, so another
			// screen's playback never changes these controls.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
				intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
						0);

				// The state extra must be a PlaybackState name; valueOf throws on null or an
				// unknown value.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and a zeroed position.
					case Preparing:
						if (playerService != null) {
							setTrackTitleText(playerService.getNowPlayingText());
						}
						updateTransportButtons(true);
						hideBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is blanked unless it already shows the no-track text.
					case Stopped:
						resetSeekBar();
						updateTransportButtons(false);
						hideBlink();
						if (statusText != null
								&& !statusText
								.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateTransportButtons(true);
						hideBlink();
						break;
					// Paused shows the play button and blinks the time label.
					case Paused:
						updateTransportButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so their state icons follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the bar and label to the position carried by the broadcast, 0 if absent.
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev722938.app820717.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track text; a stopped player blanks the title unless it
				// already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (playerService != null
						&& playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null
							&& !statusText
							.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitleText(nowPlayingText);
			} else if (!"com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
				// An error message replaces the title text.
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
