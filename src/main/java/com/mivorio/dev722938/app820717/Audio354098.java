/*
 * Shows a playlist of audio tracks with transport controls and runs playback through a bound
 * AudioService, while a bound AudioCacheService handles downloads and cached files. The playlist
 * is built at once from resource arrays, unless those arrays make it expandable. In that case the
 * Audio354098_PlaylistManager service loads or expands it, and its result arrives by local
 * broadcast and is handed on to the playback service. Shuffle and repeat modes are kept in a
 * private SharedPreferences file and pushed to both the local playlist and the service's.
 * Context-menu actions start downloads and playback, open track-info dialogs filled by background
 * tasks, and assign ringtones after the write-settings and storage permissions are granted.
 */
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
 * Acts as the click listener for every transport and mode button, and as the adapter's callback
 * for row taps and row context menus. Context-menu items built in onCreateContextMenu carry the
 * track index as their item id and an action code as their group id, which onContextItemSelected
 * decodes.
 */
public class Audio354098 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Stays -1 until onCreate fills it from AppInfo.getNameId. The value is later passed to
     * AppInfo.getName to build the fallback share text when no track text is available.
     */
    int themeColor = -1;

    /**
     * Set from onToolbarSwatchReady only when a real status bar colour arrives, and then used as
     * the background of the music controls.
     */
    private int toolbarColor;

    /**
     * The list this screen shows. It may be replaced by the service's own instance when both are
     * the same list, so index changes made by either side are seen by both. It may also be
     * replaced by the list that the playlist manager broadcasts deliver.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheRequest;

    private TextView titleView;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, so it
     * survives recreation. Several checks compare it with the no_track placeholder to decide
     * whether a real title is showing.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * the service connection and refreshPlaylistView first has both a playlist and a service
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;

    private MenuItem refreshMenuItem;
    /**
     * True when a refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu starts it once refreshMenuItem is known. The flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes the item
     * when this is false.
     */
    private boolean refreshAvailable;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays. It decides between
     * loading or expanding through the manager and building the list directly, and whether onStop
     * and onRestart talk to the manager at all.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, the first track is played as soon as both a
     * playlist and a connected service are available.
     */
    private boolean pendingListRefresh;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Each receiver below is registered in onStart and unregistered and nulled in onStop. The null
     * checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of this activity; here it only answers isParentReachable.
     */
    private static NavigationHelper themeHelper = new NavigationHelper();

    /**
     * True while the track-info dialog is up. It is cleared by the dialog's OK button or by
     * cancelling, and saved across recreation so onPrepareDialog can refill the dialog after
     * rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose metadata is being fetched. It is set before the progress dialog is shown and
     * cleared once the fetch ends, fails or is cancelled. It is saved as a Parcelable so a fetch
     * in progress can be restarted after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the info dialog's text. It is captured in onSaveInstanceState and
     * reapplied by onPrepareDialog, and showTrackInfo resets it to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A URI for which live-stream metadata is not fetched: hasNewHtml returns false for it, and
     * the stream is shown with empty info instead. It is declared volatile so a write on one
     * thread is visible to reads on another, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata fetch, kept so it can be cancelled from onDestroy or from the progress
     * dialog's cancel listener. The cancel listener only acts while this is non-null.
     */
    TrackInfoTask metadataTask;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private android.content.ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder that holds a reference to the service.
            // The cache file is switched before the activity's own cache file is merged in, so the
            // merge lands in the shared "audio_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio354098_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Without the cache service, the context-menu actions fall back to sending intents to
            // AudioCacheService.
            cacheBound = false;
            cacheRequest = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * 0xFFFFFFFF & 0xDFFFFFFF gives 0xDFFFFFFF, which is white with alpha 0xDF (223 of 255, about
     * 87% opaque). This tint is used for active controls until applyThemeColors replaces it.
     */
    private int controlTint = Color.WHITE & 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It starts equal to
     * controlTint, and applyThemeColors replaces it with the theme's inactive colour.
     */
    private int indicatorTint = controlTint;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, and cleared in onStop. Together with serviceBound it
     * keeps onStart from binding a second time while a connection is still pending. playTrack also
     * sets it when it binds.
     */
    private boolean bindPending = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Order matters: the UI is refreshed first, the playlists are reconciled next, then
            // any pending auto-play starts, and last the mode icons show the reconciled state.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A service paused on this list makes the elapsed time blink, as the Paused state
            // broadcast does for a later pause.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist gets ours, with the retry count reset and
                // auto-resume off. If the service holds a different non-empty list, nothing is
                // pushed here; playTrack pushes ours once a track is actually started.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same list: the service's instance is adopted and given to the adapter, so
                    // the rows show the service's current track and playback state.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Clearing pendingListRefresh here keeps a later refreshPlaylistView from also
                // starting track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingListRefresh = false;
                }
                else
                if (pendingListRefresh) {
                    playTrack(0);
                    pendingListRefresh = false;
                }
            }

            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible, with blinkVisible
     * holding the value for the next tick. It is started while paused and stopped by stopBlinking,
     * which also forces the label visible.
     */
    private BlinkHandler blinker = new BlinkHandler(new Runnable() { @Override public final void run() {
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    private boolean blinkVisible = false;
    private SeekBar seekBar;

    /**
     * Created with the field initialisers, so it posts to the looper of the thread that built the
     * activity. The metadata callbacks use it to touch dialogs and toasts from that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and elapsed-time label to the service's position. It reposts itself every
     * 1000 ms only while the service reports playing, so a pause or stop ends the chain on its
     * own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the seek bar, title, times and play/pause buttons into line with the service. The
     * seek bar is looked up on each call because onStop nulls the cached reference.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or with the service on another list, the controls are reset to the
            // empty state and the adapter is redrawn so no row keeps a playing marker.
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);

                // Without a current track the bar is enabled but left at 0, and no maximum is set.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no real title is showing. playTrack nulls
                    // titleView to force this after starting a new track. Otherwise a title set
                    // from a broadcast, such as an error message, is kept.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // getCurrentPosition and getDuration use -1 for unknown, and both map to
                    // "0:00" here.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the 1000 ms progress chain; the posted runnable keeps going only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. A drag moves playback only when this
                // list is the service's list, but the elapsed label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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

                // Passing isPlaying lets updatePlayPauseButtons show pause only while sound is
                // playing on this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Finds the title view lazily, because onStop and playTrack null the cached one.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Looked up lazily; the same cached view is what the blinker toggles.
     */
    private void setCurrentTime(String numberText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(numberText);
        }
    }

    private void setTotalTime(String numberText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(numberText);
        }
    }

    /**
     * Does nothing before timeCurrentView has been found. Otherwise it stops the blinker and
     * forces the label visible, so the label is not left hidden in the middle of a blink.
     */
    private void stopBlinking() {
        if ((this.blinker != null) && (this.timeCurrentView != null)) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-finds the seek bar if onStop cleared it, then puts both the bar and the elapsed label
     * back to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True when the service's playlist isSameAs ours, whatever the service's playback state. It
     * tells whether the service is working on this screen's list, not whether sound is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A true flag is kept only when the service's list is ours, and the labelled block sets it to
     * false in every other case. Exactly one of play and pause ends up visible: pause while
     * playing this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean someTrackPlaying) {
        some_track_playing:
        {
            if (someTrackPlaying) {
                someTrackPlaying = isCurrentPlaylistPlaying();
                break some_track_playing;
            }

            someTrackPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (someTrackPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (someTrackPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each service action is sent as a startService intent to the service's own class, using the
     * action string the service supplies, so the service keeps running apart from this screen's
     * binding. Buttons that need the service do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Pushes this list into the service before starting it, so Play plays this
                // screen's list from its current index, or from index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // If the service is on this list, skipping is left to the service. Otherwise only
                // the local selection moves and the rows are redrawn, and nothing is played.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getEffectiveShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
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

    /**
     * Restores saved state, wires the controls, then gets a playlist in one of three ways. It
     * either waits for a manager load already running, starts a manager load for an expandable
     * list, or builds the list right here from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio354098_activity_title);

        // The stub is inflated with R.layout.music_controls. Passing NO_ID as the inflated id lets
        // the inflated root keep the id from its own layout. If inflation yields nothing, the stub
        // is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlLayout = musicControls.inflate();
            if (controlLayout == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        this.playlistView = (RecyclerView) findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(layoutManager);

        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getNameId(this);
        }

        // These keys must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // Read only on a fresh start, so a recreated activity, for example after rotation, does
        // not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingListRefresh = false;

        // When the manager is not already loading, an expandable list is requested from the
        // manager and any other list is built directly.
        if (!Audio354098_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio354098_track_types, R.array.Audio354098_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is 0 when track info is showing or being fetched. Otherwise it is
                // 24*60*60*1000 = 86,400,000 ms, one day, and the L suffix makes the product a
                // long.
                startPlaylistLoad((showingTrackInfo || (trackInfoItem != null)) ? 0L : 24*60*60*1000L);
            } else {
                // The id, the resource arrays and the current modes go into the expander.
                // AUTOMATIC expand mode and the owner class name go with the built list, which is
                // then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio354098/playlist_21";
                expander = expander.addTracks(this, R.array.Audio354098_track_files, R.array.Audio354098_track_titles, R.array.Audio354098_track_descriptions, R.array.Audio354098_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is running, the flags are computed afresh only on a fresh start; a
            // recreated activity already has them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio354098_track_types, R.array.Audio354098_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Audio354098_PlaylistManager.isLoading(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme.
        this.applyThemeColors(-1);
    }

    /**
     * Returns "audio_event": "Audio" in lower case followed by the suffix.
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase();

        eventName += "_event";
        return eventName;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Answered through the shared static helper with the "material" key.
        return themeHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio354098_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reloads the content ad into the same layout after the base class's delayed handling.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running metadata fetch and drops its item, clears the service reference, and
        // stops the blinker so its runnable no longer touches views. super runs last.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.trackInfoItem = null;

        this.audioService = null;
        this.blinker.stop();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves the scroll position, the playback state and the current index on every pause, so
        // they survive both a finish and a restart.
        super.onPause();

        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable lists are refreshed on return to the screen. An EXPANDED saved status
        // triggers another expansion, a SAVED status triggers a load with a one-day max age, and
        // other statuses leave the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio354098_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24*60*60*1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

    /**
     * The scroll position is read from the live dialog only while it shows. Otherwise no
     * TrackInfoScrollY is written, and onCreate then reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields: a non-empty value shows
     * the heading, divider and text, while an empty or null value hides all three. For the
     * progress dialog, it starts the metadata fetch for trackInfoItem. This runs on every
     * showDialog, so each display is refreshed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if ((id == Dialogs.DIALOG_TRACK_INFO_ID) && this.showingTrackInfo && (this.trackInfoView != null)) {
            TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title falls back to track_has_no_title.
                textView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Posted so the scroll runs after the new text has been laid out; scrolling
                    // now would be limited by the old content height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() { @Override public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }});
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else
        if ((id == Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID)) {
            // Live streams and files take different fetch paths. Both end in showTrackInfo on
            // success, or in dismissing the progress dialog with a toast on failure.
            if ((this.trackInfoItem != null)) {
                final AudioItem audioItem = this.trackInfoItem;

                if (audioItem.type.isLiveStream()) {
                    // A stream URI equal to lastBadHtml skips the network fetch and shows the item
                    // with empty stream info.
                    if (this.hasNewHtml(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        Callbacks.Callback callback = new Callbacks.Callback() {

                            @Override
                            public final void onResult(ShoutcastInfo info) {
                                onTaskComplete(info, null);
                            }

                            @Override
                            public final void onError(String text, int code) {
                                onTaskComplete(null, new Exception(text));
                            }

                            // Either outcome clears metadataTask and trackInfoItem; on success
                            // showTrackInfo does it. UI work goes through the handler, and the
                            // toast includes the error text when there is one.
                            public final void onTaskComplete(final ShoutcastInfo shoutcastInfo, final Exception exception) {
                                if (shoutcastInfo != null) {
                                    showTrackInfo(audioItem, shoutcastInfo);
                                } else {
                                    metadataTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() { @Override public final void run() {
                                            removeDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);
                                            if (exception != null) {
                                                Toast.makeText(Audio354098.this, getString(R.string.metadata_error, exception.toString()), Toast.LENGTH_LONG).show();
                                            }
                                        }});
                                    }
                                }
                            }
                        };
                        Callbacks shoutcastTask = new Callbacks(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    }
                    else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                }
                else {
                    this.trackInfoItem = audioItem;

                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            onTaskComplete(info, null);
                        }

                        public final void onTaskComplete(TrackInfo fileInfo, Exception exception) {
                            if (fileInfo != null) {
                                showTrackInfo(audioItem, ShoutcastInfo.empty());
                            }
                            else {
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override public final void run() {
                                        removeDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);
                                        Toast.makeText(Audio354098.this, getString(R.string.metadata_error, "Unable to get track info."), Toast.LENGTH_LONG).show();
                                    }});
                                }
                            }
                        }
                    };
                    // Assets are opened through AssetManager.openFd, with the playlist folder
                    // prefixed when it is non-empty. For example, folder "music" and uri "a.mp3"
                    // give "music/a.mp3". An IOException from openFd takes the same failure path
                    // as a failed fetch.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String assetUri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && !"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() { @Override public final void run() {
                                    removeDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);
                                    Toast.makeText(Audio354098.this, getString(R.string.metadata_error, "Unable to get track info."), Toast.LENGTH_LONG).show();
                                }});
                            }
                        }
                    }
                    else {
                        // Items that are not assets are read by their URI string.
                        FileInfoLoader fileInfoReader = new FileInfoLoader(callback);
                        metadataTask = fileInfoReader;
                        fileInfoReader.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is dismissed and the toast explains
                // why.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);
                            Toast.makeText(Audio354098.this, getString(R.string.metadata_error, "No download reference available."), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * False for null and for the single URI stored in lastBadHtml; true otherwise.
     */
    private boolean hasNewHtml(String path) {
        return  (path != null) && !path.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity caches each built dialog by id until removeDialog is called, and
        // onPrepareDialog fills it on every showing.
        Dialog dialog = null;
        switch (id) {
            case Dialogs.DIALOG_TRACK_INFO_ID:
                // Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                 dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID:
                // Cancelling stops the fetch, forgets the item and removes the dialog so a fresh
                // one is built next time. With no task running, cancelling only closes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);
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
     * Refresh stays in the menu only when refreshAvailable is set. Its item is remembered so the
     * spinner can be started or stopped later, and a spinner requested before the menu existed is
     * started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareInMenu) {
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

        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) { startRefreshAnimation(); }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries matching the effective shuffle and repeat modes each time the
        // menu is about to open.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu shuffleMenu = modeMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem((getEffectiveShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case OFF:
                        repeatMenuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(repeatMenuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Whether super also sees the item. The shuffle entries set it to false after applying the
        // mode, and the repeat entries count as handled only when a playlist exists.
        boolean used = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                used = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                used = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    used = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    used = false;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position before expanding, so the refreshed list returns to it.
                saveListPosition();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                // Share text order of preference: the service's now-playing text, with a remote
                // item's URI appended; else this list's current item; else a message naming the
                // app. For example, now-playing "Song" on a remote item gives
                // listening_to("Song"), a space, then the URI.
                String shareText = "";
                if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
                    String track = this.audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else
                if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                used = false;
        }

        return used || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action. Handled groups return
        // true even when a guard skipped the action, while unknown groups and an id of -1 go to
        // super.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (groupId) {
                // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Without
                // permission to write settings, the user is first sent to the system settings
                // page, and onActivityResult retries afterwards.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Shares text built for the chosen row, falling back to the app's name when
                    // that text is empty.
                    if (this.shareEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                String trackMessage = buildNowPlayingText(selectedItem);
                                if (trackMessage.length() == 0) {
                                    trackMessage = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 6: // Track Info
                    // Sets the item and shows the progress dialog; onPrepareDialog then starts the
                    // fetch.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                case 11: // Play Track.
                    // Plays a downloadable, non-live track by downloading it first. The cache
                    // service is given a PendingIntent that starts AudioService on that track once
                    // the download is done.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            PendingIntent playService = null;
                            // Each PendingIntent gets a fresh request code. The platform treats
                            // PendingIntents with the same request code and a matching intent,
                            // ignoring extras, as one, so reusing a code could replay an old track
                            // index.
                            int requestCode = RequestCodes.next();
                            final Playlist audioList = this.playlist;
                            final String audioItemTitle = selectedItem.title;
                            final Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                            if (audioList != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID", audioList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX", Audio354098_PlaylistManager.getPrefix());
                            if ((audioItemTitle != null) && !audioItemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", audioItemTitle);
                            }
                            // A second PendingIntent, for reloading the saved playlist file, rides
                            // along inside the play intent.
                            Intent saveIntent = Audio354098_PlaylistManager.buildLoadIntent(this, "Audio354098_playlist.json");
                            PendingIntent savePlaylist = PendingIntent.getService(this, RequestCodes.next(), saveIntent, 0);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT", savePlaylist);

                            playService = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playService != null) {
                                // With the cache service bound it is called directly; otherwise an
                                // intent carrying the same data starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, playService);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", playService);
                                    startService(intent);
                                }

                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Download Track.
                    // Downloads the track without playing it, through the bound service or by
                    // intent.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel Download.
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case 14: // context menu play
                case 15: // context menu play now
                    playTrack(itemId);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // context menu pause
                    // Pause and stop act only when the service plays this list and the row is its
                    // current track.
                    if ((audioService != null) && (this.playlist != null) && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // context menu stop
                    if ((audioService != null) && (this.playlist != null) && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: // context menu reset
                    // Reset zeroes the item's cached size. For the current track of the playing
                    // list it also seeks to 0, so that row counts as updated even without the
                    // cache service, while other rows need the service.
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean updated = false;
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                            }
                            updated = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                updated = true;
                            }
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // Delete Cached File.
                    // Deletes the cached file through the bound service, or by intent when
                    // unbound.
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns listening_to formatted with a description of the item. The title comes first,
     * followed by whichever of artist, album and year are non-empty, comma-separated in
     * parentheses; for example "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
     * Remote items append a space and the URI. With no title the URI is used, and with neither the
     * format gets an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    text = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * One private file shared by the repeat and shuffle getters and setters.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode defaults to OFF, the playlist and
     * service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else
            if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as the repeat mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlaylistMode getEffectiveShuffleMode() {
        Playlist.PlaylistMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.playlistMode;
            } else
            if (audioService != null) {
                mode =  audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private Playlist.PlaylistMode getSavedShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the local list, updates the icon, stores it with a
     * synchronous commit, and shows msg when it is non-empty. Menu callers pass null to skip the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * Switching to shuffle reshuffles the local list. The service's list is reshuffled separately
     * only when hasSameOrder reports it differs from ours, so a list shared between this screen
     * and the service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist audioService_playlist = null;
        if (audioService != null) {
            audioService_playlist = audioService.getPlaylist();
        }
        if (audioService_playlist != null) {
            audioService_playlist.playlistMode = mode;
            if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((this.playlist == null) || !audioService_playlist.hasSameOrder(this.playlist))) {
                audioService_playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showMessage(msg);
        }
    }

    /**
     * SEQUENTIAL, and any other value, shows the shuffle drawable in the dim indicator tint.
     * SHUFFLE keeps the current drawable and gives it the full control tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable in the dim tint. ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the plain one, and both active modes end up with the full control tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so quick mode taps replace its text instead of queueing
     * toasts.
     */
    private void showMessage(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the system write-settings screen in
        // requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
        // is retried; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // try again now that the permission may have been granted
                if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1)) {
                    setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The sound code waiting on a permission (1 ringtone, 2 notification, 3 alarm) and its track
     * index, each -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int controlColor) {
        // A status bar colour of -1 leaves the controls' background unchanged. The control colour
        // goes to applyThemeColors, where -1 again means derive it from the theme.
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;

            LinearLayout controlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(controlColor);
    }

    /**
     * Returns true when no TelephonyManager is available, so a device of unknown type is treated
     * as a phone; it is false only for PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types;
     * setRingtone only passes those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ------ service management ------

    @Override
    public void onStart() {
        // Each start binds AudioService unless a bind is live or pending, binds the cache service,
        // registers the three local receivers, and refreshes the playback UI. onStop undoes each
        // step. Until onServiceConnected runs, the UI shows the no-service state.
        super.onStart();

        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService (starting it if necessary)
        if (!this.serviceBound && !this.bindPending) {
            // The START action and PLAYER_TYPE 0 travel in the bind intent, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            this.bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio354098.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app's process through that manager reach them.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, then cancels the
     * cache sync, unbinds both services and unregisters the receivers. Cached views are nulled so
     * the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio354098_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that is still pending is unbound too, since bindService has already registered
        // the connection.
        if (this.serviceBound || this.bindPending) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.titleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    // ------ playlist management ------

    private void restoreListPosition() {
        // getPreferences is the activity's own private file; the index is 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playback state and current
            // index are saved alongside it when a playlist exists.
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as the row click and context-menu
     * callback; later calls swap the playlist in. The saved scroll is then restored, and an
     * auto-play or a pending refresh start is considered.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio354098));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if ((this.playlist != null) && (audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                // The auto-play index is consumed even when the service's state blocks playing it.
                boolean playlistsSame = this.playlist.isSameAs(audioService.getPlaylist());
                // An auto-play or refresh start happens only when the service is stopped, or paused
                // on a different playlist. Paused on this same list, it is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingListRefresh) {
                    return;
                }
                boolean playlistsSame = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
                    playTrack(0);
                }
            }
            this.pendingListRefresh = false;
        }
    }

    /**
     * Needs both the adapter, to look up the row, and the service; without either, only the local
     * current index changes. The service gets this list before the play intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem selectedItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if ((selectedItem != null) && (audioService != null)) {
            audioService.setPlaylist(this.playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Nulling the title view makes the next updatePlaybackUi replace the title.
            this.titleView = null;
            // If not yet bound, the play intent doubles as the bind intent, and onServiceConnected
            // refreshes the UI.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Without the menu item, the request is remembered in refreshAnimating and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    /**
     * Asks the manager to load the saved list file with the given max age. The outcome returns as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.action.LOAD", null, this, Audio354098_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio354098_playlist.json");
        loadIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The manager's current playlist is seeded with an empty list that carries this screen's id
     * and modes. The resource array ids tell the manager what to expand, and SAVE_AFTER_EXPANDING
     * makes it write the file. The result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio354098_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio354098/playlist_21";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio354098_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID", R.array.Audio354098_track_files);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio354098_track_titles);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio354098_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio354098_track_types);
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio354098_playlist.json");
        expandIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static slot before the intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.action.SAVE", null, this, Audio354098_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio354098_playlist.json");
        Audio354098_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track if it plays the same list.
    private void syncWithServicePlaylist(Playlist loadedPlaylist) {
        // When the service's list does not match but isSameAs the loaded one, the service's
        // current track is carried over. Its index is kept if it still points at the service's
        // current item; otherwise the item is searched for in the loaded list, first as an item
        // and then by URI. An invalid index leaves the loaded list's index alone.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        // A service playing another list keeps it, because returning here skips
                        // setPlaylist.
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceAudioItem = audioService.getCurrentItem();
                        if (serviceAudioItem != null) {
                            serviceTrackIndex = loadedPlaylist.indexOf(serviceAudioItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = loadedPlaylist.indexOf(serviceAudioItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(serviceTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // Copies the service's playback state so the row markers match what the service is
                // doing.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    // ------ context menu support ------

    @Override
    public final void onItemClick(int itemId) {
        // Negative ids are ignored.
        if (itemId < 0) {
            return;
        }
        playTrack(itemId);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemId) {
        if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
            AudioItem selectedItem = this.playlist.getItem(itemId);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled) {
                if (hasCellularPhone()) {
                    menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Each flag gates both a context-menu entry and the matching action in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * -1 takes the control tint from the toolbar theme's text colour, when that theme attribute
     * resolves; any other value is used as given. indicatorTint then becomes the theme's inactive
     * colour derived from controlTint.
     */
    private void applyThemeColors(int downloadedTint) {
        if (downloadedTint == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.controlTint = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarThemeId));
            }
        } else {
            this.controlTint = downloadedTint;
        }
        this.indicatorTint = this.controlTint;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.indicatorTint = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarThemeId), this.controlTint);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlTint);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlTint);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.controlTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlTint);
        }
    }


    /**
     * Ignores every broadcast unless the service is on this list. Each playback state updates the
     * buttons, the blinking, the seek bar and the title, and every state change redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a null or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing: the title comes from the service, the pause button shows,
                        // blinking stops, and the seek bar and time return to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            break;
                        // Stopped: a real title is blanked, but the no_track placeholder is left.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused: the play button shows and the elapsed time starts blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra is read as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else
                if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        // A real text arriving while stopped is replaced with a blank, matching
                        // what the Stopped state does.
                        if ((Audio354098.this.audioService != null) && (Audio354098.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else
                if (!"com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action)) {
                    // Only an ERROR broadcast with a message changes the title.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. Order matters: whether the service should get the new list is
     * decided while this.playlist still holds the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(Audio354098.this.playlist))) {
                    updateService = false;
                }

                // The saved modes are reapplied because the loaded list may carry other ones.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistMode playlistMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio354098_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio354098.this.playlist = loadedPlaylist;
                    Audio354098.this.playlist.repeatMode = repeatMode;
                    Audio354098.this.playlist.playlistMode = playlistMode;

                    syncWithServicePlaylist(Audio354098.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // The list is saved right after loading.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(Audio354098.this.playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else
            if ("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the list is built by expansion instead.
                expandPlaylist();
            } else
            if ("com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving, since the expansion request set
                // SAVE_AFTER_EXPANDING. The spinner stops whether or not a list arrived.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(Audio354098.this.playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistMode playlistMode = getEffectiveShuffleMode();
                Playlist expandedPlaylist = Audio354098_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio354098.this.playlist = expandedPlaylist;
                    Audio354098.this.playlist.repeatMode = repeatMode;
                    Audio354098.this.playlist.playlistMode = playlistMode;

                    syncWithServicePlaylist(Audio354098.this.playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(Audio354098.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else
            if (!"com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app820717.Audio354098.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. valueOf throws for a status name that is
                // not a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before API 23 no runtime check is made, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * The pending request is cleared after any code, including one that matches no sound type.
     */
    private void setSoundForTrack(int requestCode, int trackIndex) {
        switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for a ringtone, that the device is a phone. Each failure shows a
     * toast. On success SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem selectedItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Records the pending request. Without storage permission, it shows a rationale dialog when
     * the platform suggests one and otherwise requests the permission directly. The request code
     * is the sound code (1 to 3) so onRequestPermissionsResult can map it back; with permission
     * already granted, it proceeds at once.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is read when the button is tapped, not when
                                // the dialog was built.
                                ActivityCompat.requestPermissions(Audio354098.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            setSoundForTrack(requestCode, trackIndex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 go ahead with the pending track when the first result is granted. The
        // pending request is cleared afterwards in every case, including unrelated codes.
        switch (requestCode) {
            case 1: // get permission for RingtoneManager.TYPE_RINGTONE
            case 2: // get permission for RingtoneManager.TYPE_NOTIFICATION
            case 3: // get permission for RingtoneManager.TYPE_ALARM
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundForTrack(requestCode, this.pendingTrackIndex);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons and tells them apart by the which value.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * The dialog leads to the system write-settings page for this package, and the result comes
     * back to onActivityResult as code 50. Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Reconciles cache records with the files on disk and with the service's playback, returning
     * true when any record changed. The activity field must be set before execute, since
     * doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Audio354098 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // When offline playback is not allowed, checkForExistingDownloads is false. Every
                // flagged item then counts as invalid and is unflagged, and every DOWNLOADED item
                // is reset to NONE.
                boolean checkForExistingDownloads = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean downloadFromRefs = NetworkPrefs.isQueuedDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another list AudioItem.empty() stands in for the current item, so no
                    // playlist item counts as current and every PLAYING or STREAMING record is
                    // stopped.
                    AudioItem currentAudioItem = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop at the next item.
                    for (int i = 0, count = activity.playlist.size(); (!this.isCancelled() && (i < count)); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String path = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    boolean cacheValid = checkForExistingDownloads && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheValid) {
                                        // flagged as downloaded but the file is actually missing
                                        activity.audioCacheService.setItemFlag(path, false);
                                        updated = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded but not flagged: flag it if the file exists, otherwise reset its state
                                    boolean canCheckForExistingDownloads = checkForExistingDownloads && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (canCheckForExistingDownloads) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A QUEUED record starts downloading when queued downloads are
                                // allowed and the item is downloadable and not live.
                                if (downloadFromRefs && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else
                                if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!isActivePlaylist || !isCurrentItem)) {
                                    // A playing or streaming state left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current item takes its state from the service. When it is
                            // neither playing nor paused, continue leaves the record as it is and
                            // does not mark the run as updated.
                            if (isActivePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemState(path, state);
                                }
                                else
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file reconciliation runs, with no
                    // playback states touched.
                    for (int i = 0, count = activity.playlist.size(); (!this.isCancelled() && (i < count)); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String path = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.cached) {
                                    boolean cacheValid = checkForExistingDownloads && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!cacheValid) {
                                        // flagged as downloaded but the file is actually missing
                                        activity.audioCacheService.setItemFlag(path, false);
                                        updated = true;
                                    }
                                } else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded but not flagged: flag it if the file exists, otherwise reset its state
                                    boolean canCheckForExistingDownloads = checkForExistingDownloads && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (canCheckForExistingDownloads) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows when something changed and the task was not cancelled.
            boolean updated = (Boolean)result;
            if (!isCancelled() && updated && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private abstract static class Dialogs {
        /**
         * Ids passed to showDialog, removeDialog, onCreateDialog and onPrepareDialog for the info
         * dialog and its progress dialog.
         */
        private static final int DIALOG_TRACK_INFO_ID = 2;
        private static final int DIALOG_TRACK_INFO_PROGRESS_ID = 3;
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the UI work: the progress
     * dialog is removed, the trackInfo fields are filled, and showDialog triggers onPrepareDialog
     * to put them into the views.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcast) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio354098.this.removeDialog(Dialogs.DIALOG_TRACK_INFO_PROGRESS_ID);

                    String shoutcastInfo = "";
                    String breakLine = System.getProperty("line.separator");
                    // Compared by reference with ShoutcastInfo.empty(); only a different object is
                    // treated as stream data. The title becomes the item title, a blank line, and
                    // the stream's song title when that is non-empty.
                    if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
                        Audio354098.this.trackInfoTitle = shoutcast.getSongTitle().length() > 0 ? audioItem.title + breakLine + breakLine + shoutcast.getSongTitle() : audioItem.title;
                        // A non-zero status selects the online label; the listener counts and
                        // bitrate follow, one per line.
                        shoutcastInfo = getString((shoutcast.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + breakLine +
                                getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) + breakLine +
                                getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) + breakLine +
                                getString(R.string.metadata_max_listeners, shoutcast.maxListeners) + breakLine +
                                getString(R.string.metadata_bitrate, shoutcast.bitrate);

                    } else {
                        Audio354098.this.trackInfoTitle = audioItem.title;
                    }
                    Audio354098.this.trackInfoShoutcast = shoutcastInfo;

                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections.
                    Audio354098.this.trackInfoArtist = "";
                    Audio354098.this.trackInfoAlbum = "";
                    Audio354098.this.trackInfoYear = "";

                    Audio354098.this.trackInfoDescription = audioItem.description;
                    // A new item's text starts scrolled to the top.
                    Audio354098.this.trackInfoScrollY = 0;

                    Audio354098.this.showingTrackInfo = true;
                    int dialog = Dialogs.DIALOG_TRACK_INFO_ID;
                    Audio354098.this.showDialog(dialog);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }
}
