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
    private static final int RQID_NOTIFICATION = 2;
    private static final int RQID_ALARM = 3;
    private static final int RQID_WRITE_SETTINGS = 50;

    /* private static members */
    private static boolean firstLaunch = true;
    // a helper for locating the parent activity
    private static NavigationHelper parentChecker = new NavigationHelper();

    /* instance variables */
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private String statusText;

    private int swatchColor;

    int defaultAccentColor = -1;

    // request code and sound type for the in-flight permissions request
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track picked from the context menu, not a ringtone type.
     * applySoundAs takes it as its track argument, and -1 means no request is in flight.
     */
    private int pendingSoundType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;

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

    private boolean playlistExpandable;

    private boolean playAfterLoad;

    private MenuItem refreshMenuItem;

    private boolean progressActive;

    private int accentColor = -536870913; // a sentinel value

    private int iconColor = -536870913; // a sentinel value

    private int lastRotation = -1;

    // this is true while we're retaining state because of a config change
    private boolean retainingInstance;

    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    boolean showingTrackInfo;

    private Playlist playlist;

    private PlaylistLoadTask metadataTask;

    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private boolean titleBlinkVisible = false;

    private CacheSyncTask cacheSyncTask;

    private boolean refreshPending;

    private final Handler mainHandler = new Handler();

    private int pendingAutoPlayTrack = -1;

    private LocalBroadcastManager broadcastManager;

    volatile String lastBadHtml;

    TrackInfoTask trackInfoTask;

    AudioItem pendingTrackItem;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * On connection the UI and the service settle on one playlist. An empty service receives ours.
     * If the service already holds the same playlist, we adopt its instance, so the shown current
     * index and state match playback. Any pending autoplay runs only after this.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname,
                                             IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder)ibinder;
            AudioService audioservice =
                (AudioService)servicebinder.serviceReference.get();
            audioService = audioservice;
            serviceBound = true;
            updatePlayerControls();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackstate =
                    audioService.getPlaybackState();
                if (playbackstate == AudioService.PlaybackState.Paused) {
                    stopTitleBlink();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(playlist1)) {
                    playlist = playlist1;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistadapter =
                        (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistadapter != null)
                        playlistadapter.setPlaylist(playlist1);
                }
                // A launch-time autoplay track wins over playAfterLoad, and both are cleared once
                // used. With no playlist loaded yet, they stay pending until refreshAdapter runs.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playAfterLoad = false;
                } else if (playAfterLoad) {
                    playTrack(0);
                    playAfterLoad = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname,
                                             IBinder ibinder) {
            ServiceBinder servicebinder = (ServiceBinder)ibinder;
            AudioCacheService audiocacheservice =
                (AudioCacheService)servicebinder.serviceReference.get();
            audioCacheService = audiocacheservice;
            cacheServiceBound = true;
            // The shared cache file is selected before this activity's own cache file is merged
            // into it. Reversing the order would merge into whichever file was current before.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio348391_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            // Drops the task reference, since it depends on the cache service that just went away.
            metadataTask = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkHandler titleBlinker = new BlinkHandler(new Runnable() {

        // Alternates the current time between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps its
        // space in the layout, so the row does not shift while blinking.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(0);
                else
                    currentTimeView.setVisibility(4);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private void setTrackTitle(String s) {
        statusText = s;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null)
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * The adapter is created once, and afterwards only repointed at the current playlist, so the
     * RecyclerView keeps its state. The saved scroll position is restored before any autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                        R.layout.audio_list_row_audio348391));
        else {
            PlaylistAdapter playlistadapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean flag =
                    playlist.isSameAs(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && different playlist). A paused session of
                // this same playlist is left paused. pendingAutoPlayTrack is cleared even when
                // nothing was played, so it fires at most once.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !flag)
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            } else if (playAfterLoad) {
                boolean flag1 =
                    playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    audioService.isPaused() && !flag1)
                    playTrack(0);
            } else {
                // Neither kind of autoplay is pending, so there is nothing to reset.
                return;
            }
            playAfterLoad = false;
        }
    }

    // called by the playlist adapter when the user clicks on a playlist entry
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        } else {
            playTrack(i);
            String s = buildEventName();
            String s1 = getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * The current index is set before the item is read through the adapter, so the adapter's item
     * at i and the playlist agree. The track index travels in the intent and the service starts at
     * it. titleView is dropped, so the next title update looks the view up again.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter playlistadapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(i);
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            String s = audioService.getPlayAction();
            Intent intent = new Intent(s, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", i);
            startService(intent);
            titleView = null;
            // bindService with flag 1 (BIND_AUTO_CREATE) creates the service if needed.
            // serviceBinding keeps onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, 1);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * The group ids set here are the ones onContextItemSelected switches on: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. Each item id is the playlist index. The ringtone
     * entry is offered only on devices with phone service.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int i) {
        if (playlist == null || !playlist.isValidIndex(i))
            return;
        AudioItem audioitem = playlist.getItem(i);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, i, 0,
                            R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService())
            contextmenu.add(1, i, 0,
                            R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            contextmenu.add(2, i, 0,
                            R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            contextmenu.add(3, i, 0,
                            R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            contextmenu.add(4, i, 0,
                            R.string.audio_context_menu_share);
    }

    /**
     * Only fills the fields that onPrepareDialog shows; it opens nothing itself. Artist, album and
     * year are always blanked, so those rows are hidden. Shoutcast lines are built only for real
     * info, not for the shared empty() instance, and status 0 reads as offline.
     */
    private void showTrackInfo(AudioItem audioitem,
                               ShoutcastInfo shoutcastinfo) {
        String s;
        if (shoutcastinfo != null &&
            shoutcastinfo != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (shoutcastinfo.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.title + separator + separator + shoutcastinfo.getSongTitle();
            else
                trackInfoTitle = audioitem.title;
            s =
                    getString(shoutcastinfo.status != 0 ?
                                  R.string.metadata_status_online
                                                  :
                                  R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            new Object[]{
                                Integer.valueOf(shoutcastinfo.currentListeners),
                                Integer.valueOf(shoutcastinfo.uniqueListeners)
                            }) +
                    separator +
                    getString(R.string.metadata_peak_listeners,
                            new Object[]{
                                Integer.valueOf(shoutcastinfo.peakListeners)
                            }) +
                    separator +
                    getString(R.string.metadata_max_listeners,
                            new Object[]{
                                Integer.valueOf(shoutcastinfo.maxListeners)
                            }) +
                    separator +
                    getString(R.string.metadata_bitrate,
                            new Object[]{
                                Integer.valueOf(shoutcastinfo.bitrate)
                            });
        } else {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Posting to the main handler keeps the dialog calls on the UI thread whichever thread
     * delivers the result. The task and pending item are cleared first, so a later rotation does
     * not start the fetch again.
     */
    void showTrackInfoLater(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null)
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) opens. The
                    // scroll position resets to the top for each new track.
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

    private String buildNowPlayingText(AudioItem audioitem) {
        String s = "";
        if (audioitem != null)
            if (audioitem.title != null &&
                audioitem.title.length() > 0) {
                s = audioitem.title;
                String s1 = audioitem.artist;
                String s2 = audioitem.album;
                String s3 = audioitem.year;
                boolean flag =
                    s1 != null && s1.length() > 0;
                boolean flag1 =
                    s2 != null && s2.length() > 0;
                boolean flag2 =
                    s3 != null && s3.length() > 0;
                if (flag || flag1 || flag2) {
                    s += " (";
                    if (flag) {
                        s += s1;
                        if (flag1)
                            s += ", " + s2;
                        if (flag2)
                            s = s + ", " + s3;
                    } else if (flag1) {
                        s += s2;
                        if (flag2)
                            s = s + ", " + s3;
                    } else if (flag2) {
                        s += s3;
                    }
                    s += ")";
                }
                if (audioitem.isRemote()) {
                    if (s.length() > 0)
                        s += " ";
                    s += audioitem.uri;
                }
            } else if (audioitem.uri != null &&
                       audioitem.uri.length() > 0) {
                s = audioitem.uri;
            }
        return getString(R.string.listening_to, new Object[]{
                             s
                         });
    }

    /**
     * True when the service holds this same playlist, whether or not it is actually playing. Many
     * handlers use this test to ignore service events for other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The seek bar is looked up again on every call because onStop clears it. When the service is
     * not on this playlist, the controls are reset and disabled.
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
                // The title is replaced only when it is missing or still shows no_track. This
                // keeps the now-playing text from broadcasts from being overwritten.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String s = audioService.getNowPlayingText();
                    setTrackTitle(s);
                }
                int i = audioService.getCurrentPosition();
                String s1;
                // A position or duration of -1 means unknown and is shown as "0:00".
                if (i != -1) {
                    seekBar.setProgress(i);
                    s1 = TimeFormatter.format(i);
                } else {
                    seekBar.setProgress(0);
                    s1 = "0:00";
                }
                setCurrentTimeText(s1);
                i = audioService.getDuration();
                if (i != -1)
                    s1 = TimeFormatter.format(i);
                else
                    s1 = "0:00";
                setTotalTimeText(s1);
                // progressUpdater is scheduled only while playing. It keeps rescheduling itself at
                // 1000 ms until playback stops.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekbar, int i1, boolean flag1) {
                    // Only user drags seek (fromUser). Seeking happens only while the service
                    // plays this playlist, though the time label follows the drag either way.
                    if (flag1 && audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(i1);
                        setCurrentTimeText(TimeFormatter.format(i1));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekbar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar seekbar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Runs once per second while the service reports playing. It ends when playback stops, the
     * service is gone, or onStop clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int i = audioService.getCurrentPosition();
                if (i != -1) {
                    seekBar.setProgress(i);
                    String s = TimeFormatter.format(i);
                    setCurrentTimeText(s);
                } else {
                    seekBar.setProgress(i);
                    String s1 = "0:00";
                    setCurrentTimeText(s1);
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Blinking needs the current-time view to have been found already. Without it nothing starts.
     * The view is made visible after start.
     */
    private void startTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.start();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * Stopping does not reset the visibility; the view keeps its last blink state.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.stop();
    }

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
     * False when the cache service is unbound or the path is null or empty. The stored path is
     * resolved through the cache service before checking the disk.
     */
    private boolean cachedFileExists(String s) {
        return audioCacheService != null && s != null && s.length() > 0
                && new File(audioCacheService.getFilePath(s)).exists();
    }

    // hands the given playlist to the audio service, keeping the current track in sync
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if its item is the service's current
                    // item. Otherwise the current item is looked up in newPlaylist, first as an
                    // item and then by uri. -1 leaves newPlaylist's index untouched.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null) {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOf(audioitem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes over the service's playback state, so list rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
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
     * Play hands our playlist to the service and starts at the current index, or 0 without a
     * playlist. Prev and next drive the service only when it plays this playlist. Otherwise they
     * just move the highlighted entry locally.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int i = view.getId();
            if (i == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    String s = audioService.getPlayAction();
                    Intent intent = new Intent(s, null, this, audioService.getClass());
                    int i1 = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", i1);
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String s1 = buildEventName();
                    String s2 = getActivityTitleForAnalytics();
                }
            } else if (i == R.id.pause) {
                if (audioService != null) {
                    String s3 = audioService.getPauseAction();
                    Intent intent1 = new Intent(s3, null, this, audioService.getClass());
                    startService(intent1);
                }
            } else if (i == R.id.stop) {
                if (audioService != null) {
                    String s4 = audioService.getStopAction();
                    Intent intent2 = new Intent(s4, null, this, audioService.getClass());
                    startService(intent2);
                }
            } else if (i == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    String s5 = audioService.getPreviousAction();
                    Intent intent3 = new Intent(s5, null, this, audioService.getClass());
                    startService(intent3);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(this,
                                                 R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (i == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    String s6 = audioService.getNextAction();
                    Intent intent4 = new Intent(s6, null, this, audioService.getClass());
                    startService(intent4);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else {
                    Toast toast1 = Toast.makeText(this,
                                                  R.string.error_no_playlist,
                                                  Toast.LENGTH_LONG);
                    toast1.show();
                }
            } else if (i == R.id.indicator_shuffle) {
                Playlist.PlaylistMode playlistmode = getShuffleMode();
                if (playlistmode == Playlist.PlaylistMode.SEQUENTIAL) {
                    String s7 = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, s7);
                } else {
                    String s8 = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, s8);
                }
            } else if (i == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                switch (repeatmode) {
                case OFF:
                    String s9 = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, s9);
                    break;
                case ONE_TRACK:
                    String s10 = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, s10);
                    break;
                case ALL_TRACKS:
                    String s11 = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, s11);
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Returns from the system write-settings screen. The result code is ignored and canWrite is
     * checked again instead. If access is now granted, the stored ringtone request is resumed;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int i, int j, Intent intent) {
        if (i == RQID_WRITE_SETTINGS)
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1)
                    requestRingtonePermission(pendingRequestCode,
                                              pendingSoundType);
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        super.onActivityResult(i, j, intent);
    }

    /**
     * Menu items are added with the playlist index as their item id and the action as their group
     * id. An id of -1 therefore means the item is not one of these. Group 6 opens track info,
     * groups 1 to 3 set a sound, group 4 shares, and groups 11 to 19 handle download, play, pause,
     * stop, restart and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int i = menuitem.getItemId();
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int j = menuitem.getGroupId();
        // Only records the item and shows dialog 3. onPrepareDialog starts the actual metadata
        // fetch whenever that dialog is shown.
        if (j == 6) {
            if (playlist != null) {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null) {
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean flag = false;
        Intent intent = null;
        switch (j) {
        case 1:
            // WRITE_SETTINGS must be held before the storage permission is requested. i here is
            // the track index, not a sound type.
            if (ringtoneEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(RQID_RINGTONE, i);
                else
                    requestWriteSettingsPermission(RQID_RINGTONE, i);
            break;

        case 2:
            if (notificationEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(RQID_NOTIFICATION, i);
                else
                    requestWriteSettingsPermission(RQID_NOTIFICATION, i);
            break;

        case 3:
            if (alarmEnabled)
                if (canWriteSettings())
                    requestRingtonePermission(RQID_ALARM, i);
                else
                    requestWriteSettingsPermission(RQID_ALARM, i);
            break;

        case 4:
            if (shareEnabled) {
                // k holds the error message to show, and 0 means no error. It starts as "no
                // playlist", switches to "could not get item" for a null entry, and becomes 0 when
                // a share text was built.
                int k = R.string.error_no_playlist;
                if (playlist != null) {
                    AudioItem audioitem1 = playlist.getItem(i);
                    if (audioitem1 != null) {
                        k = 0;
                        String s = buildNowPlayingText(audioitem1);
                        if (s.length() == 0)
                        {
                            s = getString(R.string.listening_to, AppInfo.getName(this, defaultAccentColor));
                        }
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s);
                        flag = false;
                    } else {
                        k = R.string.error_could_not_get_selected_item;
                    }
                }
                if (k != 0) {
                    Toast toast = Toast.makeText(this, k, Toast.LENGTH_LONG);
                    toast.show();
                }
                if (intent != null && !flag)
                    startActivity(intent);
            }
            break;

        // A default label placed before other cases still only matches ids without a case of their
        // own. Groups 11 to 19 below are reached normally.
        default:
            return super.onContextItemSelected(menuitem);

        case 11:
            if (playlist != null) {
                AudioItem audioitem2 = playlist.getItem(i);
                if (audioitem2 != null && audioitem2.isDownloadable() &&
                    !audioitem2.type.isLiveStream()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    // PendingIntents that differ only in extras are treated as equal, and with
                    // flags 0 an existing one would be reused along with its old extras. A shared
                    // code could therefore replay the wrong track index or title.
                    int l = RequestCodes.next();
                    Playlist playlist1 = playlist;
                    String s1 = audioitem2.title;
                    Intent intent2 = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
                            null, this, AudioService.class);
                    intent2.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", i);
                    intent2.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    if (playlist1 != null)
                        intent2.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID", playlist1.id);
                    intent2.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio348391_PlaylistManager.
                                getPrefsPrefix());
                    if (s1 != null && !s1.isEmpty())
                        intent2.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", s1);
                    Intent intent4 = Audio348391_PlaylistManager.
                                         createLoadIntent(this,
                                                          "Audio348391_playlist.json");
                    int j1 = RequestCodes.next();
                    PendingIntent loadPendingIntent = PendingIntent.getService(this, j1, intent4, 0);
                    intent2.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                            loadPendingIntent);
                    // This PLAY intent is handed to the cache service as the intent to fire once
                    // the download finishes. It carries the playlist id, the manager prefix and a
                    // load intent, so playback can start without this activity.
                    PendingIntent pendingintent1 = PendingIntent.getService(this, l, intent2, 0);
                    if (pendingintent1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioitem2.uri, false,
                                                            true,
                                                            pendingintent1);
                        } else {
                            Intent intent3 = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent3.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                    audioitem2.uri);
                            intent3.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                            intent3.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT",
                                    pendingintent1);
                            startService(intent3);
                        }
                        String s6 = buildEventName();
                        String s7 = getActivityTitleForAnalytics();
                    } else {
                        Toast toast1 = Toast.makeText(this,
                                                      R.string.error_unable_to_start_audio_service,
                                                      Toast.LENGTH_LONG);
                        toast1.show();
                    }
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem audioitem3 = playlist.getItem(i);
                if (audioitem3 != null && audioitem3.isDownloadable() &&
                    !audioitem3.type.isLiveStream()) {
                    if (audioCacheService != null)
                        audioCacheService.downloadFile(audioitem3.uri);
                    else {
                        Intent intent5 = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent5.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                audioitem3.uri);
                        intent5.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                        startService(intent5);
                    }
                }
            }
            break;

        // Cancelling (13) needs the bound cache service. Unlike download and delete, there is no
        // intent fallback, so nothing happens while unbound.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioitem4 = playlist.getItem(i);
                if (audioitem4 != null)
                    audioCacheService.cancelDownload(audioitem4.uri);
            }
            break;

        case 14:
        case 15:
            playTrack(i);
            String s8 = buildEventName();
            String s9 = getActivityTitleForAnalytics();
            break;

        // Pause (16) and stop (17) act only when the service holds this playlist and the row is
        // its active item. Otherwise a stale menu could control a different track.
        case 16:
            if (audioService != null && playlist != null) {
                boolean flag1 = playlist.isSameAs(audioService.getPlaylist());
                if (flag1 && playlist.isCurrentIndex(i)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    String s2 = audioService.getPauseAction();
                    Intent intent6 = new Intent(s2, null, this, audioService.getClass());
                    startService(intent6);
                }
            }
            break;

        case 17:
            if (audioService != null && playlist != null) {
                boolean flag2 = playlist.isSameAs(audioService.getPlaylist());
                if (flag2 && playlist.isCurrentIndex(i)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    String s3 = audioService.getStopAction();
                    Intent intent7 = new Intent(s3, null, this, audioService.getClass());
                    startService(intent7);
                }
            }
            break;

        // Restart (18) seeks to 0 only on the active item. In both branches the cached size is
        // reset to 0 when the cache service is bound. The list is refreshed only if something
        // changed.
        case 18:
            if (audioService != null && playlist != null) {
                boolean flag3 = false;
                boolean flag4 = playlist.isSameAs(audioService.getPlaylist());
                if (flag4 && playlist.isCurrentIndex(i)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        String s4 = playlist.getUri(i);
                        audioCacheService.setItemSize(s4, 0);
                    }
                    flag3 = true;
                } else if (audioCacheService != null) {
                    String s5 = playlist.getUri(i);
                    audioCacheService.setItemSize(s5, 0);
                    flag3 = true;
                }
                if (flag3) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if (playlist != null) {
                AudioItem audioitem5 = playlist.getItem(i);
                if (audioitem5 != null)
                    if (audioCacheService != null) {
                        audioCacheService.deleteItem(audioitem5.uri);
                    } else {
                        Intent intent8 = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent8.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI",
                                audioitem5.uri);
                        startService(intent8);
                    }
            }
            break;
        }
        return true;
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check exists.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Opens the system screen for WRITE_SETTINGS, which on API 23+ is a special access and cannot
     * be asked for through requestPermissions. The pending pair survives only along the OK path,
     * where onActivityResult picks it up.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int i) {
        pendingRequestCode = requestCode;
        pendingSoundType = i;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         new
                                 DialogInterface.OnClickListener() {

                             @Override
                             public final void onClick(DialogInterface dialoginterface, int j) {
                                 switch (j) {
                                 // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE. Any other
                                 // value, and a cancel, drop the pending request.
                                 case -2:
                                     pendingRequestCode = -1;
                                     pendingSoundType = -1;
                                     break;

                                 case -1:
                                     Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                     // The package in this uri must be this app's own application
                                     // id, or the settings screen opens for a different app.
                                     String s = "package:com.mivorio.dev722938.app820717";
                                     Uri uri = Uri.parse(s);
                                     intent.setData(uri);
                                     startActivityForResult(intent, RQID_WRITE_SETTINGS);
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
                                     public final void onCancel(DialogInterface dialoginterface) {
                                         pendingRequestCode = -1;
                                         pendingSoundType = -1;
                                     }
                                 });
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only an explicit phone type of 0
     * (PHONE_TYPE_NONE) disables ringtone options.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonymanager =
            (TelephonyManager)getSystemService("phone");
        return telephonymanager == null ||
               telephonymanager.getPhoneType() != 0;
    }

    /**
     * Stores the request first, so a later permission result can finish it. With storage access
     * already granted, the sound is applied at once and the pending pair is cleared. Otherwise the
     * RQID is passed as the permission request code, so onRequestPermissionsResult can map it back
     * to ringtone, notification or alarm.
     */
    private void requestRingtonePermission(final int requestCode, final int i) {
        pendingRequestCode = requestCode;
        pendingSoundType = i;
        int k = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (k == 0) {
            switch (requestCode) {
                case RQID_RINGTONE:
                    applySoundAs(i, 1);
                    break;

                case RQID_NOTIFICATION:
                    applySoundAs(i, 2);
                    break;

                case RQID_ALARM:
                    applySoundAs(i, 4);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        } else {
            boolean flag = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (flag) {
                String s = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int j1) {
                        switch (j1) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;

                            case -1:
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
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                showChoiceDialog(s, onclicklistener, oncancellistener);
            } else {
                String as[] = new String[1];
                as[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
                ActivityCompat.requestPermissions(this, as, requestCode);
            }
        }
    }

    /**
     * Runs for every permission result, including codes this class did not ask for. ai[0] == 0 is
     * PERMISSION_GRANTED. An empty grant array means the request was interrupted, and nothing is
     * applied then. The pending pair is cleared on every path, so each request is used at most
     * once.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[]) {
        switch (i) {
        case RQID_RINGTONE:
            if (ai.length > 0 && ai[0] == 0)
                applySoundAs(pendingSoundType, 1);
            break;
        case RQID_NOTIFICATION:
            if (ai.length > 0 && ai[0] == 0)
                applySoundAs(pendingSoundType, 2);
            break;
        case RQID_ALARM:
            if (ai.length > 0 && ai[0] == 0)
                applySoundAs(pendingSoundType, 4);
            break;
        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    // asks the SetRingtoneService to use the track at index i as a sound of type j
    private void applySoundAs(int i, int j) {
        if (!isExternalStorageMounted()) {
            String s1 = getSoundTypeLabel(j);
            String s2 = getString(R.string.unable_to_set_no_external_storage,
                                  new Object[]{
                                      s1
                                  });
            Toast toast = Toast.makeText(this, s2, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem = null;
        if (playlist.isValidIndex(i))
            audioitem = playlist.getItem(i);
        if (audioitem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioitem.type.isLiveStream()) {
            String s = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(j));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService() && j == 1) {
            Toast toast1 = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast1.show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", audioitem);
        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", j);
        startService(intent);
    }

    /**
     * Only 1, 2 and 4 are accepted, and these are the only values applySoundAs is called with
     * here. Any other value throws.
     */
    private String getSoundTypeLabel(int i) {
        String s;
        switch (i) {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());

        case 1:
            s = getString(R.string.ringtone);
            break;
        case 2:
            s = getString(R.string.notification_sound);
            break;
        case 4:
            s = getString(R.string.alarm_sound);
            break;
        }
        return s;
    }

    private void showChoiceDialog(String s,
                                  DialogInterface.OnClickListener onclicklistener, DialogInterface.
                                                                                       OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible, with 8 being GONE. Pause shows only when playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean flag) {
        if (flag && isCurrentPlaylistPlaying()) {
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
     * Only a read-write mount counts. A read-only state ("mounted_ro") does not equal "mounted".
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
     * -1 means no swatch was found, and the controls keep their background. The accent value is
     * passed on, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j) {
        if (i != -1) {
            swatchColor = i;
            LinearLayout linearlayout =
                (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(swatchColor);
        }
        applyThemeColors(j);
    }

    @Override
    protected void onUserLeaveHint() {}


    /**
     * With -1, the accent comes from the toolbar theme. If that attribute does not resolve,
     * accentColor keeps its sentinel. Transport buttons and time labels take the accent; shuffle
     * and repeat take the theme tint of that accent.
     */
    private void applyThemeColors(int i) {
        if (i != -1) {
            accentColor = i;
        } else {
            int j = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (j != 0) {
                Context k = ThemeUtils.createTheme(this, j);
                i = ThemeUtils.getTextColor(k);
                accentColor = i;
            }
        }
        iconColor = accentColor;
        int l = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (l != 0) {
            Context i1 = ThemeUtils.createTheme(this, l);
            int j1 = accentColor;
            int k1 = ThemeUtils.getInactiveColor(i1, j1);
            iconColor = k1;
        }
        ImageView imageview =
            (ImageView)findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview1 =
            (ImageView)findViewById(R.id.pause);
        if (imageview1 != null) {
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview =
            (TextView)findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(accentColor);
        }
        TextView textview1 =
            (TextView)findViewById(R.id.time_current);
        if (textview1 != null) {
            textview1.setTextColor(accentColor);
        }
        ImageView imageview2 =
            (ImageView)findViewById(R.id.prev);
        if (imageview2 != null) {
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview3 =
            (ImageView)findViewById(R.id.next);
        if (imageview3 != null) {
            imageview3.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imagebutton =
            (ImageView)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageview4 =
            (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview4 != null) {
            imageview4.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview2 =
            (TextView)findViewById(R.id.time_total);
        if (textview2 != null) {
            textview2.setTextColor(accentColor);
        }
    }

    /**
     * The refresh item exists only while refreshPending is set. If showRefreshAction ran before
     * the menu existed, progressActive is still true and the progress is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu,
                             menu1);
        if (!shareActionEnabled) {
            menu1.removeItem(R.id.share);
        } else {
            MenuItem menuitem = menu1.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    int i = R.drawable.ic_share_black_24dp;
                    menuitem.setIcon(i);
                }
            }
        }
        if (refreshPending) {
            refreshMenuItem = menu1.findItem(R.id.refresh);
            if (progressActive)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu1.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu1, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                       (LinearLayout)findViewById(R.id.contentAdLayout));
    }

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
     * The shuffle entries return false, so the superclass also sees them. Share prefers the
     * service's current track and falls back to this playlist's current item, then to the app
     * name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        switch (menuitem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag = true;
            break;

        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            String s3 = buildEventName();
            String s4 = getActivityTitleForAnalytics();
            flag = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag = true;
            }
            else
                flag = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag = true;
            }
            else
                flag = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag = true;
            }
            else
                flag = false;
            break;

        case R.id.share:
        {
            String s = "";
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s1);
                AudioItem audioitem2 = audioService.getCurrentItem();
                if (audioitem2 != null && audioitem2.isRemote())
                {
                    if (s.length() > 0)
                        s = s + " ";
                    s = s + audioitem2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildNowPlayingText(playlist.getCurrentItem());
            }
            String text = s.length() == 0
                    ? getString(R.string.listening_to, AppInfo.getName(this, defaultAccentColor)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            flag = true;
            break;
        }

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            flag = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            flag = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                String s5 = audioService.getStopAction();
                Intent intent5 = new Intent(s5, null, this, audioService.getClass());
                startService(intent5);
            }
            flag = true;
            break;

        default:
            flag = false;
            break;
        }
        return flag || super.onOptionsItemSelected(menuitem);
    }

    /**
     * The manager's current playlist is set before the service starts, because the expand action
     * works on that shared instance. The refresh progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio348391_PlaylistManager.class);
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio348391/playlist_9";
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.playlistMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio348391_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348391_track_files);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348391_track_titles);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348391_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348391_track_types);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348391_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * With no menu item yet, progressActive records the request so onCreateOptionsMenu can apply
     * it later. With the item present, it is applied at once and nothing stays pending.
     */
    private void showRefreshAction() {
        boolean flag;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        else
        {
            flag = true;
        }
        progressActive = flag;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressActive = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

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
     * Coming back to the activity re-expands a playlist whose status is EXPANDED. A SAVED one is
     * reloaded if the file is under 86400000 ms (24 hours) old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playliststatus = Audio348391_PlaylistManager.readStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * onCreate passes 0 when track info state was restored, and one day otherwise.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.LOAD",
                null, this, Audio348391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348391_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", 0);
    }

    /**
     * The service is bound only if neither bound nor binding. Each receiver is registered once and
     * unregistered in onStop, so broadcasts reach this activity only between onStart and onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio348391.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            intentfilter2.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter2);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentfilter4 = new IntentFilter("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter4.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter4.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter4.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter4.addAction("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.ERROR");
            intentfilter4.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter4);
            }
        }
        updatePlayerControls();
    }

    /**
     * The playlist is saved unless the manager is already saving. Cached views are dropped so the
     * next start looks them up again, and the refresh progress is hidden, since the menu may be
     * rebuilt.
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
     * The manager saves whatever is set as its current playlist, so the playlist must be set
     * before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.action.SAVE",
                null, this, Audio348391_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348391_playlist.json");
        Audio348391_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * broadcastManager must be set here, before onStart registers receivers with it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio348391_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // With -1 (NO_ID), the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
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
        ImageButton imagebutton =
            (ImageButton)findViewById(R.id.prev);
        if (imagebutton != null)
        {
            imagebutton.setOnClickListener(this);
        }
        ImageButton imagebutton1 =
            (ImageButton)findViewById(R.id.next);
        if (imagebutton1 != null)
        {
            imagebutton1.setOnClickListener(this);
        }
        ImageButton imagebutton2 =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton2 != null)
        {
            imagebutton2.setOnClickListener(this);
        }
        ImageButton imagebutton3 =
            (ImageButton)findViewById(R.id.indicator_repeat);
        if (imagebutton3 != null)
        {
            imagebutton3.setOnClickListener(this);
        }
        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultAccentColor == -1) {
            defaultAccentColor = AppInfo.getNameId(this);
        }
        // true if track info is showing or was being fetched before a restart
        boolean flag;
        // flag is true when the info dialog was showing or a fetch was running. The playlist is
        // then loaded with a max age of 0 instead of one day.
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                flag = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = bundle.getBoolean("StartProgressWhenActionReady");
            refreshPending = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            flag = false;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playAfterLoad = false;
        // No second load starts while the manager is already loading. A playlist that cannot be
        // expanded is built straight from the resource arrays.
        if (!Audio348391_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                  R.array.Audio348391_track_types,
                                                  R.array.Audio348391_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                long l;
                if (!showingTrackInfo && !flag)
                    l = 86400000L;
                else
                    l = 0L;
                loadPlaylist(l);
            } else {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.id = "Audio348391/playlist_9";
                Playlist.PlaylistExpander playlistexpander2 = playlistexpander.addTracks(this,
                      R.array.Audio348391_track_files, R.array.Audio348391_track_titles,
                      R.array.Audio348391_track_descriptions, R.array.Audio348391_track_types);
                playlistexpander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistexpander2.playlistMode = getShuffleMode();
                playlistexpander2.repeatMode = getRepeatMode();
                playlistexpander2.ownerClassName = getClass().getName();
                playlist = playlistexpander2.build();
                refreshAdapter();
            }
        } else {
            // With saved state, the expandable flags came from the bundle. Without it, they are
            // worked out again here.
            if (bundle == null) {
                refreshPending = playlistExpandable = Playlist.isExpandable(this,
                                                      R.array.Audio348391_track_types,
                                                      R.array.Audio348391_track_files);
            }
            if (Audio348391_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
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
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Cancelling the
     * progress dialog cancels the fetch and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog;
        switch (i) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j1) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {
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
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    /**
     * False for a null uri, and for the uri stored in lastBadHtml.
     */
    private boolean isDifferentFromLastHtml(String s) {
        boolean  flag;
        if (s != null && !s.equals(lastBadHtml))
            flag = true;
        else
            flag = false;
        return flag;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown, and empty fields hide
     * their heading, rule and text. Dialog 3 starts the metadata fetch.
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
                            // Scrolling is posted because the ScrollView has no laid-out content
                            // yet. This restores the position saved across rotation.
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
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch Shoutcast info, unless the uri matches lastBadHtml. In that
                // case the dialog opens at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackItem = item;
                        AudioItemCallback audioitemcallback =
                            new AudioItemCallback(this, item);
                        Callbacks callbacks = new Callbacks(audioitemcallback);
                        trackInfoTask = callbacks;
                        callbacks.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoLater(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                TrackInfoCallback trackinfocallback =
                    new TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(trackinfocallback);
                    trackInfoTask = assetinfotask;
                    try {
                        String s1 = item.uri;
                        String s2 = playlist != null ? playlist.folder : null;
                        // An empty or null folder uses the uri as is. Example: folder "audio" and
                        // uri "a.mp3" open "audio/a.mp3".
                        String path = s2 != null && !"".equals(s2) ? s2 + "/" + s1 : s1;
                        assetinfotask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new ItemLoadRunnable(this, item));
                        }
                        return;
                    }
                }
                FileInfoLoader fileinfoloader = new FileInfoLoader(trackinfocallback);
                trackInfoTask = fileinfoloader;
                fileinfoloader.execute(new String[]{item.uri});
                return;
            }
            if (mainHandler != null) {
                mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Saving pendingTrackItem lets onPrepareDialog restart the fetch after recreation. The scroll
     * offset is read only while the dialog is showing; otherwise the key is absent and restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressActive);
        bundle.putBoolean("NeedRefreshAction", refreshPending);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleitem = menu.findItem(R.id.shuffle_mode);
        MenuItem enabledcheck = null;
        if (shuffleitem != null) {
            SubMenu shufflesubmenu = shuffleitem.getSubMenu();
            if (shufflesubmenu != null)
            {
                Playlist.PlaylistMode playlistmode = getShuffleMode();

                int i = playlistmode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                enabledcheck = shufflesubmenu.findItem(i);
                if (enabledcheck != null)
                    enabledcheck.setChecked(true);
            }
        }
        MenuItem repeatitem = menu.findItem(R.id.repeat_mode);
        if (repeatitem != null) {
            SubMenu repeatmenu = repeatitem.getSubMenu();
            if (repeatmenu != null) {
                Playlist.RepeatMode repeatmode =
                    getRepeatMode();
                int j = R.id.repeat_mode_off;
                switch (repeatmode) {
                case ALL_TRACKS:
                    j = R.id.repeat_mode_all;
                    break;

                case ONE_TRACK:
                    j = R.id.repeat_mode_single;
                    break;

                default:
                    break;
                }
                enabledcheck = repeatmenu.findItem(j);
                if (enabledcheck != null)
                    enabledcheck.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks a configuration change. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shuffling the local list first, then the service's copy only when its order differs, avoids
     * shuffling a shared instance twice. commit() writes the mode to disk synchronously.
     */
    private void setShuffleMode(Playlist.PlaylistMode playlistmode, String s) {
        if (playlist != null) {
            playlist.playlistMode = playlistmode;
            if (playlistmode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist playlist1 = null;
        if (audioService != null) {
            playlist1 = audioService.getPlaylist();
        }
        if (playlist1 != null) {
            playlist1.playlistMode = playlistmode;
            if (playlistmode == Playlist.PlaylistMode.SHUFFLE
                    && (playlist != null ? !playlist1.hasSameOrder(playlist) : true)) {
                playlist1.shuffle();
            }
        }
        updateShuffleIcon(playlistmode);
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * One Toast is reused, so quick taps replace the text instead of queuing messages.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode playlistmode) {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imagebutton != null)
        {
            int j1;
            switch (playlistmode) {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                j1 = iconColor;
                break;

            case SHUFFLE:
                j1 = accentColor;
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            imagebutton.setColorFilter(j1, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * loadShuffleMode returns SEQUENTIAL by default whenever preferences exist. The playlist and
     * service fallbacks apply only when preferences are null.
     */
    private  Playlist.PlaylistMode  getShuffleMode() {
        Playlist.PlaylistMode  playlistmode = loadShuffleMode();
        if (playlistmode == null) {
            if (playlist != null) {
                 playlistmode = playlist.playlistMode;
            } else if (audioService != null) {
                playlistmode = audioService.getPlaylistMode();
            } else {
                playlistmode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return  playlistmode;
    }

    /**
     * valueOf throws for a stored name that is not a PlaylistMode constant.
     */
    private Playlist.PlaylistMode  loadShuffleMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        return sharedpreferences != null
                ? Playlist.PlaylistMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE",
                        Playlist.PlaylistMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = loadRepeatMode();

        if (repeatmode == null) {
            if (playlist != null) {
                repeatmode =  playlist.repeatMode;
            } else if (audioService != null) {
                repeatmode =  audioService.getRepeatMode();
            } else {
                repeatmode =  Playlist.RepeatMode.OFF;
            }
        }
        return  repeatmode;
    }

    /**
     * valueOf throws for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode  loadRepeatMode() {
        SharedPreferences sharedpreferences = getAppPreferences();
        return sharedpreferences != null
                ? Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The service, the local playlist and the stored preference all receive the same mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIcon(repeatmode);
        SharedPreferences sharedpreferences = getAppPreferences();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * Active modes use the accent color and OFF uses the icon color. ONE_TRACK also switches to
     * the repeat-one icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatmode) {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageview != null) {
           int k;
           switch (repeatmode) {
            case OFF:
                   imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   k = iconColor;
                   break;
            case ONE_TRACK:
                   imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                   k = accentColor;
                   break;
            case ALL_TRACKS:
                   imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                   k = accentColor;
                   break;

            default:
                   imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                   imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                   return;
            }
            imageview.setColorFilter(k, PorterDuff.Mode.SRC_IN);
        }

    }

    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int restoreindex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreindex);
            }
        }
    }

    /**
     * When no row is fully visible (-1), position 0 is stored. The playback state and current
     * track are saved alongside the scroll position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstindex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int saveindex = 0;
            if (firstindex != -1) saveindex  = firstindex;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt( "listIndex",  saveindex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s2 = intent.getAction();
            if (!"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(s2))
            {
                "com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(s2);
            }
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist, with the stored shuffle and
     * repeat modes applied. The service is switched over only when it exists and holds no playlist
     * or this same one. NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // whether the service should be switched over to the newly received playlist
            boolean flag = true;

            if ("com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // flag stays true only when audioService is non-null, so the later setPlaylist
                // call cannot hit a missing service.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    flag = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistMode playlistmode = getShuffleMode();
                Playlist playlist1 = Audio348391_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.playlistMode = playlistmode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    // Writes the freshly loaded list back to disk, so the saved file carries the
                    // modes just applied.
                    savePlaylistToFile();
                    if (flag) {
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
                    flag = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.PlaylistMode playlistmode = getShuffleMode();
                Playlist playlist1 = Audio348391_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.playlistMode = playlistmode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app820717.Audio348391.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorsstatus = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                if (errorsstatus != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws. Only
                    // ERROR_EXPANDING hides the refresh progress.
                    PlaylistStatus playliststatus =  PlaylistStatus.valueOf(errorsstatus);
                    switch (playliststatus) {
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
     * Broadcasts are dropped unless the service is on this playlist, so another screen's playback
     * cannot change these controls. The STATE extra must name a PlaybackState constant.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
                String statuschanged1 = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(statuschanged1)) {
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
                        // On stop, any track title is cleared, but a no_track message is left in
                        // place.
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
                    int i = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTimeText(TimeFormatter.format(i));
                }
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String audiotext2 = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While stopped, new text is suppressed
                // unless no_track is already shown.
                if (audiotext2 != null && audiotext2.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        audiotext2 = "";
                    }
                } else {
                    audiotext2 = getString(R.string.no_track);
                }
                setTrackTitle(audiotext2);
                return;
            }
            if (!"com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action)) {
                String errormessage3 = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                if (errormessage3 != null) {
                    setTrackTitle(errormessage3);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio348391 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist1 = activity.playlist;
            boolean changed = false;
            if (playlist1 != null && activity.audioCacheService != null) {
                boolean autoCache = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean autoDownload = NetworkPrefs.isQueuedDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playinghere = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playinghere ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackitem = activity.playlist.getItem(i);
                        if (trackitem != null) {
                            String uri = trackitem.uri;
                            boolean isPlayingItem = trackitem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // The downloaded flag is kept only when auto-cache is on and
                                    // the file still exists on disk.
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
                                // Queued items are downloaded only with auto-download on, and only
                                // if they are cacheable and not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackitem.isDownloadable() && !trackitem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(trackitem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playinghere || !isPlayingItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item playing here gets STREAMING, PLAYING or PAUSED. When the
                            // service is neither playing nor paused, its state is left alone.
                            if (playinghere && isPlayingItem) {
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
                    // Without the audio service, only the downloaded flags are reconciled with the
                    // files on disk; playback states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem trackitem = activity.playlist.getItem(i);
                        if (trackitem != null) {
                            String uri = trackitem.uri;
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

        @Override
        protected final void onPostExecute(Boolean boolean1) {
            if (!isCancelled() && boolean1 && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
