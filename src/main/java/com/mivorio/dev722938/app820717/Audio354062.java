/*
 * Runs a playlist screen whose control bar drives a bound AudioService and whose rows can be
 * played, shared, downloaded or set as a ringtone, notification or alarm sound. onStart binds the
 * player and cache services and registers three local broadcast receivers, and onStop undoes each
 * of those steps. A fixed playlist is built from resource arrays in onCreate, while an expandable
 * one is loaded, expanded and saved by Audio354062_PlaylistManager, whose broadcasts let
 * PlaylistManagerReceiver swap in the new list and hand it to the service. Setting a sound goes
 * through a write-settings check, then a storage-permission request, then a SetRingtoneService
 * request, and the pending row is kept in fields across the system dialogs. Track info goes from a
 * loading dialog to a background task to a result dialog, and the shuffle and repeat modes are
 * kept in shared preferences.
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is the click listener for the control buttons and also the PlaylistAdapter's
 * row-click and context-menu source. Service references arrive only through the two
 * ServiceConnection callbacks, so methods that touch audioService or cacheService check for null
 * first. When a service is missing they fall back to local playlist state or to a startService
 * intent.
 */
public class Audio354062
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    /**
     * Ids for the managed dialogs. showDialog(ID_DIALOG_LOADING) makes onPrepareDialog start a
     * track-info fetch. The fetch callback then removes the loading dialog and shows
     * ID_DIALOG_TRACKDATA with the results stored in the trackInfo fields.
     */
    private static final int ID_DIALOG_TRACKDATA = 2;
    private static final int ID_DIALOG_LOADING = 3;
    /**
     * Context-menu group ids. onCreateContextMenu here adds groups 1, 2, 3, 4 and 6, with the row
     * index as the item id. onContextItemSelected dispatches on the group id for these and for the
     * other ids below whenever a menu item carries them.
     */
    private static final int SET_RINGTONE_ITEM = 1;
    private static final int SET_NOTIFICATION_ITEM = 2;
    private static final int SET_ALARM_ITEM = 3;
    private static final int SHARE_ITEM = 4;
    private static final int TRACK_INFO_ITEM = 6;
    private static final int PLAY_ITEM = 11;
    private static final int QUEUE_ITEM = 12;
    private static final int ADD_ITEM = 13;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int CLEAR_ITEM = 18;
    private static final int REMOVE_ITEM = 19;
    /**
     * Storage-permission request codes. When permission is already held, requestSoundPermission's
     * switch matches the same values 1, 2 and 3. When permission has to be asked for,
     * onRequestPermissionsResult matches them. They are also kept in pendingRequestCode while
     * dialogs are open.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult uses it to continue a
     * pending sound request once the user comes back.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), sent as the max-age extra of a playlist load
     * from onCreate and onRestart. onCreate sends 0 instead while track info is shown or being
     * fetched.
     */
    private static final long ONE_DAY = 86400000L;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Starts at -1 and is filled once in onCreate from AppInfo.getNameId. Both share paths pass it
     * to AppInfo.getName to build fallback text when no track text is available.
     */
    int appIndex = -1;
    /**
     * The running track-info task, kept so the loading dialog's cancel listener and onDestroy can
     * cancel it. showTrackInfoAndDialog clears it as soon as results arrive.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * True from the moment the track data dialog is shown until its OK button or a cancel. It is
     * saved across recreation and gates both the content filling in onPrepareDialog and the scroll
     * capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    /**
     * Track data dialog texts. showTrackInfo writes them, onPrepareDialog reads them, and the
     * saved-state bundle carries them across recreation. showTrackInfo sets artist, album and year
     * to empty strings, so after it runs onPrepareDialog hides those three sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. It is zeroed for each newly opened dialog,
     * captured in onSaveInstanceState while the dialog is showing, and reapplied by a posted
     * runnable in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * A live stream's info is fetched only when its uri differs from this value, as tested by
     * isNewHtml. It is restored from the bundle in onCreate and written back under the
     * "LastBad7Html" key in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * The row whose info the loading dialog is fetching. It is saved in the bundle, so a recreated
     * activity restores it in onCreate, and the loading dialog's prepare step starts the fetch
     * again for it.
     */
    AudioItem pendingTrackItem;
    private CacheSyncTask cacheSyncTask;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether a later update may replace or
     * blank the title. It is saved across recreation.
     */
    private String statusText;
    /**
     * Whether the options menu keeps its refresh item. It is true whenever the playlist is
     * expandable, and it is saved so the menu is the same after recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays. It decides whether onStop saves the list and whether onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;
    /**
     * Row index taken from the "AutoPlayTrack" launch extra. The first of onServiceConnected or
     * refreshList that has both a playlist and a service consumes it and sets it back to -1, so it
     * plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, those same two places start row 0 and then clear the flag. onCreate sets it
     * false.
     */
    private boolean playlistPending;
    /**
     * Remembers a request to show refresh progress made before the menu's refresh item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Used to register and unregister the in-app receivers. It is created in onCreate, which runs
     * before onStart needs it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Connection to AudioService. On connect it takes the service object from the binder,
     * refreshes the controls, shares or hands over the playlist, and starts any pending autoplay.
     * On disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast to ServiceBinder. Its serviceReference gives the AudioService
            // instance that the rest of the activity calls directly, without going through
            // intents, for state queries and playlist handover.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Refresh the activity's UI to reflect the current state of the service.
            refreshPlaybackUi();
            // If the service is paused, but the blink handler hasn't started,
            // start it.
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // Playlist handover. If the service holds no list or an empty one, it takes this
            // screen's list. If it holds an equal list, this screen adopts the service's instance,
            // so both share one object and one current index. A different list is left alone, and
            // the service keeps playing it.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null
                        || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Switch to the playlist used by the service
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    // Update the view to use the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Autoplay runs here when the service connects after the playlist exists;
                // refreshList covers the opposite order. Unlike refreshList, this path plays
                // without checking whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistPending = false;
                }
                else if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }
            // The mode icons are redrawn here because the mode getters fall back to the playlist
            // or the service when preferences are unavailable, and both may have just changed.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // audioService keeps its last reference here. Only the flag records that the link is down,
        // and onStart rebinds based on that flag.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Bound in onStart and set to null in onStop. While it is null, download and delete requests
     * go to AudioCacheService through startService intents instead of direct calls.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the cache service is first switched to a shared cache file and then this
     * screen's own cache file is merged in. The two calls are made in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio354062_cache.dat");
        }

        // Besides clearing the flag, this drops the playlist load task reference.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };
    /**
     * Background colour applied to the music controls bar once the toolbar swatch is ready.
     */
    private int swatchColor;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. As a result, onStart never binds
     * the player twice, and onStop unbinds whenever a bind was requested, even if the connection
     * never arrived.
     */
    private boolean bindingPending = false;
    /**
     * Receivers are registered in onStart only while they are null, and onStop unregisters and
     * nulls them. Each registration is therefore paired with exactly one unregistration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes the time
     * blink while playback is paused. It is started on a Paused state, and stopBlinking ends it
     * with the view left visible.
     */
    private BlinkHandler blinkHandler = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reads the position, shows it on the seek bar
     * and time view, and reposts itself only while the service is playing. A pause or stop
     * therefore ends the loop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    String progressText;
                    // A position of -1 means none is available and is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(progress);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    // Only repeat if still playing. If it's paused, stop it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * These flags gate which context-menu actions are added and acted on. All start true; the
     * ringtone entry additionally needs a phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * The sound request in flight: one of the REQUEST_CODE_* values plus the playlist row. Both
     * are set before any permission dialog opens. They are reset to -1 on decline, on cancel, or
     * once a result has been handled.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private static boolean isFirstRun = true;
    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * object.
     */
    private Toast toast = null;
    /**
     * Tints for active controls and for inactive mode indicators. applyThemeColors replaces both
     * from the theme or the swatch.
     */
    private int primaryTextColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    /**
     * The options menu's refresh entry, whose action view is expanded to show progress. It is null
     * when the menu has no such entry or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Created along with the activity on the main thread. Runnables posted to it from task
     * callbacks therefore change dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Screen rotation read in onCreate; -1 until then or if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds share text from the title followed by "(album, artist, year)", leaving out missing
     * parts and their commas. For remote items it then appends the uri, and with no title it falls
     * back to the bare uri. Example: title Song, artist Band, year 1999 and no album give "Song
     * (Band, 1999)". The result is always formatted into listening_to, even when it is empty or
     * the track is null.
     */
    private String describeTrack(AudioItem track) {
        String result = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of album, artist or year is
                // non-empty. A title alone stays bare, with no empty parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote tracks get their address appended after a space.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                result = title;
            } else {
                // With no title, only a non-empty uri is used; otherwise the text stays empty.
                String filename = track.uri;
                if (filename != null && filename.length() > 0) {
                    result = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Sets a sound once storage-write permission is held. The request is stored first, so the
     * dialog buttons and onRequestPermissionsResult know what to finish. Without permission, the
     * code either explains and then requests on OK, or requests directly. With permission, it
     * calls setAsSound at once and clears the pending pair.
     */
    private void requestSoundPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Explain to the user why you need to write to the storage.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission
                            .WRITE_EXTERNAL_STORAGE)) {
                // Get the permission from the user.
                String message =
                        getString(R.string.file_save_permission_request);
                // OK and Cancel share this listener in showPermissionDialog, so it switches on the
                // button. On OK it requests permission with pendingRequestCode, the value stored
                // above.
                DialogInterface.OnClickListener listener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio354062.this,
                                        new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // Cancel and any other button drop the pending request, so a later
                            // result finds nothing to do.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                // Back and a touch outside the dialog drop the pending request too.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        };
                this.showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The literal cases 1, 2 and 3 are the values of REQUEST_CODE_RINGTONE,
            // REQUEST_CODE_NOTIFICATION_SOUND and REQUEST_CODE_ALARM_SOUND, mapped to
            // RingtoneManager types. Any other code sets nothing but still clears the pending
            // pair.
            switch (requestCode) {
                case 1:
                    this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(position, RingtoneManager
                            .TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is complete here, so later callbacks see no pending work.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio354062_PlaylistManager to load the saved playlist file, accepting one no older
     * than the given maximum age. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED actions. It takes the loaded list in the first case and falls back to
     * expansion in the second.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Generate the load intent for the current playlist.
        Intent loadIntent = new Intent("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.action.LOAD",
                null, this, Audio354062_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
                "Audio354062_playlist.json");
        loadIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the track data fields from an item and optional Shoutcast info. Info that is null, or
     * the same reference as ShoutcastInfo.empty(), gives just the title and an empty Shoutcast
     * section. Otherwise the song title is added after a blank line and a status block is built
     * for the Shoutcast section. Artist, album and year are always emptied, and the description
     * comes straight from the item.
     */
    private void showTrackInfo(AudioItem item,
                               ShoutcastInfo info) {
        String itemTitle = item.title;
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = itemTitle;
            trackInfoShoutcast = "";
        } else {
            itemTitle = item.title;
            String progressText = info.getSongTitle();
            String newLine = System.getProperty("line.separator");
            if (progressText.length() > 0) {
                itemTitle += newLine + newLine + progressText;
            }
            trackInfoTitle = itemTitle;
            // Status 0 selects the offline text and any other value the online text. Every
            // following line ends with the platform line separator except the final bitrate line.
            progressText = getString(info.status ==
                            0 ? R.string.metadata_status_offline :
                            R.string.metadata_status_online)
                    + newLine;
            progressText += getString(R.string
                    .metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners) + newLine;
            progressText += getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + newLine;
            progressText += getString(R.string.metadata_max_listeners,
                    info.maxListeners) + newLine;
            progressText += getString(R.string.metadata_bitrate,
                    info.bitrate);
            trackInfoShoutcast = progressText;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shared result path for all the info tasks. It clears the task and the pending item at once,
     * then posts to the handler the swap from loading dialog to data dialog. Posting keeps the
     * dialog work on the main thread whatever thread calls this. The scroll is reset so a newly
     * opened dialog starts at the top.
     */
    private void showTrackInfoAndDialog(final AudioItem item,
                                        final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // Switch to UI thread and complete initialization
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_DIALOG_LOADING);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_DIALOG_TRACKDATA);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, persists it, and
     * optionally shows a toast. Each list is shuffled in SHUFFLE mode. The service list is skipped
     * when it already has the same order as this one, as happens when both fields point at one
     * object. Menu calls pass null and show no toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffle,
                                String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = shuffle;
            if (shuffle == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.playlistMode = shuffle;
            if (shuffle == Playlist.PlaylistMode.SHUFFLE) {
                // Shuffle the service's playlist too, unless it is
                // already shuffled like this one.
                boolean shuffleThis = playlist == null
                        || !serviceList.hasSameOrder(playlist);
                if (shuffleThis) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffle);
        // Stored under PLAYLIST_MODE with commit, which writes before returning.
        // getSavedShuffleMode reads it back through valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the button with the full text colour. SEQUENTIAL, and any other value, also
     * resets the drawable and uses the dimmer indicator colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id
                .indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                case SHUFFLE:
                    button.setColorFilter(primaryTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this list, redraws the icon and persists
     * REPEAT_MODE. The toast appears only for a non-empty message, which the options-menu path
     * never passes.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both ending
     * in the full text colour. OFF and unknown values use the plain drawable in the indicator
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicator = (ImageView) findViewById(R.id
                .indicator_repeat);
        if (indicator != null) {
            switch (repeat) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTextColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R
                            .drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons get the same click listener, so callers switch on the button id. The cancel
     * listener covers back and outside touches, which fire no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener
                                              listener,
                                      DialogInterface.OnCancelListener
                                              cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The play and pause buttons are shown one at a time. Pause appears only when playing is true
     * and the service holds this screen's list; play appears otherwise. The buttons are looked up
     * on first use and then cached.
     */
    private void updatePlaybackControls(boolean playing) {
        // Switch the buttons
        boolean playingCurrentPlaylist = playing
                && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the shared navigation helper whether a parent screen can be reached under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent
                (this, "material");
    }

    /**
     * Fixed type and title strings that the base class uses for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio354062_activity_title);
    }

    /**
     * This screen asks the base class for no custom window colour and does not present itself as a
     * detail screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file existing at the path
     * the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Null is never new. Any other string is new unless it equals lastBadHtml; a null lastBadHtml
     * makes every non-null string new.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = html != null
                && !html.equals(lastBadHtml);
        return (isNew);
    }

    /**
     * Empty or null messages are ignored. The toast is created on first use with empty text and
     * refilled on each call.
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
     * Explains why access is needed and, on OK, opens the system screen that grants this package
     * write-settings access, with request code 50. onActivityResult then checks again and
     * continues to the storage step. Cancel, other buttons and back clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                    android.content.DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings
                                .ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme tells the settings screen which app the access is
                        // for.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                        startActivityForResult(intent, Audio354062.REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Hands a newly loaded list to the service while keeping the service's current track selected.
     * If the service list matches neither this screen's list nor the new one, the method returns
     * and the service keeps its own list. Otherwise the index is carried over, the service's
     * playback state copied, and the new list set with retries reset. When the service has no
     * list, the new one is set directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new list.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Sets the primary and indicator colours and tints the controls. Any argument other than -1 is
     * taken as the text colour; with -1 and no toolbar theme, the previous colour stays. When a
     * theme exists, the indicator colour is the theme's inactive variant of the text colour;
     * otherwise it equals the text colour.
     */
    private void applyThemeColors(int alternateColor) {
        // -1 means the text color comes from the toolbar theme.
        int theme = ThemeUtils.resolveThemeResId(this, R.attr
                .toolbar_theme);
        if (alternateColor == -1) {
            if (theme != 0) {
                int defaultColor = ThemeUtils.getTextColor(
                        ThemeUtils.createTheme(this, theme));
                primaryTextColor = defaultColor;
            }
        } else {
            primaryTextColor = alternateColor;
        }
        indicatorColor = primaryTextColor;
        if (theme != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createTheme(this, theme), primaryTextColor);
        }
        // Play, pause, prev, next and both time texts use the text colour. The shuffle and repeat
        // indicators start in the indicator colour, which updateShuffleIcon and updateRepeatIcon
        // later adjust by mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode
                    .SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTextColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode
                    .SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode
                    .SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid row with an
     * item, not a live stream, and for ringtones a phone. Each failure shows a long toast. Success
     * hands the item, the playlist folder and the sound type to SetRingtoneService.
     * SetRingtoneReceiver gets that service's broadcasts and shows nothing for them.
     */
    private void setAsSound(int position, int soundType) {
        // Setting a sound needs external storage.
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem selItem = null;
                if (playlist.isValidIndex(position)) {
                    selItem = playlist.getItem(position);
                }
                if (selItem != null) {
                    // Live streams cannot be set as a sound. The toast names the sound type
                    // through getTypeLabel.
                    if (selItem.type.isLiveStream()) {
                        String soundTypeLabel = getTypeLabel(soundType);
                        String invalidText = getString(R
                                .string.unable_to_set_live_stream, soundTypeLabel);
                        Toast invalidToast = Toast.makeText
                                (Audio354062.this, invalidText,
                                Toast
                                        .LENGTH_LONG);
                        invalidToast.show();
                    } else if (!hasPhone() && soundType == RingtoneManager
                            .TYPE_RINGTONE) {
                        // Setting ringtone on devices with no phone.
                        Toast invalidToast = Toast.makeText
                                (Audio354062.this, R
                                        .string.unable_to_set_ringtone_on_wifi,
                                Toast
                                        .LENGTH_LONG);
                        invalidToast.show();
                    } else {
                        // Let SetRingtoneService set the sound.
                        Intent intent = new Intent(Audio354062.this,
                                SetRingtoneService.class);
                        // The folder goes along with the item so the service can locate an
                        // asset-relative uri.
                        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", selItem);
                        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", playlist
                                .folder);
                        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast errorToast = Toast.makeText
                            (Audio354062.this, R
                                            .string.error_could_not_get_selected_item,
                                    Toast
                                    .LENGTH_LONG);
                    errorToast.show();
                }
            } else {
                Toast errorToast = Toast.makeText
                        (Audio354062.this, R
                                        .string.error_no_playlist,
                                Toast
                                .LENGTH_LONG);
                errorToast.show();
            }
        } else {
            String soundTypeLabel = getTypeLabel(soundType);
            Toast.makeText(Audio354062.this, getString(R.string
                    .unable_to_set_no_external_storage, soundTypeLabel), Toast
                    .LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time view on first use. If the view cannot be found, the text is dropped.
     */
    private void setTotalTimeText(String progressText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(progressText);
        }
    }

    /**
     * Selects and plays a row. It sets the playlist's current index, takes the item from the
     * adapter, hands the list to the service and sends a play intent with the index. Without a
     * service or an adapter item, only the index changes. If not yet bound, it binds with the same
     * intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int index) {
        // Get the audio item to play.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = null;
        if (adapter != null) {
            itemToPlay = (AudioItem) adapter.getItem(index);
        }
        if (itemToPlay != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService
                        .getPlayAction(), null,
                        this, audioService
                        .getClass());
                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX",
                        index);
                startService(playIntent);
                // Forces the title view to be looked up again on the next setTitleText.
                titleView = null;
                // If not already bound, bind to it.
                if (!serviceBound) {
                    bindingPending = true;
                    // bindingPending stops onStart from binding a second time before the
                    // connection arrives.
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Looks up the elapsed-time view on first use. stopBlinking and the blink runnable also rely
     * on this cached view, and both do nothing while it is still null.
     */
    private void setCurrentTimeText(String progressText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id
                    .time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(progressText);
        }
    }

    /**
     * Returns "audio_event": the lowercased type name followed by a suffix.
     */
    private static String getEventName() {
        String eventName = "Audio"
                .toLowerCase() + "_event";
        return (eventName);
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException;
     * the callers in this class pass only the three mapped types.
     */
    private String getTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * Records the text in statusText even when no title view exists, so later checks and saved
     * state still see it.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the track resource arrays. An expander
     * with id, modes and owner, but no tracks added, becomes the static current playlist before
     * startService is called. The intent carries the four array resource ids, the file name and
     * the save-after-expanding flag. Refresh progress is shown until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void startPlaylistExpand() {
        // Start expanding the playlist
        Intent expandIntent = new Intent("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio354062_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.id = "Audio354062/playlist_18";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio354062_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio354062_track_files);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio354062_track_titles);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio354062_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio354062_track_types);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
                "Audio354062_playlist.json");
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the adapter, creating the adapter on first use, and then restores
     * the saved scroll position. Autoplay runs only when the service is stopped, or paused on a
     * different list. A service playing or paused on this list suppresses it, and the request is
     * cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio354062));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the previous scroll position
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean servicePlaying = playlist.isSameAs(serviceList);
                    // Parsed as isStopped() || (isPaused() && !servicePlaying): a stopped service
                    // always plays, and a paused one plays only if its list differs from this one.
                    if (audioService.isStopped()
                            || audioService.isPaused() && (!servicePlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playlistPending = false;
                } else if (playlistPending) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean servicePlaying = playlist.isSameAs(serviceList);
                    if (audioService.isStopped()
                            || audioService.isPaused() && (!servicePlaying)) {
                        playTrack(0);
                    }
                    playlistPending = false;
                }
            }
        }
    }

    /**
     * Named preference file shared by the shuffle and repeat settings. Mode 0 is the value of
     * Context.MODE_PRIVATE.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences prefs =
                getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", 0);
        return prefs;
    }

    /**
     * The saved preference wins. Because getString defaults to OFF, the saved value is non-null
     * whenever preferences exist. The playlist, service and OFF fallbacks therefore apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = getSavedRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same precedence as getRepeatMode: saved preference, then this playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffle = getSavedShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.playlistMode;
            } else if (audioService != null) {
                shuffle = audioService.getPlaylistMode();
            } else {
                shuffle = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeat = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeat =
                    Playlist.RepeatMode.valueOf(repeatString);
        }
        return repeat;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode name.
     */
    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode shuffle = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs
                    .getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffle = Playlist.PlaylistMode.valueOf(shuffleString);
        }
        return shuffle;
    }

    /**
     * The scroll position lives in this activity's own preferences from getPreferences, separate
     * from the named mode file. A missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt
                    ("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition
                        (firstVisibleIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, together with the list's playback state name and current
     * index. The find call returns -1 when no row is fully visible, and that is stored as 0.
     * Nothing is written before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int fullyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (fullyVisibleIndex == -1) {
                fullyVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            fullyVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list equal to this screen's, whatever the playback state. It
     * decides whether controls act on the service and whether service broadcasts apply here.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 on, each app needs write-settings access granted separately, so it is checked.
     * On earlier versions it is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Does the device have a phone?
     *
     * @return true if the device has a phone or the telephony service
     * isn't available, false otherwise.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only storage and every other state return false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With no menu item yet, the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears any remembered request whether or not the item exists.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this list, it sets range and position from the service, and fills the title only if
     * none is shown or it reads no_track. It then starts polling if playing and attaches the seek
     * listener. Otherwise everything is reset to an idle state: 0:00 times, the no_track title,
     * and redrawn rows.
     */
    private void refreshPlaybackUi() {
        // The seek bar is found again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null
                    && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is replaced only when nothing meaningful is shown. A live title
                    // set by a broadcast therefore survives a refresh.
                    if (titleView == null ||
                            statusText == null ||
                            statusText
                                    .equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTitleText(trackTitle);
                    }
                    String progressText = "0:00";
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(
                                progress);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressText);
                    // A duration of -1 is shown as 0:00 for the total.
                    max = audioService.getDuration();
                    if (max != -1) {
                        progressText = TimeFormatter.format(max);
                    } else {
                        progressText = "0:00";
                    }
                    setTotalTimeText(progressText);
                    // Polling starts one second later and keeps itself going only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only on this screen's list. setProgress calls
                        // made from code arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlaybackControls(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled so it cannot be dragged, and the blinking is
                // stopped with the time visible.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlaybackControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets the static current playlist and sends a SAVE request for the playlist file. The
     * receiver ignores the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        // Generate the intent for the current playlist.
        Intent saveIntent = new Intent("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.action.SAVE",
                null, this, Audio354062_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
                "Audio354062_playlist.json");
        Audio354062_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing until the time view has been found. Otherwise it stops the handler and leaves
     * the view visible, even if it was stopped mid-blink.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative row indexes are ignored.
     */
    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex >= 0) {
            // Play the selected track.
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the row index and group ids the action. The track info entry appears only for
     * a row that has an item, and the ringtone entry only on devices with a phone. An invalid
     * index or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Add track info menu item
                menu.add(TRACK_INFO_ITEM, index, 0, R.string
                        .audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(SET_RINGTONE_ITEM, index, 0, R.string
                        .audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION_ITEM, index, 0, R.string
                        .audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM_ITEM, index, 0, R.string
                        .audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_ITEM, index, 0, R.string
                        .audio_context_menu_share);
            }
        }
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        String[] parentClassNames = res.getStringArray(R
                .array.activity_000_classes);
        return (parentClassNames);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means none, and the controls background is left as is. The suggested text
     * colour goes to applyThemeColors, where -1 likewise means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int lightMutedSwatchColor, int
            suggestedTextColor) {
        if (lightMutedSwatchColor != -1) {
            swatchColor = lightMutedSwatchColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(suggestedTextColor);
    }

    /**
     * The settings screen's result code is not used; write access is checked again instead. If
     * access is granted and a request is pending, the flow restarts at the storage-permission
     * step. If it is not granted, the request is dropped. Every request code still reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (this.canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingPosition != -1) {
                        requestSoundPermission(pendingRequestCode,
                                pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar clicks by view id. A null view or an unmatched id does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this list to the service and starts the list's current row, or row 0
                // when there is no list, with player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService
                            .getPlayAction(), null,
                            this, audioService
                            .getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX",
                            index);
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
                            0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this list. Otherwise they
                // just move this list's selection and redraw the rows, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    Intent newIntent = new Intent(audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(newIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText
                                (Audio354062.this, R
                                                .string.error_no_playlist,
                                        Toast
                                        .LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent newIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(newIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText
                                (Audio354062.this, R
                                                .string.error_no_playlist,
                                        Toast
                                        .LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (playlistMode ==
                        Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string
                                    .audio_shuffle_is_on));
                } else {
                    setShuffleMode
                            (Playlist.PlaylistMode.SEQUENTIAL,
                                    getString(R.string
                                            .audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a toast
                // naming each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode
                                (Playlist.RepeatMode.ONE_TRACK, getString
                                        (R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode
                                (Playlist.RepeatMode.ALL_TRACKS, getString
                                        (R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode
                                (Playlist.RepeatMode.OFF,
                                        getString(R.string
                                                .repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the playlist row and the group id is the action, as set in
     * onCreateContextMenu. An id of -1 and any unknown group are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // True unless the superclass returns otherwise. Every group handled below counts as
        // consumed, even when it does nothing for a missing playlist or item.
        boolean result = true;
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Only records the row and shows the loading dialog. onPrepareDialog starts the
                // actual fetch for pendingTrackItem.
                case TRACK_INFO_ITEM:
                    if (playlist != null) {
                        final AudioItem trackInfoItem =
                                playlist.getItem(position);
                        if (trackInfoItem != null) {
                            pendingTrackItem = trackInfoItem;
                            showDialog(ID_DIALOG_LOADING);
                        }
                    }
                    break;
                // Each sound action needs write-settings access first, then storage permission,
                // then setAsSound. The requested row travels in pendingPosition through any
                // dialogs and the settings screen.
                case SET_RINGTONE_ITEM:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_RINGTONE,
                                    position);
                        } else {
                            requestWriteSettingsPermission
                                    (REQUEST_CODE_RINGTONE,
                                    position);
                        }
                    }
                    break;
                case SET_NOTIFICATION_ITEM:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_NOTIFICATION_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission
                                    (REQUEST_CODE_NOTIFICATION_SOUND,
                                    position);
                        }
                    }
                    break;
                case SET_ALARM_ITEM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(REQUEST_CODE_ALARM_SOUND,
                                    position);
                        } else {
                            requestWriteSettingsPermission
                                    (REQUEST_CODE_ALARM_SOUND, position);
                        }
                    }
                    break;
                // Builds plain-text share text from describeTrack, using the app name when that
                // text is empty, and sends it as ACTION_SEND. A missing playlist or item shows a
                // long toast instead.
                case SHARE_ITEM:
                    if (shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem =
                                    playlist.getItem(position);
                            if (selectedItem != null) {
                                shareText = describeTrack(selectedItem);
                                if (shareText.length() == 0) {
                                    String appTitle =
                                            AppInfo.getName(this,
                                                    appIndex);
                                    shareText =
                                            getString(R.string.listening_to,
                                                    appTitle);
                                }
                                shareIntent = new Intent(android.content.Intent
                                        .ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent
                                        .EXTRA_TEXT, shareText);
                            } else {
                                Toast toast = Toast.makeText
                                        (Audio354062.this, R
                                                        .string.error_could_not_get_selected_item,
                                                Toast
                                                .LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText
                                    (Audio354062.this, R
                                                    .string.error_no_playlist,
                                            Toast
                                            .LENGTH_LONG);
                            toast.show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // With a bound cache service, cancels the row's download; with none, nothing
                // happens.
                case ADD_ITEM:
                    if (cacheService != null && playlist != null) {
                        AudioItem addItem = playlist.getItem(position);
                        if (addItem != null) {
                            cacheService.cancelDownload(addItem.uri);
                        }
                    }
                    break;
                // Only downloadable, non-live rows are queued. A bound cache service downloads at
                // once; otherwise a DOWNLOAD intent with AUTOPLAY false starts the cache service.
                case QUEUE_ITEM:
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(position);
                        if (queueItem != null && queueItem.isDownloadable()
                                && !queueItem.type.isLiveStream()) {
                            Intent intent = null;
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", queueItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadFile(queueItem.uri);
                            }
                            if (intent != null) {
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deletes the row's cached data, directly or through a DELETE intent when the
                // cache service is not bound.
                case REMOVE_ITEM:
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(position);
                        if (removeItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService
                                                .class);
                                intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                        removeItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(removeItem.uri);
                            }
                        }
                    }
                    break;
                // Downloads a non-live, downloadable row and plays it afterwards. A PLAY intent
                // for AudioService carries the row, playlist id, manager prefix, title and a
                // playlist-reload pending intent. It is wrapped in a PendingIntent and given to
                // the cache download.
                case PLAY_ITEM:
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable()) {
                            boolean isLive = playItem.type.isLiveStream();
                            if (!isLive) {
                                // Get a random request ID for the pending intent
                                int requestId = RequestCodes.next();
                                Intent play = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
                                        null, this, AudioService
                                        .class);
                                play.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX",
                                        position);
                                play.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
                                        0);
                                if (playlist != null) {
                                    play.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                play.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio354062_PlaylistManager.getPrefix());
                                String playItemTitle = playItem.title;
                                if (playItemTitle != null && !playItemTitle.isEmpty()) {
                                    play.putExtra("com.mivorio.dev722938.app820717.extra.TITLE",
                                            playItemTitle);
                                }
                                // Add an extra to specify the playlist load intent
                                // to use to load the playlist.
                                Intent loadIntent =
                                        Audio354062_PlaylistManager.buildLoadIntent(
                                                this,
                                                "Audio354062_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next(). PendingIntents with equal intents and equal
                                // request codes are treated as one, and extras do not count in
                                // that comparison.
                                PendingIntent loadPendingIntent =
                                        PendingIntent.getService(
                                                this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0);
                                play
                                        .putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                                                loadPendingIntent);
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(
                                                this,
                                                requestId,
                                                play,
                                                0);
                                if (pendingIntent != null) {
                                    // Once it's downloaded, the pending intent
                                    // starts playing it.
                                    if (cacheService != null) {
                                        cacheService.startDownload(
                                                playItem.uri,
                                                false,
                                                true,
                                                pendingIntent);
                                    } else {
                                        // Without a bound cache service, the same request goes
                                        // through a DOWNLOAD intent with AUTOPLAY true and the
                                        // pending intent as AUTOPLAY_INTENT.
                                        Intent intent = new Intent
                                                ("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                                playItem.uri);
                                        intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast toast = Toast.makeText
                                            (this, R
                                                            .string
                                                            .error_unable_to_start_audio_service,
                                                    Toast
                                                    .LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Play the selected track.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Stop and pause act only when the service holds this list and the row is its
                // current one. Retries and auto resume are reset before the intent is sent.
                case STOP_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist;
                        Playlist serviceList =
                                audioService.getPlaylist();
                        samePlaylist = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                case PAUSE_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist;
                        Playlist serviceList =
                                audioService.getPlaylist();
                        samePlaylist = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pause);
                        }
                    }
                    break;
                // Rewinds the service when this row is the current track of the shared list. It
                // sets the row's cached size to 0 when the cache service is bound. The rows are
                // redrawn when either happened.
                case CLEAR_ITEM: {
                    boolean cleared = false;
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist;
                        Playlist serviceList =
                                audioService.getPlaylist();
                        samePlaylist = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position);
                        if (samePlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(
                                        playlist.getUri(position),
                                        0);
                            }
                            cleared = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(
                                    playlist.getUri(position),
                                    0);
                            cleared = true;
                        }
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return (result);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: the controls stub is inflated, click listeners wired, the list view and
        // layout manager created, and saved state restored. Launch extras are read next, then the
        // playlist source is chosen. Volume stream, ad, rotation and theme colours follow.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio354062_activity_title);
        // The controls layout is inflated into the stub. NO_ID as the inflated id keeps the ids
        // from the inflated layout, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        ImageButton button = (ImageButton) findViewById(R.id
                .prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id
                .indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id
                .indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field because the scroll position is saved and restored through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIndex == -1) {
            appIndex = AppInfo.getNameId(this);
        }
        boolean downloadTrackInfo = false;
        // Restores dialog, status and refresh state. A restored pendingTrackItem means a fetch was
        // in progress, and that also makes the playlist load below use max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.
                    getBoolean("ShowingTrackInfo",
                            false);
            lastBadHtml = savedInstanceState.
                    getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                downloadTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.
                    getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.
                    getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.
                    getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.
                    getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is shown again only when a status was saved.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Process any extras that were passed in as the parameter.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playlistPending = false;
        // When the manager is idle, an expandable list is loaded from the saved file.
        // Otherwise the list is built straight from the resource arrays and shown.
        if (!Audio354062_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.
                    isExpandable(this, R.array
                                    .Audio354062_track_types,
                            R.array
                                    .Audio354062_track_files);
            // An expandable list is loaded from the saved file with a one-day max age, or with 0
            // while track info is shown or being fetched. A fixed list is built here from the four
            // resource arrays, with the saved modes, and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                if (!showingTrackInfo &&
                        (!downloadTrackInfo)) {
                    startPlaylistLoad(ONE_DAY);
                } else {
                    startPlaylistLoad(0);
                }
            } else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Audio354062/playlist_18";
                expander = expander.addTracks(this, R.array
                                .Audio354062_track_files, R.array
                                .Audio354062_track_titles,
                        R.array.Audio354062_track_descriptions,
                        R.array.Audio354062_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already loading or expanding. On a fresh start, expandability is
            // computed here; progress shows only while it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this, R.array
                                        .Audio354062_track_types,
                                R.array
                                        .Audio354062_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show progress while the playlist manager is still busy.
            boolean showLoader =
                    Audio354062_PlaylistManager.isExpanding(this);
            if (showLoader) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the text colours from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The loading dialog is an indeterminate progress dialog;
     * cancelling it stops the task and removes the dialog. The data dialog inflates trackInfoView,
     * which onPrepareDialog and onSaveInstanceState both use. Its OK button and a cancel each
     * clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progress;
        switch (id) {
            case ID_DIALOG_LOADING:
                progress = new ProgressDialog(this);
                dialog = progress;
                String msg = getString(R.string.getting_track_info);
                progress.setMessage(msg);
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the cached dialog, so the next showDialog builds a
                        // fresh one. This happens only when a task was running.
                        if (trackInfoTask != null) {
                            // Cancel it
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(ID_DIALOG_LOADING);
                        }
                    }

                });
                break;
            case ID_DIALOG_TRACKDATA:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout
                                .audio_track_info, null);
                android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string
                                .track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick
                                            (DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = builder;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * Inflates the options menu and either pins share as an always-shown action or removes it. The
     * refresh item is kept only when needRefreshAction is set, and any progress request that
     * arrived before the menu existed is replayed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu
                    .findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem
                        .SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem
                            .SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable
                            .ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                .contentAdLayout));
    }

    /**
     * Cancels the running info task and drops the pending item and the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items. Any item that leaves result false also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Saves the scroll position before asking for a rebuild, so refreshList can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                // Reload the playlist.
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string
                                .no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode
                        .SEQUENTIAL, null);
                break;
            // Repeat items act only when a playlist exists. The shuffle items above act without
            // one and leave result false.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode
                            (Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode
                            (Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode
                            (Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing text, unless it is the no_track string,
            // followed by the remote address. Next comes the description of this list's current
            // row, and last the app name.
            case R.id.share:
                String shareText = "";
                Intent shareIntent = null;
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get the name of the track that's playing
                    String trackTitle =
                            audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0
                            && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem =
                            audioService.getCurrentItem();
                    if (trackItem != null &&
                            trackItem.isRemote()) {
                        // Append the track's address.
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    // Append the track title and album.
                    shareText = describeTrack(currentItem);
                }
                if (shareText.length() == 0) {
                    String appTitle =
                            AppInfo.getName(this, appIndex);
                    shareText =
                            getString(R.string.listening_to, appTitle);
                }
                shareIntent = new Intent(android.content
                        .Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent
                        .EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService
                            .getStopAction(), null, this,
                            audioService
                                    .getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Saves the scroll position and current track on every pause. retainingInstance is cleared
     * here and set again only when an instance is retained.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Refreshes dialog content each time a dialog is shown. For track data, each section's
     * heading, separator line and text are shown together when its value is non-empty and hidden
     * together otherwise. For loading, it starts the fetch that fits the pending item, or removes
     * the dialog when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_DIALOG_TRACKDATA:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView
                            .findViewById
                                    (R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        String titleText = trackInfoTitle;
                        if (titleText == null || titleText.
                                length() == 0) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(titleText);
                    }
                    View headingView = trackInfoView
                            .findViewById(R.id
                                    .artist_heading);
                    View lineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id
                                    .artist_text);
                    if (trackInfoArtist != null
                            &&
                            trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View
                                            .VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText
                                    (trackInfoArtist);
                            textView.setVisibility
                                    (View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility
                                    (View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id
                                    .album_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id
                                    .album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View
                                            .VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText
                                    (trackInfoAlbum);
                            textView.setVisibility
                                    (View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility
                                    (View.GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View
                                            .VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText
                                    (trackInfoYear);
                            textView.setVisibility
                                    (View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View
                                    .GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View
                                    .GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id
                                    .shoutcast_heading);
                    lineView = trackInfoView
                            .findViewById(R.id
                                    .shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View
                                            .VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText
                                    (trackInfoShoutcast);
                            textView.setVisibility
                                    (View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View
                                    .GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View
                                    .GONE);
                        }
                    }
                    headingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    lineView = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View
                                            .VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility
                                    (View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText
                                    (trackInfoDescription);
                            textView.setVisibility
                                    (View.VISIBLE);
                            // The saved scroll is applied in a runnable posted to the scroll view,
                            // so it runs after the current round of dialog setup.
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                finalScrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView
                                    .setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View
                                    .GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View
                                    .GONE);
                        }
                    }
                }
                break;
            case ID_DIALOG_LOADING:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    // For live streams, info is fetched with the Callbacks task only when the uri
                    // differs from lastBadHtml. An error is turned into empty info, so the dialog
                    // still opens. A uri equal to lastBadHtml opens the dialog at once with empty
                    // info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            Callbacks.Callback callbacks =
                                    new Callbacks.Callback() {
                                        @Override
                                        public void onResult(ShoutcastInfo info) {
                                            showTrackInfoAndDialog(item, info);
                                        }

                                        @Override
                                        public void onError(String text, int code) {
                                            onResult(ShoutcastInfo.empty());
                                        }
                                    };
                            Callbacks shoutcastTask =
                                    new Callbacks(callbacks);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(item.uri);
                        } else {
                            showTrackInfoAndDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // For files and assets, the listener does not read the TrackInfo it
                        // receives and opens the dialog with empty Shoutcast info. Only the title
                        // and description appear.
                        TrackInfoListener callbacks =
                                new TrackInfoListener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo info) {
                                        showTrackInfoAndDialog(item, ShoutcastInfo.empty());
                                    }
                                };
                        // Assets are opened through the AssetManager, with the playlist folder as
                        // prefix when one is set. Example: folder music and uri a.mp3 give
                        // music/a.mp3.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            trackInfoTask = task;
                            AssetFileDescriptor fd;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                fd = getAssets().openFd(filename);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Handle by removing the progress dialog.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(ID_DIALOG_LOADING);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read from their uri by FileInfoLoader.
                            FileInfoLoader localTask =
                                    new FileInfoLoader(callbacks);
                            trackInfoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example after a recreation with nothing to fetch,
                    // the loading dialog is removed.
                    if (handler !=
                            null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(ID_DIALOG_LOADING);
                            }

                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the correct repeat mode and shuffle mode if set.
        MenuItem item = menu
                .findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.shuffle_mode_on;
                if (getShuffleMode() ==
                        Playlist.PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                if (repeatMode ==
                        Playlist.RepeatMode.ONE_TRACK) {
                    itemId = R.id.repeat_mode_single;
                } else if (repeatMode ==
                        Playlist.RepeatMode.ALL_TRACKS) {
                    itemId =
                            R.id.repeat_mode_all;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        boolean shown = super.onPrepareOptionsMenu(menu);
        return (shown);
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[],
     * int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request
     * interaction
     * with the user is interrupted. In this case you will receive empty
     * permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link
     *                     #requestPermissions(String[],
     *                     int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding
     *                     permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant on a sound code calls setAsSound with the stored row. An empty result array, as
        // from an interrupted request, counts as a denial. Unknown codes go to the superclass, and
        // the pending pair is cleared in every case.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists coming back from the background: an EXPANDED status starts a new
     * expansion, and SAVED starts a load with a one-day max age. Other statuses do nothing. The ad
     * is refreshed too.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Expand or reload the playlist depending on its status.
            PlaylistStatus status = Audio354062_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Refresh the list
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(ONE_DAY);
            }
        }
    }

    /**
     * This method is called after onStart() when the activity is
     * being re-initialized from a previously saved state,
     * given here in savedInstanceState.
     * Most implementations will simply use onCreate(Bundle) to
     * restore their state, but it is sometimes convenient to
     * do it here after all of the initialization has been done
     * or to allow subclasses to decide whether to use your default
     * implementation. The default implementation of this method
     * performs a restore of any view state that had previously
     * been frozen by onSaveInstanceState(Bundle).
     * This method is called between onStart() and onPostCreate(Bundle).
     *
     * @param savedInstanceState the data most recently supplied in
     *                           onSaveInstanceState(Bundle).
     * @see #onCreate
     * @see #onPostCreate
     * @see #onResume
     * @see #onSaveInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained; onPause clears the flag.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Stores the track-info state. The scroll position is read from the dialog's scroll view only
     * while the dialog is showing, so otherwise onCreate restores 0. pendingTrackItem is written
     * only when set, leaving the key absent otherwise. The other values are written even when
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // Save the scroll view position
        if (showingTrackInfo && trackInfoView != null) {
            View nestedScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (nestedScrollView != null) {
                trackInfoScrollY = nestedScrollView.getScrollY();
                outState.putInt
                        ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText",
                statusText);
    }

    /**
     * Binds the player service once, guarded by both flags, with a START action. Binds the cache
     * service on every start and registers the three receivers. Finally refreshes the controls
     * from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent startIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio354062.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver filter lists the actions its onReceive compares against.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver
                        (audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter
                            ("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter
                    .addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver
                        (setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter
                    .addAction("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter
                    .addAction("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter
                    .addAction("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter
                    .addAction("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver
                        (playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Brings the controls up to date before any broadcast or connection callback arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, and cancels the
     * cache sync. Then unbinds both services, unregisters the receivers and stops blinking.
     * Finally drops cached views, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audio354062_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived.
        if (serviceBound || bindingPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingPending = false;
        }
        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * screen's list. All other broadcasts are dropped at the first check.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                String progressText;
                // The STATE extra must name a PlaybackState. valueOf throws for a missing or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        progressText = "0:00";
                        setCurrentTimeText(progressText);
                        // Switch the buttons
                        updatePlaybackControls(false);
                        stopBlinking();
                        if (statusText != null
                                &&
                                !statusText.equals(getString(R
                                        .string.no_track))) {
                            String titleText = "";
                            setTitleText(titleText);
                        }
                        break;
                    case Playing:
                        // Set the pause button and start the time in
                        // the progress view.
                        refreshPlaybackUi();
                        updatePlaybackControls(true);
                        stopBlinking();
                        break;
                    // Preparing shows the service's now-playing text and the pause button, with
                    // the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title =
                                    audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        // Switch the buttons
                        updatePlaybackControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        progressText = "0:00";
                        setCurrentTimeText(progressText);
                        break;
                    // Paused shows play and starts the time blinking until a later state calls
                    // stopBlinking.
                    case Paused:
                        // Switch the buttons
                        updatePlaybackControls(false);
                        // Start the blinking time in the progress view.
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    default:
                        break;
                }
                // Make sure the correct icons are shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position broadcasts update the bar only after it has been looked up. A missing
                // extra reads as 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent
                                    .getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String progressText =
                            TimeFormatter.format(seekPosition);
                    setCurrentTimeText(progressText);
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // Check for Now Playing
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. With a stopped service, the text is blanked unless
                // the title already reads no_track.
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state =
                            audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped
                            &&
                            statusText != null &&
                            !statusText
                                    .equals(getString(R
                                            .string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to update when the track changes.
            } else if ("com.mivorio.dev722938.app820717.broadcast.ERROR"
                    .equals(action)) {
                String errorMessage =
                        intent
                                .getStringExtra
                                        ("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                // Error messages replace the title; a broadcast without a message changes nothing.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // The sound was set; nothing to update.
            } else if ("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Errors are not shown here.
            }
        }
    }

    /**
     * Takes playlists delivered by the playlist manager through its static current playlist, and
     * handles the manager's other status broadcasts.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service only gets the new playlist if it has none
                // or is already using this view's playlist.
                Playlist serviceList =
                        audioService == null ? null : audioService.getPlaylist();
                // Computed before playlist is replaced, so it compares the service list with the
                // old list. It is true when the service has no list or uses the old one.
                boolean samePlaylist = audioService != null && (serviceList == null || serviceList
                        .isSameAs(playlist));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.PlaylistMode shuffleMode =
                        getShuffleMode();
                Playlist serializedList = Audio354062_PlaylistManager.getCurrentPlaylist();
                // The loaded list takes the saved modes, is synced with the service, shown, and
                // saved back. The service gets it again when it had no list or the old one. Then
                // the controls and the pause blinking are refreshed.
                if (serializedList != null) {
                    playlist = serializedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // If the service is paused, but the blink handler hasn't started,
                    // start it.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist from the resources instead.
                startPlaylistExpand();
            } else if ("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The service only gets the new playlist if it has none
                // or is already using this view's playlist.
                Playlist serviceList =
                        audioService == null ? null : audioService.getPlaylist();
                boolean samePlaylist = audioService != null && (serviceList == null || serviceList
                        .isSameAs(playlist));
                Playlist.RepeatMode repeatMode =
                        getRepeatMode();
                Playlist.PlaylistMode shuffleMode =
                        getShuffleMode();
                Playlist serializedList = Audio354062_PlaylistManager.getCurrentPlaylist();
                // Same swap as for PLAYLIST_LOADED, but without saving or refreshing the controls.
                // Progress is hidden whether or not a list arrived.
                if (serializedList != null) {
                    playlist = serializedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev722938.app820717.Audio354062.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Process the error.
                String statusText =
                        intent
                                .getStringExtra
                                        ("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect, which is hiding progress.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * A background pass over the playlist that reconciles cache index states with files on disk
     * and with the player. onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Void, Boolean> {

        /**
         * Brings the cache index states of the playlist's items in line
         * with the cached files and with what the player is doing.
         *
         * @return True if any cache state was changed.
         */
        protected Boolean doInBackground(Object... params) {
            // The loops stop early when the task is cancelled, and the changes made so far are
            // kept.
            boolean dataWasChanged = false;
            if (playlist != null && cacheService != null) {
                // A cached entry counts only when this preference is true and its file exists.
                // With the preference false, cached is false for every row.
                boolean deleteAfterPlayed = NetworkPrefs
                        .isOfflinePlaybackAllowed();
                boolean forwardCueing = NetworkPrefs.isQueuedDownloadAllowed();
                if (audioService != null) {
                    Playlist serviceList =
                            audioService.getPlaylist();
                    boolean onSameList = playlist.isSameAs(serviceList);
                    // An empty item stands for the current row when the service plays another
                    // list, so no row counts as current.
                    AudioItem currentItem = onSameList
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    for (int ndx = 0; ndx < size && !isCancelled(); ++ndx) {
                        AudioItem compareItem = playlist.getItem(ndx);
                        if (compareItem != null) {
                            // If in the cache index, get the item's
                            // cache state.
                            String compareURI = compareItem.uri;
                            boolean isCurrent = compareItem.isSameAs(currentItem);
                            if (cacheService.hasItem(compareURI)) {
                                CacheItem cachedItem = cacheService
                                        .getItem(compareURI);
                                if (cachedItem.cached) {
                                    // Is it actually cached?
                                    boolean cached = deleteAfterPlayed
                                            && isCachedFilePresent(cachedItem.fileName);
                                    if (!cached) {
                                        // The file is gone, so update the index.
                                        cacheService.setItemFlag(compareURI, false);
                                        dataWasChanged = true;
                                    }
                                } else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Is it actually cached?
                                        boolean cached = deleteAfterPlayed
                                                && isCachedFilePresent(cachedItem.fileName);
                                        if (cached) {
                                            // The file is there, so mark it as cached.
                                            cacheService
                                                    .setItemFlag(
                                                            compareURI,
                                                            true);
                                        } else {
                                            // The file is gone, so reset its state.
                                            cacheService
                                                    .setItemState(
                                                            compareURI,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        dataWasChanged = true;
                                    }
                                }
                                // Queued rows start downloading when queued downloads are allowed.
                                // Rows marked PLAYING or STREAMING that are not the service's
                                // current track are set to STOPPED.
                                CacheItem.CacheState state =
                                        cachedItem.state;
                                // If it's queued, start downloading it.
                                if (forwardCueing && state == CacheItem.CacheState.QUEUED) {
                                    if (compareItem.isDownloadable() && (!compareItem.type.isLiveStream())) {
                                        cacheService.downloadFile(compareItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // If it's not currently playing,
                                    // set it to stopped.
                                    if (!onSameList || (!isCurrent)) {
                                        cacheService.setItemState(compareURI, CacheItem.CacheState.STOPPED);
                                        dataWasChanged = true;
                                    }
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (onSameList && isCurrent) {
                                // Show the state of the currently playing (or paused) file.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(compareURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(compareURI, CacheItem.CacheState.PLAYING);
                                    }
                                    dataWasChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(compareURI, CacheItem.CacheState.PAUSED);
                                    dataWasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled.
                    int size = playlist.size();
                    for (int ndx = 0; ndx < size && !isCancelled(); ++ndx) {
                        AudioItem compareItem = playlist.getItem(ndx);
                        if (compareItem != null) {
                            // If in the cache index, get the item's
                            // cache state.
                            String compareURI = compareItem.uri;
                            if (cacheService.hasItem(compareURI)) {
                                CacheItem cachedItem = cacheService
                                        .getItem(compareURI);
                                if (cachedItem.cached) {
                                    // Is it actually cached?
                                    boolean cached = deleteAfterPlayed
                                            && isCachedFilePresent(cachedItem.fileName);
                                    if (!cached) {
                                        // The file is gone, so update the index.
                                        cacheService.setItemFlag(compareURI, false);
                                        dataWasChanged = true;
                                    }
                                } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Is it actually cached?
                                    boolean cached = deleteAfterPlayed
                                            && isCachedFilePresent(cachedItem.fileName);
                                    if (cached) {
                                        // The file is there, so mark it as cached.
                                        cacheService
                                                .setItemFlag(
                                                        compareURI,
                                                        true);
                                    } else {
                                        // The file is gone, so reset its state.
                                        cacheService
                                                .setItemState(
                                                        compareURI,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    dataWasChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataWasChanged;
        }

        /**
         * Runs on the main thread. The adapter is told to redraw only when the task finished
         * without being cancelled and changed something.
         */
        @Override
        protected void onPostExecute(Boolean dataWasChanged) {
            if (!isCancelled() && dataWasChanged && recyclerView != null) {
                // Notify the adapter that the data has changed.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected void onCancelled() {
        }
    }
}
