package com.mivorio.dev722938.app820717;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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

// Audio clip player (Audio type) activity
public class Audio348391 extends MivorioActivity implements 

View.OnClickListener,

PlaylistAdapter.ItemClickListener,PlaylistAdapter.ContextMenuCreator

{

    /* constants */
    private static final int RQID_RINGTONE = 1;
    /**
     * RQID_RINGTONE, RQID_NOTIFICATION and RQID_ALARM serve both as storage permission request
     * codes and as keys that requestRingtonePermission and onRequestPermissionsResult map to sound
     * types: 1 to 1, 2 to 2 and 3 to 4, the only values getSoundTypeLabel accepts.
     */
    private static final int RQID_NOTIFICATION = 2;
    private static final int RQID_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult reacts only to this code, ignores the result code and checks
     * canWriteSettings instead before resuming the stored storage-permission step.
     */
    private static final int RQID_WRITE_SETTINGS = 50;

    /* private static members */
    private static boolean firstLaunch = true;
    // a helper for locating the parent activity
    private static NavigationHelper parentChecker = new NavigationHelper();

    /* instance variables */
    String trackInfoTitle;

    /**
     * The six trackInfo strings hold the text of the track info dialog (id 2). showTrackInfo fills
     * them and onPrepareDialog copies them into the views, hiding each section whose string is
     * null or empty. onSaveInstanceState and onCreate carry them across recreation, so a rotated
     * dialog shows the same text.
     */
    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Last text passed to setTrackTitle, kept even when the title view could not be found.
     * updatePlayerControls and AudioServiceReceiver compare it with the no_track string to decide
     * whether a title may be replaced or blanked, and it is saved under "StatusText".
     */
    private String statusText;

    private int swatchColor;

    /**
     * -1 means not set yet. onCreate then fills it from AppInfo.getNameId, and the value is passed
     * to AppInfo.getName when a share text falls back to the app name.
     */
    int defaultAccentColor = -1;

    // request code and sound type for the in-flight permissions request
    private int pendingRequestCode = -1;
    /**
     * Both stay at -1 while nothing is pending, and onActivityResult resumes a request only when
     * both are set. pendingSoundType holds a track position here; the request code is turned into
     * a sound type only at the end of the chain.
     */
    private int pendingSoundType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;

    /**
     * Null until onServiceConnected stores the bound instance, and null again after onDestroy.
     * Methods here check it before use, and with it null the play, pause, stop and menu playback
     * actions do nothing.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Toast toast = null;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private View trackInfoView;

    // this is used to restore the scroll position of the track
    // info dialog when the user rotates the screen
    int trackInfoScrollY;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * True when Playlist.isExpandable accepts the track resource arrays. Such a playlist is then
     * loaded or expanded through the manager service and saved on stop, instead of being built in
     * place.
     */
    private boolean playlistExpandable;

    /**
     * Asks to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and refreshAdapter or onServiceConnected clears it after acting on it.
     */
    private boolean playAfterLoad;

    private MenuItem refreshMenuItem;

    private boolean progressActive;

    /**
     * Replaced by applyThemeColors, which runs at the end of onCreate and again from
     * onToolbarSwatchReady. It tints the play, pause, previous and next controls and the time and
     * title texts, and marks active shuffle and repeat states.
     */
    private int accentColor = -536870913; // a sentinel value

    /**
     * Tint of inactive shuffle and repeat icons. applyThemeColors sets it to accentColor and then,
     * when the toolbar theme attribute resolves, to ThemeUtils.getInactiveColor of that accent.
     */
    private int iconColor = -536870913; // a sentinel value

    private int lastRotation = -1;

    // this is true while we're retaining state because of a config change
    private boolean retainingInstance;

    /**
     * serviceBound is set by onServiceConnected, and serviceBinding is set just before each
     * bindService call. onStart binds only when both are false, so a bind still in progress is not
     * repeated; onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * True while the info dialog is meant to be open. It is saved and restored, and in onCreate it
     * makes the playlist load with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist, null until onCreate builds it or the manager delivers it.
     * onServiceConnected may swap it for the service's instance, so both sides then share one
     * object.
     */
    private Playlist playlist;

    private PlaylistLoadTask metadataTask;

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private boolean titleBlinkVisible = false;

    private CacheSyncTask cacheSyncTask;

    /**
     * While true, the refresh item stays in the options menu; otherwise onCreateOptionsMenu
     * removes it. It is set when the playlist can be expanded and is saved as "NeedRefreshAction".
     */
    private boolean refreshPending;

    private final Handler mainHandler = new Handler();

    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * create; -1 means none. Whichever of refreshAdapter or onServiceConnected first finds both
     * the playlist and the service plays it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * Uri compared by isDifferentFromLastHtml: a live stream whose uri equals it gets empty info
     * without a fetch. It is saved under "LastBad7Html" and restored in onCreate.
     */
    volatile String lastBadHtml;

    TrackInfoTask trackInfoTask;

    /**
     * Item whose info dialog is being prepared. It is set before showDialog(3) and cleared when a
     * result is shown or the progress dialog is cancelled. It is saved as the "GettingTrackInfo"
     * parcelable, so onCreate can tell that a fetch was running.
     */
    AudioItem pendingTrackItem;

    /**
     * These five flags gate the ringtone, notification, alarm and share context items and the
     * share action. No method here assigns them, so each feature starts enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its
            // serviceReference. If that reference yields null, audioService stays null and the
            // later checks skip the playlist work.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            AudioService boundService =
                (AudioService)serviceBinder.serviceReference.get();
            audioService = boundService;
            serviceBound = true;
            updatePlayerControls();
            // updatePlayerControls above starts the time blink only when this playlist is not in
            // the service. For a paused session of this playlist, the blink is therefore stopped
            // here explicitly.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState =
                    audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    stopTitleBlink();
                }
            }
            // The service's playlist decides what happens. A missing or empty one is replaced by
            // this activity's playlist. One that isSameAs ours is adopted, so both sides share one
            // instance with its current index and state, and the adapter is pointed at it. A
            // different playlist is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null)
                        playlistAdapter.setPlaylist(servicePlaylist);
                }
                // A pending auto-play track wins over playAfterLoad, and both are cleared after
                // one use. playTrack reads the item through the adapter, so nothing plays until
                // refreshAdapter has installed one.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playAfterLoad = false;
                } else if (playAfterLoad) {
                    playTrack(0);
                    playAfterLoad = false;
                }
            }
            // Shuffle and repeat icons are redrawn here because getShuffleMode and getRepeatMode
            // can fall back to the now-bound service.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            AudioCacheService boundCacheService =
                (AudioCacheService)serviceBinder.serviceReference.get();
            audioCacheService = boundCacheService;
            cacheServiceBound = true;
            // The service is switched to "audio_cache.dat" before "Audio348391_cache.dat" is
            // loaded and merged. Both calls run on every connection, and onStart binds on every
            // start.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio348391_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Losing the cache service also drops metadataTask; audioCacheService itself is
            // cleared only in onStop.
            metadataTask = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the current time between VISIBLE (0) and INVISIBLE (4). INVISIBLE
            // keeps the view's space, so the controls do not shift. With titleBlinkVisible
            // starting false, the first tick hides the time and the second shows it again.
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * The view is looked up lazily because playTrack and onStop drop titleView. statusText is
     * stored first, so the text survives even when no title view is found yet and can still be
     * saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Like the title setter, the view is looked up on first use, and the text is dropped if the
     * layout has no such view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Same lazy lookup as the current time; onStop does not clear this view, so it is found only
     * once per activity.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * On the first call this installs the adapter, passing the activity, which implements the
     * adapter's item click and context menu interfaces. Later calls hand the current playlist to
     * the existing adapter. It then restores the scroll position and, once both the playlist and
     * the service exist, may start pending playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio348391));
        else {
            PlaylistAdapter playlistAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && different playlist). A paused session of
                // this same playlist is left paused. pendingAutoPlayTrack is cleared even when
                // nothing was played, so it fires at most once.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            } else if (playAfterLoad) {
                boolean samePlaylist =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            } else {
                // With nothing pending, the method returns without touching playAfterLoad. While
                // the playlist or service is still missing nothing is cleared, so
                // onServiceConnected can run the pending play later.
                return;
            }
            playAfterLoad = false;
        }
    }

    // called by the playlist adapter when the user clicks on a playlist entry
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 from an adapter whose item has gone, are ignored; any
        // other position is played through playTrack.
        if (position < 0) {
            return;
        } else {
            playTrack(position);
            String eventName = buildEventName();
            String activityTitle = getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * The current index is set before the item is read through the adapter, so the adapter's item
     * at trackIndex and the playlist agree. The track index travels in the intent and the service starts at
     * it. titleView is dropped, so the next title update looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null)
            item = (AudioItem)playlistAdapter.getItem(trackIndex);
        // Nothing starts without both an adapter item and a service. The service first gets this
        // playlist with its retry count reset and auto-resume off. Then a play intent, built from
        // the service's own action string and class, carries the track index.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            String playAction = audioService.getPlayAction();
            Intent intent = new Intent(playAction, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            // If the connection is not bound, the same intent is used to bind with flag 1
            // (BIND_AUTO_CREATE), and onServiceConnected refreshes the controls; otherwise they
            // are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, 1);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Menu item ids are the track position, and group ids carry the action, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Invalid positions get no menu, track info needs a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService())
            contextMenu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextMenu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextMenu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextMenu.add(4, position, 0,
                            R.string.audio_context_menu_share);
    }

    /**
     * Fills the trackInfo fields only; showTrackInfoLater opens the dialog. Info other than the
     * instance ShoutcastInfo.empty() returns, compared by reference, puts the song title two line
     * separators below the item title: a "Radio" item playing "Song" gives "Radio", a blank line,
     * "Song". It also builds a status block of online state, current and unique listeners, peak,
     * max and bitrate, one per line. Artist, album and year are always cleared, so the dialog
     * hides those sections.
     */
    private void showTrackInfo(AudioItem item,
                               ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null &&
            shoutcastInfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            shoutcastText =
                    getString(shoutcastInfo.status != 0 ?
                                  R.string.metadata_status_online
                                                  :
                                  R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            new Object[]{
                                Integer.valueOf(shoutcastInfo.currentListeners),
                                Integer.valueOf(shoutcastInfo.uniqueListeners)
                            }) +
                    separator +
                    getString(R.string.metadata_peak_listeners,
                            new Object[]{
                                Integer.valueOf(shoutcastInfo.peakListeners)
                            }) +
                    separator +
                    getString(R.string.metadata_max_listeners,
                            new Object[]{
                                Integer.valueOf(shoutcastInfo.maxListeners)
                            }) +
                    separator +
                    getString(R.string.metadata_bitrate,
                            new Object[]{
                                Integer.valueOf(shoutcastInfo.bitrate)
                            });
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task and pending item are cleared at once, so a save made before the posted work runs no
     * longer records a fetch. The posted runnable runs on the thread that created the activity. It
     * removes progress dialog 3, so the next showDialog(3) builds a fresh one, fills the fields,
     * resets the scroll to the top and shows dialog 2.
     */
    void showTrackInfoLater(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
    }

    /**
     * The three steps of the track info helpers: the task is over, the dialog opens at the top,
     * and the pending item is cleared so a later rotation does not start the fetch again.
     */
    static void clearTrackInfoState(Audio348391 audio) {
        audio.trackInfoTask = null;
    }

    static void refreshTrackInfoViews(Audio348391 audio) {
        audio.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoDialog(Audio348391 audio) {
        audio.pendingTrackItem = null;
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present: title "Song", artist
     * "A", no album and year "1999" give "Song (A, 1999)". A remote item appends a space and its
     * uri, and an item without a title uses its uri alone. The result is always wrapped in the
     * listening_to format, including when the text is empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null)
            if (item.title != null &&
                item.title.length() > 0) {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist =
                    artist != null && artist.length() > 0;
                boolean hasAlbum =
                    album != null && album.length() > 0;
                boolean hasYear =
                    year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text = text + ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null &&
                       item.uri.length() > 0) {
                text = item.uri;
            }
        return getString(R.string.listening_to, new Object[]{
                             text
                         });
    }

    /**
     * True only when the service holds a playlist that isSameAs ours, whether that session is
     * playing, paused or stopped. Controls, seek handling and AudioServiceReceiver use it to
     * ignore sessions of other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Finds the seek bar again on each call because onStop nulls it. Without a service session of
     * this playlist it shows the idle state: disabled bar, 0:00 times, the no_track title, a
     * blinking time and a redrawn list. Otherwise it reads duration and position from the service,
     * showing -1 (unknown) as 0:00, and starts the once-a-second progressUpdater while playing.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null ||
            !isCurrentPlaylistPlaying())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            startTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when there is no title
                // view yet, no status text, or the no_track text, so a title already set by a
                // broadcast is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int millis = audioService.getCurrentPosition();
                String timeText;
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    timeText = TimeFormatter.format(millis);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                millis = audioService.getDuration();
                if (millis != -1)
                    timeText = TimeFormatter.format(millis);
                else
                    timeText = "0:00";
                setTotalTimeText(timeText);
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on each call. Only user drags seek, and only while the
            // service holds this playlist, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Reposts itself every 1000 ms while the service reports playing, so the chain ends by itself
     * after a pause or stop. A null service or seek bar also ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(position);
                    String timeText = "0:00";
                    setCurrentTimeText(timeText);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The blink starts only once the time view has been found, and the time is set visible at
     * once.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(0);
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.stop();
    }

    /**
     * Zeros the bar and the current time, finding the bar first if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * that a file exists at the path the service gives for that name. CacheSyncTask uses it to
     * decide whether cached flags still hold.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // hands the given playlist to the audio service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.sync() runs first. If the service's playlist neither matches our current
        // playlist nor isSameAs newPlaylist, the service is left alone. If it is the same, the
        // current position carries over. The service's index is kept when its item is the
        // service's current item. Otherwise the current item is looked up in newPlaylist by item,
        // then by uri, so finding it at position 5 makes 5 the new current index.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a playlist gets newPlaylist directly, with no index or state
            // copied. In every case the retry count restarts.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348391_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A static NavigationHelper shared by all instances decides whether the parent activity can be
     * reached, given "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the current index, or 0 without a playlist, plus player type 0; pause and stop
     * only send the service's own action strings. Previous and next go to the service when it
     * holds this playlist. Otherwise they move this playlist's cursor and redraw the list, or show
     * an error when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    String playAction = audioService.getPlayAction();
                    Intent playIntent = new Intent(playAction, null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String eventName = buildEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    String previousAction = audioService.getPreviousAction();
                    Intent previousIntent = new Intent(previousAction, null, this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast noPlaylistToast = Toast.makeText(this,
                                                 R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    noPlaylistToast.show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    String nextAction = audioService.getNextAction();
                    Intent nextIntent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast noPlaylistToast = Toast.makeText(this,
                                                  R.string.error_no_playlist,
                                                  Toast.LENGTH_LONG);
                    noPlaylistToast.show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    String shuffleOnMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, shuffleOnMessage);
                } else {
                    String shuffleOffMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, shuffleOffMessage);
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    String repeatOneMessage = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatOneMessage);
                    break;
                case ONE_TRACK:
                    String repeatAllMessage = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllMessage);
                    break;
                case ALL_TRACKS:
                    String repeatOffMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If the permission is now held and a
     * request is pending, the storage step resumes with the stored code and track; otherwise the
     * pending pair is dropped. Every result also reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RQID_WRITE_SETTINGS)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    requestRingtonePermission(pendingRequestCode,
                                              pendingSoundType);
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position set by onCreateContextMenu; an id of -1 is passed to
        // super untouched.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Track info only records the item and opens progress dialog 3; onPrepareDialog then
        // starts the fetch for pendingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(position);
                if (infoItem != null) {
                    pendingTrackItem = infoItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean skipShare = false;
        Intent shareIntent = null;
        switch (groupId) {
        case 1:
            // WRITE_SETTINGS must be held before the storage permission is requested. position here is
            // the track index, not a sound type.
            if (ringtoneEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(RQID_RINGTONE, position);
                else
                    requestWriteSettingsPermission(RQID_RINGTONE, position);
            break;

        case 2:
            if (notificationEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(RQID_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(RQID_NOTIFICATION, position);
            break;

        case 3:
            if (alarmEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(RQID_ALARM, position);
                else
                    requestWriteSettingsPermission(RQID_ALARM, position);
            break;

        case 4:
            if (shareEnabled) {
                // errorMessageId holds the error message to show, and 0 means no error. It starts as "no
                // playlist", switches to "could not get item" for a null entry, and becomes 0 when
                // a share text was built.
                int errorMessageId = R.string.error_no_playlist;
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(position);
                    if (shareItem != null) {
                        errorMessageId = 0;
                        String shareText = buildNowPlayingText(shareItem);
                        if (shareText.length() == 0)
                        {
                            shareText = getString(R.string.listening_to, AppInfo.getName(this, defaultAccentColor));
                        }
                        shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        skipShare = false;
                    } else {
                        errorMessageId = R.string.error_could_not_get_selected_item;
                    }
                }
                if (errorMessageId != 0) {
                    Toast errorToast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
                    errorToast.show();
                }
                if (shareIntent != null && !skipShare)
                    startActivity(shareIntent);
            }
            break;

        // The default label sits before later cases, but Java matches labels by value. Groups 11
        // to 19 still reach their own cases, and only other groups go to super.
        default:
            return super.onContextItemSelected(menuItem);

        // Download then play: a play intent is built with the track, player type 0, playlist id,
        // the manager's prefs prefix, the title, and a PendingIntent that reloads
        // "Audio348391_playlist.json". It is then wrapped as a PendingIntent for the cache service
        // to fire after the download. Live streams and items that cannot be downloaded are
        // skipped.
        case 11:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() &&
                    !downloadItem.type.isLiveStream()) {
                    // getService with flags 0 returns an earlier PendingIntent when both the
                    // request code and the intent, extras aside, match. The code from
                    // RequestCodes.next() is what tells a new PendingIntent with new extras apart.
                    int playRequestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = downloadItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio348391_PlaylistManager.
                                getPrefsPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", title);
                    Intent loadIntent = Audio348391_PlaylistManager.
                                         createLoadIntent(this,
                                                          "Audio348391_playlist.json");
                    int loadRequestCode = RequestCodes.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        // A bound cache service starts the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same PendingIntent starts the service,
                        // so the download works before the cache connection is up.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(downloadItem.uri, false,
                                                            true,
                                                            playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                    downloadItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        String eventName = buildEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                    } else {
                        Toast errorToast = Toast.makeText(this,
                                                      R.string.error_unable_to_start_audio_service,
                                                      Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
            }
            break;

        // Download only. When the cache service has to be started by intent, AUTOPLAY is false;
        // live streams and items that cannot be downloaded are skipped as above.
        case 12:
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem != null && downloadItem.isDownloadable() &&
                    !downloadItem.type.isLiveStream()) {
                    if (audioCacheService != null)
                        audioCacheService.downloadFile(downloadItem.uri);
                    else {
                        Intent downloadIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                downloadItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it the entry is left as it is.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem cancelItem = playlist.getItem(position);
                if (cancelItem != null)
                    audioCacheService.cancelDownload(cancelItem.uri);
            }
            break;

        // Both groups play the track at that position.
        case 14:
        case 15:
            playTrack(position);
            String eventName = buildEventName();
            String activityTitle = getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the service holds this playlist and the position is its
        // current track, so a menu on another row never pauses the playing one. The retry count
        // and auto-resume are reset first.
        case 16:
            if (audioService != null && playlist != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    String pauseAction = audioService.getPauseAction();
                    Intent pauseIntent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // On the current track the service seeks to 0 and the cached size is zeroed. On any other
        // track only the size is zeroed, which needs the cache service. The list is redrawn only
        // when something changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (samePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        audioCacheService.setItemSize(uri, 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    String uri = playlist.getUri(position);
                    audioCacheService.setItemSize(uri, 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletion goes through the bound cache service, or through a DELETE intent that starts
        // the service when it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem != null)
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(deleteItem.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                deleteItem.uri);
                        startService(deleteIntent);
                    }
            }
            break;
        }
        return true;
    }

    /**
     * Before API 23 there is no runtime check for this permission, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Stores the pending pair, then asks the user. OK (-1) opens the system write-settings screen
     * for this app's package with RQID_WRITE_SETTINGS, and onActivityResult continues from there.
     * Cancel (-2), any other button, or dismissing the dialog clears the pair. The package uri is
     * a fixed string, so it has to match the application id.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new
                                 DialogInterface.OnClickListener() {

                             @Override
                             public final void onClick(DialogInterface dialogInterface, int which) {
                                 switch (which) {
                                 case -2:
                                     pendingRequestCode = -1;
                                     pendingSoundType = -1;
                                     break;

                                 case -1:
                                     Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                     String uriString = "package:com.mivorio.dev722938.app820717";
                                     Uri uri = Uri.parse(uriString);
                                     settingsIntent.setData(uri);
                                     startActivityForResult(settingsIntent, RQID_WRITE_SETTINGS);
                                     break;

                                 default:
                                     pendingRequestCode = -1;
                                     pendingSoundType = -1;
                                     break;
                                 }
                             }

                         }, new DialogInterface.
                                               OnCancelListener() {

                                     @Override
                                     public final void onCancel(DialogInterface dialogInterface) {
                                         pendingRequestCode = -1;
                                         pendingSoundType = -1;
                                     }
                                 });
    }

    /**
     * True when there is no TelephonyManager or the phone type is not PHONE_TYPE_NONE (0). A
     * Wi-Fi-only tablet reporting NONE gets false, which hides the ringtone menu item and makes
     * applySoundAs refuse sound type 1.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService("phone");
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != 0;
    }

    /**
     * Second step of the chain. If WRITE_EXTERNAL_STORAGE is already granted (0), the sound is
     * applied at once, mapping the request code to sound type 1, 2 or 4, and the pair is cleared.
     * Otherwise the permission is requested, after a rationale dialog when the system asks for
     * one. onRequestPermissionsResult then reads the stored pair back, so it must stay untouched
     * until then.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingSoundType = trackIndex;
        int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionState == 0) {
            switch (requestCode) {
                case RQID_RINGTONE:
                    applySoundAs(trackIndex, 1);
                    break;

                case RQID_NOTIFICATION:
                    applySoundAs(trackIndex, 2);
                    break;

                case RQID_ALARM:
                    applySoundAs(trackIndex, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        } else {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (showRationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case -1:
                                // The rationale path requests with pendingRequestCode, which was
                                // set from requestCode at the top of this method.
                                ActivityCompat.requestPermissions(Audio348391.this,
                                                                  new String[]{
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                                                  }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showChoiceDialog(message, clickListener, cancelListener);
            } else {
                String permissions[] = new String[1];
                permissions[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    /**
     * Runs for every permission result, including codes this class did not ask for. grantResults[0] == 0 is
     * PERMISSION_GRANTED. An empty grant array means the request was interrupted, and nothing is
     * applied then. The pending pair is cleared on every path, so each request is used at most
     * once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // Request codes map to sound types as in requestRingtonePermission: 1 to 1, 2 to 2, 3 to
        // 4. The track comes from pendingSoundType, which was stored before the request was made.
        switch (requestCode) {
        case RQID_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == 0)
                applySoundAs(pendingSoundType, 1);
            break;
        case RQID_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == 0)
                applySoundAs(pendingSoundType, 2);
            break;
        case RQID_ALARM:
            if (grantResults.length > 0 && grantResults[0] == 0)
                applySoundAs(pendingSoundType, 4);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    // asks the SetRingtoneService to use the track at index trackIndex as a sound of type soundType
    private void applySoundAs(int trackIndex, int soundType) {
        // Checks run in this order, each showing a toast and returning on failure: external
        // storage mounted, a playlist present, a valid index with an item, not a live stream, and
        // for the ringtone type a phone radio. Only then is SetRingtoneService started with the
        // item, the playlist folder and the sound type.
        if (!isExternalStorageMounted()) {
            String typeLabel = getSoundTypeLabel(soundType);
            String message = getString(R.string.unable_to_set_no_external_storage,
                                  new Object[]{
                                      typeLabel
                                  });
            Toast noStorageToast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            noStorageToast.show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && soundType == 1) {
            Toast wifiToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            wifiToast.show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Accepts only sound types 1, 2 and 4; anything else throws. Passing RQID_ALARM (3) instead of
     * its sound type 4 fails with "Invalid type: 3".
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());

        case 1:
            label = getString(R.string.ringtone);
            break;
        case 2:
            label = getString(R.string.notification_sound);
            break;
        case 4:
            label = getString(R.string.alarm_sound);
            break;
        }
        return label;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument: -1 for
     * positive, -2 for negative. The cancel listener covers the dialog being cancelled without a
     * button.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener, DialogInterface.
                                                                                       OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only while playing and only when this playlist is in the service;
     * otherwise play shows. The hidden one is GONE (8) and the other VISIBLE (0), so the hidden
     * one takes no space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isCurrentPlaylistPlaying()) {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(8);
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(0);
        } else {
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(0);
            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(8);
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or missing storage gives
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted"
                   .equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves the controls' background alone. The accent goes to applyThemeColors,
     * where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(accent);
    }

    @Override
    protected void onUserLeaveHint() {}


    /**
     * With accent -1, the toolbar theme's text color is used; if the theme attribute does not
     * resolve, accentColor keeps its previous value. iconColor starts as the accent and becomes
     * the theme's inactive shade when the theme resolves. Playback buttons and texts take
     * accentColor. Shuffle and repeat start in iconColor, and the icon updaters switch them to the
     * accent when active.
     */
    private void applyThemeColors(int accent) {
        if (accent != -1) {
            accentColor = accent;
        } else {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themedContext = ThemeUtils.createTheme(this, toolbarTheme);
                accent = ThemeUtils.getTextColor(themedContext);
                accentColor = accent;
            }
        }
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themedContext = ThemeUtils.createTheme(this, toolbarTheme);
            int baseColor = accentColor;
            int inactiveColor = ThemeUtils.getInactiveColor(themedContext, baseColor);
            iconColor = inactiveColor;
        }
        ImageView playIcon =
            (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon =
            (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel =
            (TextView)findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(accentColor);
        }
        TextView currentTimeLabel =
            (TextView)findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(accentColor);
        }
        ImageView prevIcon =
            (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon =
            (ImageView)findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel =
            (TextView)findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(accentColor);
        }
    }

    /**
     * When enabled, the share item is always shown as an action (2). The refresh item stays only
     * while refreshPending is true. If showRefreshAction ran before the menu existed,
     * progressActive is true, and the action view is expanded now that the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,
                             menu);
        if (!shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    int shareIcon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIcon);
                }
            }
        }
        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                       (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running info task is cancelled, the service reference dropped and the blink handler
     * stopped, all before super.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopTitleBlink();
        super.onDestroy();
    }

    /**
     * Items handled here return true. Shuffle items and unknown ids return false and so also reach
     * super, and repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The scroll position is saved first: expanding replaces the playlist, and refreshAdapter
        // restores the saved position afterwards.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            String eventName = buildEventName();
            String activityTitle = getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            else
                handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            else
                handled = false;
            break;

        // Prefers the service's now-playing text unless it is empty or the no_track text, and
        // appends the uri of a remote current item. Without a service track, the playlist's
        // current item is used. An empty result falls back to listening_to with the app name.
        case R.id.share:
        {
            String listeningText = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    listeningText = getString(R.string.listening_to, nowPlayingText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote())
                {
                    if (listeningText.length() > 0)
                        listeningText = listeningText + " ";
                    listeningText = listeningText + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                listeningText = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = listeningText.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getName(this, defaultAccentColor)) : listeningText;
            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            startActivity(shareIntent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                String stopAction = audioService.getStopAction();
                Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager's shared current playlist with one built from an expander carrying this
     * activity's id, modes and owner class, with no tracks added. It then asks the manager service
     * to build tracks from the four resource arrays and save them to "Audio348391_playlist.json".
     * The PLAYLIST_EXPANDED or ERROR broadcast hides the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio348391_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio348391/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio348391_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348391_track_files);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348391_track_titles);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348391_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348391_track_types);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348391_playlist.json");
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * With the refresh item present, the action view is expanded now and progressActive is
     * cleared. Without it, progressActive records the request, so onCreateOptionsMenu can expand
     * the item once it exists; the flag is saved as "StartProgressWhenActionReady".
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        progressActive = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The list position and the playlist's state are saved on each pause. retainingInstance is
     * reset here and set again by onRetainCustomNonConfigurationInstance when a configuration
     * change follows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, SAVED
     * loads with a max age of one day (86,400,000 ms), and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio348391_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver expand instead. onCreate passes 0 when restoring track info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.LOAD",
                null, this, Audio348391_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348391_playlist.json");
        loadIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Holds the shuffle and repeat modes in private mode (0). The list position uses
     * getPreferences(0), a separate file per activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", 0);
    }

    /**
     * Receivers go on the LocalBroadcastManager created in onCreate, so only in-process broadcasts
     * arrive. Each is registered only while its field is null, which onStop restores.
     * updatePlayerControls may run before the service connects, showing the idle state until
     * onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio348391.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updatePlayerControls();
    }

    /**
     * The playlist is saved unless the manager is already saving. The task, bindings and receivers
     * are released. The cached title and seek bar views are dropped so the next start finds them
     * again, and the refresh progress is collapsed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio348391_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts the service, so it is in place when SAVE is handled.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.SAVE",
                null, this, Audio348391_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348391_playlist.json");
        Audio348391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * broadcastManager must exist before onStart registers receivers. The controls stub is
     * inflated with the music_controls layout and hidden if nothing inflates. setInflatedId(-1),
     * that is View.NO_ID, lets the inflated view keep the id from its own layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio348391_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
            (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
            (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getNameId(this);
        }
        // true if track info is showing or was being fetched before a restart
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was running. The playlist is
        // then loaded with a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // The auto-play extra is read only on a fresh create, so a recreated activity does not
        // replay the track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playAfterLoad = false;
        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, and a fixed one is built at once from the resource arrays and shown. If a
        // load is already running, its broadcast will deliver the playlist. A fresh create then
        // only recomputes whether the playlist is expandable, and a running expansion shows the
        // refresh progress.
        if (!Audio348391_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio348391_track_types,
                                                  R.array.Audio348391_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long maxAge;
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxAge = 86400000L;
                else
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio348391/playlist_9";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                      R.array.Audio348391_track_files, R.array.Audio348391_track_titles,
                      R.array.Audio348391_track_descriptions, R.array.Audio348391_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.playlistMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                                                      R.array.Audio348391_track_types,
                                                      R.array.Audio348391_track_files);
            }
            if (Audio348391_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume while this
        // activity is in front.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this,
                       (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info view, built once and refilled by onPrepareDialog; closing it with
     * OK or cancel clears showingTrackInfo, so it is not restored. Dialog 3 is an indeterminate
     * progress dialog. Cancelling it cancels the running fetch and removes the dialog, so the next
     * showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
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
     * True only for a non-null uri that differs from lastBadHtml. A null uri yields false, so a
     * live stream without a uri gets empty info instead of a fetch.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        boolean  different;
        if (uri != null && !uri.equals(lastBadHtml))
            different = true;
        else
            different = false;
        return different;
    }

    /**
     * For dialog 2, each section is shown when its string is non-empty and set GONE otherwise. The
     * scroll restore is posted so it runs after the dialog is laid out, when scrollTo can reach
     * trackInfoScrollY.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(0);
                    if (artistLine != null)
                        artistLine.setVisibility(0);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(8);
                    if (artistLine != null)
                        artistLine.setVisibility(8);
                    if (artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(0);
                    if (albumLine != null)
                        albumLine.setVisibility(0);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(8);
                    if (albumLine != null)
                        albumLine.setVisibility(8);
                    if (albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(0);
                    if (yearLine != null)
                        yearLine.setVisibility(0);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(8);
                    if (yearLine != null)
                        yearLine.setVisibility(8);
                    if (yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if (descriptionText != null)
                        descriptionText.setVisibility(8);
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch each time it is prepared. A live stream whose uri differs
            // from lastBadHtml runs the Callbacks task, other live streams get empty info at once,
            // assets run AssetInfoTask, and all other items run FileInfoLoader. Without a pending
            // item, an error runnable is posted.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        AudioItemCallback itemCallback =
                            new AudioItemCallback(this, item);
                        Callbacks shoutcastTask = new Callbacks(itemCallback);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoLater(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback trackInfoCallback =
                    new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // An asset path is the playlist folder joined with the uri: folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3", and a null or empty folder opens
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        // If the asset cannot be opened, the fetch state is cleared and
                        // ItemLoadRunnable is posted with the item.
                        exception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new ItemLoadRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoLoader fileInfoLoader = new FileInfoLoader(trackInfoCallback);
                trackInfoTask = fileInfoLoader;
                fileInfoLoader.execute(new String[]{item.uri});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Keys here must match those read in onCreate. The dialog's scroll offset is read from the
     * live view only while it shows, so a closed dialog keeps the last known offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Checks the shuffle item for the current mode and the repeat item for the current repeat
     * mode, with off as the default for any mode not matched.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        MenuItem checkedItem = null;
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                int shuffleItemId = playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                checkedItem = shuffleSubMenu.findItem(shuffleItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode =
                    getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                checkedItem = repeatSubMenu.findItem(repeatItemId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Updates both the activity's playlist and the service's. The service copy is shuffled only
     * when there is no local playlist or hasSameOrder reports a different order, so a service
     * already holding our order is not shuffled again. The mode is committed synchronously to
     * preferences, where getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queuing several toasts.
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

    /**
     * SEQUENTIAL shows the plain icon in the inactive color; SHUFFLE keeps the current drawable
     * and takes the accent color.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * loadShuffleMode returns a mode whenever preferences exist, defaulting to SEQUENTIAL, so the
     * playlist and service fallbacks apply only when preferences are null. A stored name that is
     * not a PlaylistMode constant makes valueOf throw.
     */
    private  Playlist.PlaylistMode  getShuffleMode() {
        Playlist.PlaylistMode  mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                 mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return  mode;
    }

    private Playlist.PlaylistMode  loadShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Same order as getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, with the playlist
     * and service consulted only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode =  playlist.repeatMode;
            } else if (audioService != null) {
                mode =  audioService.getRepeatMode();
            } else {
                mode =  Playlist.RepeatMode.OFF;
            }
        }
        return  mode;
    }

    private Playlist.RepeatMode  loadRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Sets the mode on the service and the playlist where present, redraws the icon and commits
     * the mode to preferences. Only a non-empty message is toasted, so menu callers pass null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the accent,
     * and ALL_TRACKS the plain icon in the accent. The last setColorFilter call decides the final
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
           int color;
           switch (mode) {
            case OFF:
                   repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   color = iconColor;
                   break;
            case ONE_TRACK:
                   repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                   color = accentColor;
                   break;
            case ALL_TRACKS:
                   repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                   color = accentColor;
                   break;

            default:
                   repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                   return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Scrolls to the first fully visible index saved by saveListPosition, or to 0 when none is
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int restoreIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }
    }

    /**
     * A result of -1 means no fully visible item and is stored as 0. The playlist's playback state
     * name and current index go into the same preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int saveIndex = 0;
            if (firstIndex != -1) saveIndex  = firstIndex;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt( "listIndex",  saveIndex);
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
     * Returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist with the saved modes, sync it into
     * the service and redraw; LOADED also saves it and refreshes the controls. NOT_LOADED starts
     * an expansion, while EXPANDED and an ERROR with ERROR_EXPANDING status hide the refresh
     * progress. SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // whether the service should be switched over to the newly received playlist
            boolean switchService = true;

            if ("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // switchService stays true only when audioService is non-null, so the later setPlaylist
                // call cannot hit a missing service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    switchService = false;
                }
                // switchService was decided above against the previous playlist, before the field
                // is replaced. syncServicePlaylist then receives the same object as the playlist
                // field.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio348391_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylistToFile();
                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopTitleBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    switchService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                Playlist loadedPlaylist = Audio348391_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (switchService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus =  PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED maps the
     * state to the controls and then redraws the list; POSITION_CHANGED moves the seek bar and
     * time; NOW_PLAYING_TEXT_CHANGED sets the title; and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and starts the blink at position 0. Stopped
                // resets the bar and blanks any title other than no_track. Playing refreshes
                // everything through updatePlayerControls, and Paused stops the blink and shows
                // play.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track title. While the service is stopped
                // and a real title is shown, the new text is replaced by an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * doInBackground reads the activity's fields on a background thread and only changes cache
         * entries. onPostExecute redraws the list on the main thread when something changed and
         * the task was not cancelled.
         */
        Audio348391 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With a service, each playlist item is reconciled. A cached flag is cleared unless
            // offline playback is allowed and the file exists. A DOWNLOADED entry becomes cached
            // under the same test or drops to NONE. A QUEUED entry downloads when queued downloads
            // are allowed, and PLAYING or STREAMING on any item but the one playing here becomes
            // STOPPED.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean autoDownload = NetworkPrefs.isQueuedDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingHere = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingHere ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isPlayingItem = trackItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingHere || !isPlayingItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item playing from this playlist then gets STREAMING, PLAYING or
                            // PAUSED from the service, so its entry ends with the live state. A
                            // stopped service leaves it as the loop set it, through continue.
                            if (playingHere && isPlayingItem) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached and DOWNLOADED rules apply; continue
                    // skips entries that need no change, so changed is set only for updated ones.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws only for an uncancelled run that changed something and only while the recycler
         * view exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
