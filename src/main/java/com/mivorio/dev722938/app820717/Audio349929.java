/*
 * Presents a playlist of audio tracks with transport controls, and drives playback through a bound
 * AudioService while a bound AudioCacheService handles downloads and cache state. The playlist is
 * either built directly from resource arrays or loaded and expanded by the
 * Audio349929_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes come back the same way to AudioServiceReceiver, which
 * updates the seek bar, the buttons and the title. The playlist field, the service references and
 * the saved shuffle and repeat modes are shared by many handlers, and most playback actions first
 * check that the service holds this activity's playlist. onStart binds the services and registers
 * the receivers, onStop undoes both, and the context menu routes per-track actions (track info,
 * sharing, caching, ringtone setting) through dialog and permission flows.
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu source, so list rows and buttons both end up in playTrack or in a service intent
 * built here.
 */
public class Audio349929 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private MenuItem refreshItem;

    /**
     * The list shown in the RecyclerView; when the service already holds an equal playlist,
     * onServiceConnected swaps this reference for the service's instance so both sides share one
     * current index and state.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so most methods
     * guard it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resource arrays describe a playlist that the manager service must
     * expand; it decides between loading a saved JSON playlist and building the list directly, and
     * is kept in the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and survives recreation through the saved instance state.
     */
    private boolean needRefreshAction;

    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private Toast toast = null;

    /**
     * The item whose info the waiting dialog should fetch; onPrepareDialog reads it, the info
     * callbacks clear it, and onSaveInstanceState stores it so a recreated activity knows a lookup
     * was under way.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup, kept so cancelling the waiting dialog or destroying the activity
     * can cancel it; each completion path sets it back to null.
     */
    TrackInfoTask infoTask;
    private CacheSyncTask infoTaskRunner;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by a posted scroll after the description is filled in.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Holds the error text Callbacks reports for codes -3 or -1; isNewHtml compares a stream uri
     * against it to decide whether to query that stream again or to show empty stream info
     * straight away.
     */
    volatile String lastBadHtml;

    /**
     * Despite its name this holds a track index, not a sound type: callers pass the selected track
     * index in this slot, and startSetRingtoneService later uses it as the playlist index. -1
     * means nothing pending.
     */
    private int pendingSoundType = -1;
    /**
     * One of the REQUEST_ codes while a ringtone, notification or alarm request waits for a
     * permission, or -1 when none waits; it is cleared on every deny, cancel and completion path.
     */
    private int pendingRequestCode = -1;

    /**
     * These three codes double as runtime permission request codes, so onRequestPermissionsResult
     * can tell which sound type the granted storage permission was for.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * re-checks the permission itself rather than using the result code.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Dialog ids for the legacy showDialog mechanism: the track info dialog and the indeterminate
     * progress dialog shown while info loads.
     */
    private static final int DIALOG_MUSIC = 2;
    private static final int DIALOG_WAITING = 3;

    /**
     * serviceBound flips to true only when the connection arrives, while bindRequested is set as
     * soon as bindService is called; onStart checks both so a second bind is not issued before the
     * first connects, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private PlaylistLoadTask cacheHelper;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    int accentColor = -1; // Initial value is not valid, will be filled in when we have an activity context
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Records that the refresh spinner was requested before the options menu created refreshItem;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    private SetRingtoneReceiver ringtoneReceiver;

    private boolean configRetained;

    /**
     * Current phase of the blinking elapsed-time label while paused; the blink runnable flips it
     * on each tick.
     */
    private boolean blinkVisible = false;
    private TextView trackTitleView;
    private final Handler handler = new Handler();

    /**
     * Shared across all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

    static private boolean sFirstRun = true;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index requested through the launching intent's AutoPlayTrack extra, or -1 for none; it
     * is consumed once, either when the service connects or when the playlist view is refreshed
     * with a service present.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, the first track is played once both the playlist and the service are available;
     * onCreate starts it as false.
     */
    private boolean needsReload;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is not found; it is
     * saved in the instance state and compared against the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Mirrors whether cacheConnection is connected; onStop clears it together with
     * audioCacheService.
     */
    private boolean cacheBound;

    /**
     * Handles the playback service connection: on connect it adopts or hands over the playlist and
     * then starts any pending play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference that may be empty, which is why every later use of
            // audioService in this method is guarded for null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist hand-over so the seek bar and buttons
            // reflect whatever the service is already doing.
            updateControls();
            // A paused service on this playlist is shown by blinking the elapsed time, matching
            // what the Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist oldList = audioService.getPlaylist();
                if (oldList != null && oldList.size() != 0)
                {
                    // If the service already plays an equal playlist, the activity takes the
                    // service's instance so current index, order and playback state stay in step,
                    // and auto-resume is turned off.
                    if (playlist.isSameAs(oldList))
                    {
                        playlist = oldList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is pointed at the same instance so the list marks the track
                        // the service is on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(oldList);
                        }
                    }
                }
                else // the service has no playlist of its own yet
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play track wins over needsReload; both are cleared so the play
                // request is issued only once per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsReload = false;
                }
                else if (needsReload)
                {
                    playTrack(0);
                    needsReload = false;
                }
            }
            // Mode icons are drawn from the saved preferences, falling back to the playlist or
            // service modes, after the playlist has been settled.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection; on each connect it calls switchToFile and then
     * loadAndMerge with the two file names, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio349929_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label between visible and invisible; BlinkHandler decides
     * the timing, and stopBlinking forces the label visible again so it never stays hidden.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Called by the adapter when a row is tapped; negative ids are ignored so no play request goes
     * out for an invalid row.
     */
    @Override
    public final void onItemClick(int id) {
        if (id < 0)
            return;

        playTrack(id);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase()  + "_event");
    }

    /**
     * Builds the long-press menu for one track: each item uses its group id for the action and its
     * item id for the track index, which onContextItemSelected reads back. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int id) {
        if ((playlist != null) && playlist.isValidIndex(id)) {
            AudioItem item = playlist.getItem(id);
            if (item != null)
            {
                // The track-info entry (group 6) is only offered when the item exists; otherwise a
                // generic header is shown, but the sound and share entries are still offered.
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry also needs a phone radio; notification and alarm sounds do not.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu; an id of -1 goes to the base
        // class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // Group ids 1 to 4 and 6 match the entries built in onCreateContextMenu; groups 11 to 19
        // cover caching and playback actions, and any other group goes to the base class.
        switch (item.getGroupId()) {
            case 6:
                // Showing the waiting dialog is what starts the lookup: onPrepareDialog reads
                // pendingInfoItem and picks the info source.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_WAITING);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled)
                {
                    // Setting a system sound needs the write-settings permission first and storage
                    // permission second; without the first, the track index is parked and the
                    // system settings screen is offered.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_RINGTONE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_ALARM, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
                    }
                }
                break;

            case 4:
                // The share text comes from buildTrackDescription; when there is no item or no
                // playlist a toast is shown and no chooser is started.
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to,
                                        AppInfo.getName(this, accentColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 11: { // play while downloading to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two fresh request codes keep the play and load PendingIntents distinct,
                        // since PendingIntents with equal intents and the same request code are
                        // reused instead of created anew.
                        int playRequestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String name = audioItem.title;

                        // The play intent is not sent now; it is wrapped in a PendingIntent that
                        // the cache service fires once the download allows playback. It carries
                        // the track index, player type 0, playlist id, the manager's action prefix
                        // and the title when one exists.
                        Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                        if (current != null)
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio349929_PlaylistManager.getActionPrefix());
                        if (name != null && ! name.isEmpty())
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", name);
                        // A second PendingIntent lets the service ask the playlist manager to load
                        // the saved JSON playlist before playing.
                        Intent loadIntent = Audio349929_PlaylistManager.createLoadIntent(this, "Audio349929_playlist.json");
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPending != null)
                        {
                            // When the cache service is bound the download is requested directly;
                            // otherwise the same request goes through a DOWNLOAD intent with
                            // autoplay enabled, which also starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPending);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", playPending);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }

            case 12: { // download to the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items can be cached; for others the action does
                    // nothing but still counts as handled.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                            startService(intent);
                        } else
                            audioCacheService.downloadFile(audioItem.uri);
                    }
                }
                break;
            }

            case 13: { // cancel download
                // Cancelling needs a bound cache service; when it is not bound the action is
                // silently dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: { // pause
                // Pause and stop only act when the service holds this playlist and the chosen row
                // is its current track, so a menu on another row cannot pause the playing one.
                // Retry count and auto-resume are reset first so the service does not restart
                // playback by itself.
                AudioService service = audioService;
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    service.retryCount = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
                break;
            }

            case 17: { // stop
                AudioService service = audioService;
                if (service != null && playlist != null
                        && playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    service.retryCount = 0;
                    service.setAutoResume(false);
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
                break;
            }

            // Resetting works in two cases: for the current track of this playlist in the service
            // it also seeks to 0, while for any other track only the cached size is reset to 0.
            // The list is redrawn only if one of these ran.
            case 18: { // reset the playback position
                AudioService localService = audioService;
                boolean changeVisuals = false;
                if (localService != null && playlist != null) {
                    if (playlist.isSameAs(localService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        localService.retryCount = 0;
                        localService.setAutoResume(false);
                        localService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

                        changeVisuals = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

                        changeVisuals = true;
                    }

                    if (changeVisuals) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // delete from the cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Like downloading, deletion goes through a DELETE intent when the cache
                        // service is not bound, and through the bound service otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else
                            audioCacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group returns true, even when a flag or missing item made it do
        // nothing.
        return true;
    }

    /**
     * Joins the title with whichever of album, artist and year are non-empty, then appends the uri
     * for remote items. Example: title Song, no album, artist Band, year 1999, local item gives
     * "Song (Band, 1999)"; remote with uri u gives "Song (Band, 1999) u". An untitled item uses
     * its uri alone. The result is always formatted into the listening_to string.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;

                boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
                boolean hasArtist = (item.artist != null)
                        && (item.artist.length() > 0);
                boolean hasYear = (item.year != null)
                        && (item.year.length() > 0);
                // The parentheses are added only when at least one of the three fields exists, and
                // the comma-separated parts keep the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + item.album;
                        if (hasArtist)
                            title = title + ", " + item.artist;
                        if (hasYear)
                            title = title + ", " + item.year;
                    } else if (hasArtist) {
                        title = title + item.artist;
                        if (hasYear)
                            title = title + ", " + item.year;
                    } else if (hasYear)
                        title = title + item.year;
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title = title + " ";
                    title = title + item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0)
                description = item.uri;
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio349929_activity_title);
    }

    /**
     * Ringtone files are written to external storage, so setting a sound is refused unless it is
     * mounted.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * Assumes telephony unless the manager exists and reports PHONE_TYPE_NONE, so a device without
     * a telephony service still counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;

        return hasTelephony;
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String description, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The second parameter receives a track index even though it is named soundType; both values
     * are parked in the pending fields, and the OK button opens the system write-settings screen
     * for this package, returning through onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The system write-settings screen does not report a grant through
                                // its result code, so onActivityResult checks canWriteSettings
                                // again.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });

    }

    /**
     * Resumes a parked sound request once write-settings permission is granted; if it is still
     * refused, the parked request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Write-settings permission is only checked at runtime from API 23 (Marshmallow) on; earlier
     * releases grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Second permission gate: storage access. Without it, the request is parked and the runtime
     * permission dialog is asked for, optionally after a rationale dialog, and
     * onRequestPermissionsResult continues it. With it, SetRingtoneService is started for the
     * matching RingtoneManager type and the parked values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the parked request code (1, 2 or 3), so the
                                        // permission result arrives with the same code as the
                                        // sound type being set.
                                        ActivityCompat.requestPermissions(Audio349929.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Maps REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM to the RingtoneManager
        // sound types; any other code starts nothing but still clears the parked values.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                startSetRingtoneService(soundType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                startSetRingtoneService(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                startSetRingtoneService(soundType, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Continues a parked request after the storage permission dialog; the request code says which
     * sound type, and the parked track index says which track. Parked values are cleared whatever
     * the code or outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones only, that the device has telephony; each failure shows
     * its own long toast (duration 1 is Toast.LENGTH_LONG). On success the item, the playlist
     * folder and the sound type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int id, int type) {
        if (isStorageMounted()) {
            Playlist current = playlist;
            if (current != null) {
                AudioItem item = (current.isValidIndex(id) ? current.getItem(id) : null);
                if (item != null) {
                    if (item.type.isLiveStream())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                    else if ( hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", current.folder);
                        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                } else
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item, 1)
                            .show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
        } else
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    /**
     * Gives the localised name used in the refusal toasts; every caller in this class passes one
     * of the three RingtoneManager types, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resource;
        switch(type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resource);
    }

    /**
     * Polls the service position and updates the seek bar and elapsed time; it posts itself again
     * one second later only while the service is playing, so polling stops by itself on pause or
     * stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * The time and title setters find their views lazily and cache them; onStop and playTrack
     * clear some of these caches so the views are looked up again.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup so the saved instance state holds the
        // latest title even if the view is not there yet.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Most playback UI keys off this check: the service exists, a playlist exists, and the
     * service's playlist is the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Syncs every control with the service. When the service plays this playlist the seek bar is
     * enabled and filled from duration and position, and polling starts if playing; otherwise all
     * controls are reset to the idle no_track state and the list is redrawn.
     */
    private void updateControls() {
        // The seek bar is always found again here because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    int progress;
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the title view is not cached or the title is
                    // unset or no_track, so a stream or error text already shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    if ((progress = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrent(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; user drags seek the service only while it
                // holds this playlist, but the elapsed-time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is shown; pause appears only while the service is playing this
     * activity's playlist, so playback of another list leaves the play button visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {

            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {

            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play hands this playlist to the
     * service and plays its current index; prev and next go to the service only when it holds this
     * playlist, and otherwise just move the list's own cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for
                // the new state.
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Receives the playback service's local broadcasts; everything is ignored unless the service
     * holds this activity's playlist, so another list's playback cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String t = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(t)) {
                String stateName = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact PlaybackState constant name; valueOf throws for
                // any other string, and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the now-playing text and the pause button at once and zeroes
                    // the progress, before the track has actually started.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    // Playing runs the full updateControls, which also sets the seek bar range
                    // from the new track's duration and restarts the position polling.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Stopped resets progress and clears the title to an empty string, unless it
                    // already reads no_track.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(Audio349929.this.getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so the current-track marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(t)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeCurrent(TimeFormatter.format(progress));
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(t)) {
                String newItem = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, and the title is not
                // already no_track, the incoming text is replaced by an empty string.
                if (newItem == null || newItem.length() == 0)
                    newItem = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    newItem = "";
                setTrackTitle(newItem);
            }
            else if ("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(t)) {
                // nothing to do, STATE_CHANGED updates the controls
            }
            else if ("com.mivorio.dev722938.app820717.broadcast.ERROR".equals(t))
            {
                // A reported error message takes the place of the track title.
                String errror = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                if (errror != null)
                    setTrackTitle(errror);
            }
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat modes; the list position uses the
     * separate per-activity preferences from getPreferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins; the playlist, then the service, then OFF are used only when
     * readSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Defaults to OFF when the key has never been written, so a non-null preferences object always
     * yields a mode; a stored string that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String prefName = Playlist.RepeatMode.OFF.name();
            String repeatMode = prefs.getString("REPEAT_MODE", prefName);
            return Playlist.RepeatMode.valueOf(repeatMode);
        }

        return null;
    }

    /**
     * Same precedence as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = readSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.playlistMode;
            else if (audioService != null)
                mode = audioService.getPlaylistMode();
            else
                mode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; the stored string must be a PlaylistMode
     * name.
     */
    private Playlist.PlaylistMode readSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            String prefName = Playlist.PlaylistMode.SEQUENTIAL.name();
            String playMode = prefs.getString("PLAYLIST_MODE", prefName);
            return Playlist.PlaylistMode.valueOf(playMode);
        }

        return null;
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stopping also forces the label visible, because the blink may have left it invisible.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {

                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Builds an empty playlist shell carrying the id, the saved modes and this class name, places
     * it in the manager's shared slot, and asks the manager service to fill it from the four track
     * resource arrays and save it to the JSON file afterwards. The refresh spinner stays up until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio349929_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio349929/playlist_17";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.PlaylistMode mode = getShuffleMode();
        builder.playlistMode = mode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        builder.repeatMode = repeatMode;
        builder.ownerClassName = this.getClass().getName();
        Playlist playlist = builder.build();
        Audio349929_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID", R.array.Audio349929_track_files);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio349929_track_titles);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio349929_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio349929_track_types);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio349929_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        this.showRefreshAction();
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the current one,
     * a missing saved list triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String t = intent.getAction();
            if ("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(t)) {
                // Decided before the playlist field is replaced, so it compares the service
                // against the old list: the service is updated only if it exists and holds no
                // playlist or an equal one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // The saved modes are read first and applied to the loaded list, so the user's
                // shuffle and repeat choices override whatever the list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio349929_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylists(playlist);

                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved again right away; the expanded branch below skips
                    // this because expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // After the list swap the paused blink is restored the same way
                    // onServiceConnected does it.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(t))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(t)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio349929_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(t))
            {
                // nothing to do once the playlist is saved
            }
            else if ("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.ERROR".equals(t))
            {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status)
                    {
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

    /**
     * Moves the service onto a new copy of the playlist without losing its place. When the
     * service's old list differs from the activity list but is the same playlist, the current
     * index is carried over: the old index is kept if it still points at the service's current
     * item, otherwise that item is found in the new list by item and then by uri. Example: service
     * on uri X, old index 3, X now at 5, gives new index 5.
     */
    private void syncPlaylists(Playlist newList) {
        AudioService service = audioService;
        if (service != null && newList != null)
        {
            Playlist old = service.getPlaylist();
            if (old != null)
            {
                Playlist.sync();

                if (!old.matches((Object) playlist))
                {
                    // If the service holds a different playlist altogether, nothing is carried
                    // over and the service is left on its own list.
                    if (!old.isSameAs(newList))
                        return;

                    int newId = old.getCurrentIndex();
                    if (newId == -1 || !AudioItem.areSame(old.getItem(newId), service.getCurrentItem())) {
                        AudioItem serviceItem = service.getCurrentItem();
                        if (serviceItem != null) {
                            newId = newList.indexOf(serviceItem);
                            if (newId == -1)
                                newId = newList.indexOf(serviceItem.uri);
                        } else
                            newId = -1;
                    }
                    if (newList.isValidIndex(newId))
                        newList.setCurrentIndex(newId);
                }
                // The playback state is copied from the service so the new list shows the correct
                // playing or paused marker.
                newList.playbackState = service.getPlaybackState();
            }
            service.setPlaylist(newList);
            service.retryCount = 0;
        }
    }

    /**
     * Expands the refresh item's action view as a busy indicator; if the options menu has not been
     * created yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else
            pending = true;
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use, with this activity as item listener and context-menu
     * creator, or points the existing one at the current list; it then restores the scroll
     * position and handles a pending auto-play or reload.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio349929));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // Pending playback starts only if the service is stopped, or paused on another
                    // playlist, so it never interrupts what is already playing. autoPlayTrack is
                    // consumed even when nothing is played.
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                } else if (needsReload) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Neither request is pending, so there is nothing to clear.
                    return;
                }
                needsReload = false;
            }
        }
    }

    /**
     * Marks the chosen index as current, hands the playlist to the service and sends a PLAY intent
     * with that index. The item is taken from the adapter, so no request is sent before the
     * adapter exists or while the service is unbound.
     */
    private void playTrack(int id) {
        if (playlist != null)
            playlist.setCurrentIndex(id);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(id) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", id);
            startService(intent);

            // Dropping the cached title view makes updateControls treat the title as unset and
            // show the new track's now-playing text.
            trackTitleView = null;

            // If the service is not yet bound, the same PLAY intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playback state and current track; commit writes synchronously because this runs from onPause
     * and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced onto the action bar with its icon, or removed when sharing is off;
     * the refresh item is kept only for expandable playlists and picks up a spinner request made
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave didAction false, so they are passed on to the base class after the mode
     * changes; the repeat items do so only when no playlist exists. Refresh saves the list
     * position before starting the expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didAction = true;
        int itemId = item.getItemId();

        if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            didAction = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            didAction = false;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else
                didAction = false;
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else
                didAction = false;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else
                didAction = false;
        } else if (itemId == R.id.refresh) {
            saveListPosition();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, 1).show();
        } else if (itemId == R.id.share) {
            // Sharing prefers the service's now-playing text, plus the uri for a remote item;
            // without a current service track it describes the playlist's current item, and with
            // neither it falls back to the app name.
            String description = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (description.length() > 0)
                        description = description + " ";
                    description = description + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = buildTrackDescription(playlist.getCurrentItem());
            }

            if (description.length() == 0)
                description = getString(R.string.listening_to,
                        AppInfo.getName(this, accentColor));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(intent);
        } else
            didAction = false;
        return didAction || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and persists the mode
     * name under REPEAT_MODE, which getRepeatMode reads first. A toast appears only when a message
     * is passed; the menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF is tinted with the inactive secondary colour; ONE_TRACK switches to the repeat-one
     * drawable and ALL_TRACKS keeps the plain repeat drawable, both tinted with the primary
     * colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles the activity list when switching to SHUFFLE and mirrors the mode onto the service's
     * list; switching to SEQUENTIAL only changes the mode field and does not reorder either list.
     * The mode is persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // shuffle the service's list unless it is the one shuffled above
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint to the primary colour, while
     * SEQUENTIAL resets the drawable and uses the secondary colour.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the visible text instead of queueing
     * a toast per tap.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        // Reset on each pause and set again in onRetainCustomNonConfigurationInstance when the
        // activity is being recreated.
        configRetained = false;
    }

    /**
     * True for any non-null uri that differs from the last error text recorded for a stream
     * lookup.
     */
    private boolean isNewHtml(String html) { return (html != null && !html.equals(lastBadHtml)); }

    /**
     * Requires a bound cache service, whose getFilePath resolves the cached file name; an empty or
     * null name counts as unavailable.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the dialogs each time they are shown: DIALOG_MUSIC copies the stored track info fields
     * into the view, and DIALOG_WAITING starts the info lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_MUSIC:
                // Each optional section (artist, album, year, stream info, description) shows its
                // heading, divider and text together when the value is non-empty and hides all
                // three otherwise; a missing title shows the no-title string instead.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView text;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View castHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View castLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (castHeading != null)
                            castHeading.setVisibility(View.VISIBLE);
                        if (castLine != null)
                            castLine.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (castHeading != null)
                            castHeading.setVisibility(View.GONE);
                        if (castLine != null)
                            castLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly set description
                                // has been laid out, restoring the offset saved across recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            // Preparing the waiting dialog starts the lookup for pendingInfoItem, so every
            // showDialog(DIALOG_WAITING) runs one. Live streams use Callbacks unless their
            // uri equals lastBadHtml. Assets are read through AssetInfoTask and all other items
            // through FileInfoLoader.
            case DIALOG_WAITING:
            {
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        if (isNewHtml(audioItem.uri))
                        {
                            pendingInfoItem = audioItem;

                            // Success shows the stream info; codes -3 and -1 record the error text
                            // in lastBadHtml before showing empty stream info.
                            Callbacks task = new Callbacks(new Callbacks.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(audioItem, info);
                                }

                                @Override
                                public void onError(String text, int code) {
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = text;
                                    }
                                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                                }
                            });
                            infoTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }

                    pendingInfoItem = audioItem;

                    // Local and asset tracks report album, artist and year; a null result shows
                    // only the title, with empty fields.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                onTrackInfoLoaded(audioItem.title, info.album, info.artist, info.year);
                            } else {
                                onTrackInfoLoaded(audioItem.title, "", "", "");
                            }
                        }

                        public void onTrackInfoLoaded(final String title, final String album, final String artist, final String year) {
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                            {
                                // The dialog swap is posted to the activity's handler, so it runs
                                // later on the main looper after showDialog has finished.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITING);

                                        trackInfoTitle = title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;

                                        showDialog(DIALOG_MUSIC);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String dir = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when it is set, e.g. folder
                            // music and uri a.mp3 give music/a.mp3; otherwise the uri is the asset
                            // path itself.
                            if (dir != null && ! "".equals(dir))
                                filename = dir + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null)
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_WAITING);

                                        showTrackInfo(audioItem, null);
                                    }

                                });
                        }
                    }
                    else {
                        FileInfoLoader task = new FileInfoLoader(callback);
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                    break;
                }

                // With no pending item there is nothing to look up, so the waiting dialog is only
                // dismissed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Shows info for a stream: pending state is cleared at once, and on the main looper the
     * waiting dialog is swapped for the info dialog. Album, artist and year are always blank here.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING);

                    // ShoutcastInfo.empty() is compared by identity, so only that shared instance
                    // counts as no info.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String eol = System.getProperty("line.separator");
                        // A current song title is shown below the stream title after one blank
                        // line, e.g. Radio then Song gives "Radio", an empty line and "Song".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The stream block lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_MUSIC);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the dialog objects; their contents are filled in onPrepareDialog on every show, not
     * here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_MUSIC: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate( R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, which is saved so a
                                // recreated activity knows whether the dialog was open.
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

                break;
            }

            case DIALOG_WAITING: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait cancels the running lookup and removes the dialog, so the
                // next showDialog builds it again.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(DIALOG_WAITING);
                        }
                    }
                });

                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                item = submenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = submenu.findItem(resId );
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu( menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the activity an expanded-but-unsaved playlist is expanded again, while a
        // saved one is reloaded if older than one day (1000 × 60 × 60 × 24 = 86,400,000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio349929_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist with the given age limit; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while track
     * info is shown or being restored, and one day otherwise.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.action.LOAD", null,
                this, Audio349929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio349929_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio349929.parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A colour of -1 means no swatch was found, so the toolbar and controls keep their colour; the
     * text colour still goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int titleTextColor) {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    private int toolbarColor;
    private int primaryColor = 0xdfffffff;
    /**
     * Initialised from primaryColor's start value; applyThemeColor recomputes both.
     */
    private int secondaryColor = primaryColor;

    /**
     * Picks the primary colour from the given base, or from the toolbar theme's text colour when
     * the base is -1, then derives the secondary inactive colour from the same theme. Transport
     * buttons and time texts get the primary colour and the mode indicators the secondary one.
     */
    private void applyThemeColor(int baseColor) {
        if (baseColor == -1)
        {
            // Without a toolbar theme attribute the primary colour keeps its previous value.
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, resId));
                primaryColor = baseColor;
            }
        }
        else {
            primaryColor = baseColor;
        }

        secondaryColor = primaryColor;
        {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context themed = ThemeUtils.createTheme(this, resId);
                secondaryColor = ThemeUtils.getInactiveColor(themed, primaryColor);
            }
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Sets up the controls, restores saved state and then obtains the playlist: a loading or
     * expanding manager is left to report back, an expandable list is loaded from its saved file,
     * and anything else is built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio349929_activity_title);

        // The music controls are inflated from a ViewStub; an inflated id of -1 (View.NO_ID) keeps
        // the ids from the inflated layout, so the play, pause, prev and next lookups below find
        // them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        view = findViewById(R.id.prev);
        if (view != null)
            view.setOnClickListener(this);

        view = findViewById(R.id.next);
        if (view != null)
            view.setOnClickListener(this);

        view = findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setOnClickListener(this);

        view = findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setOnClickListener(this);

        // The recycler view is assumed to be in the layout; it is used without a null check here
        // and in several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColor == -1)
            this.accentColor = AppInfo.getNameId(this);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A stored pending item means a lookup was running when the activity went away; it
            // counts as restoring track info, which makes the playlist load below use an age limit
            // of 0.
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        // The auto-play request is read only on a fresh start, so recreation after rotation does
        // not start the track again.
        Intent i = this.getIntent();
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        needsReload = false;

        // Checked first so a recreated activity does not send another load while the manager is
        // still working on one.
        if (!Audio349929_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio349929_track_types, R.array.Audio349929_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio349929/playlist_17";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio349929_track_files,
                        R.array.Audio349929_track_titles, R.array.Audio349929_track_descriptions,
                        R.array.Audio349929_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.playlistMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start during manager work, expandability is recomputed; after recreation
            // the restored flags are kept.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio349929_track_types, R.array.Audio349929_track_files);

            if (Audio349929_PlaylistManager.isExpanding(this))
            {
                this.showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Colours start from the theme and are replaced when onToolbarSwatchReady reports the
        // toolbar swatch.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the playback service once per start unless a bind is already pending or connected,
     * binds the cache service each time, and registers the three local receivers if they are not
     * registered. The closing updateControls shows the idle state until the connection arrives.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio349929.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
        }

        updateControls();
    }

    /**
     * The manager service saves whatever is in its shared slot, so the current list is placed
     * there right before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio349929.PlaylistManager.action.SAVE", null,
                this, Audio349929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio349929_playlist.json");
        Audio349929_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is saving or expanding,
     * unbinds both services, unregisters the receivers and drops the cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio349929_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.infoTaskRunner != null)
        {
            this.infoTaskRunner.cancel( true );
            this.infoTaskRunner = null;
        }

        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        // Cache binding is undone unconditionally to match the bind issued on every onStart;
        // unbinding does not call onServiceDisconnected, so the fields are cleared here.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a spinner request pending at stop time is
        // dropped.
        hideRefreshAction();
    }

    /**
     * Cancels any info lookup and stops the blinker so no callback touches this activity after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        this.pendingInfoItem = null;

        this.audioService = null;
        this.blinker.stop();

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the track info state under the same keys onCreate reads; the dialog scroll offset is
     * taken from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reconciles the cache service's entries with this playlist on a background thread and returns
     * a Boolean telling whether any entry changed; onPostExecute then redraws the list. The
     * activity field must be assigned before execute, as both callbacks dereference it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio349929 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean allowCaching = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean allowDownload = NetworkPrefs.isQueuedDownloadAllowed();

                // With a playback service, entries are reconciled and playing states are also
                // corrected; without one only cached flags and downloaded states are checked.
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist an empty item stands in as current,
                    // so no row of this list matches it.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem inPlaylist = activity.audioCacheService
                                        .getItem(uri);
                                // A cached flag is cleared when offline playback is disallowed or
                                // the file is gone; a DOWNLOADED entry is flagged cached if its
                                // file is present and allowed, and otherwise goes back to NONE.
                                if (inPlaylist.cached) {
                                    if (!(allowCaching && activity.isCachedFileAvailable(inPlaylist.fileName))) {
                                        activity.audioCacheService
                                                .setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (inPlaylist.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFileAvailable(inPlaylist.fileName))
                                    {
                                        activity.audioCacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = inPlaylist.state;
                                // Queued entries start downloading only when queued downloads are
                                // allowed and the item is downloadable and not live; PLAYING or
                                // STREAMING entries that are not the service's current track of
                                // this list are set to STOPPED.
                                if (allowDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !currentItem)) {
                                    activity.audioCacheService.setItemState(
                                            uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing and to PAUSED while paused, so the list shows what the
                            // service is doing.
                            if (playingThis && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService
                                                .setItemState(uri,
                                                        CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService
                                                .setItemState(uri,
                                                        CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem inPlaylist = activity.audioCacheService
                                        .getItem(uri);
                                if (inPlaylist.cached) {
                                    // A cached entry that is still valid is skipped without
                                    // marking a change, as is any entry neither cached nor
                                    // DOWNLOADED.
                                    if (allowCaching && activity.isCachedFileAvailable(inPlaylist.fileName))
                                        continue;
                                    activity.audioCacheService
                                            .setItemFlag(uri, false);
                                } else if (inPlaylist.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFileAvailable(inPlaylist.fileName))
                                    {
                                        activity.audioCacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemState(uri,
                                                        CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * A cancelled task leaves the list as it is, and so does a run that changed nothing.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
