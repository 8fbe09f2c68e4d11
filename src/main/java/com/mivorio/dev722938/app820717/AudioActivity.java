/*
 * Runs one playlist screen. onCreate either asks the subclass's IntentService manager to load a
 * saved playlist or builds one at once from the track arrays; the manager's broadcasts hand a
 * result back through the subclass's static slot. A bound AudioService plays the tracks, and the
 * controls, seek bar and receivers act only while it plays this screen's playlist. onStart binds
 * and registers while onStop saves, unbinds and unregisters, so the two must stay paired. Track
 * info uses two managed dialogs: each showing of the progress dialog starts a lookup, and the
 * result fills the info fields that the info dialog displays.
 */
package com.mivorio.dev722938.app820717;

import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * A screen with its playlist, the music controls and track info, in the style of Audio345608. A
 * subclass names its manager, arrays, row layout and title, and makes its own track-info helpers:
 * the stream callback, the tag listener, the fallback when an asset can't be opened, and the
 * error when there is no item.
 */
public abstract class AudioActivity extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static final MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    private static final String PREFIX = "com.mivorio.dev722938.app820717.";
    /**
     * Every extra sent to the manager is named under this prefix; for example, the file name goes
     * out as PREFIX + "PlaylistManager.extra.FILENAME".
     */
    private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so computing it in int before
     * widening to long does not overflow. It is the max age passed to LOAD on an ordinary start.
     */
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Ids for the managed dialogs that showDialog, onCreateDialog and onPrepareDialog share; the
     * static helpers below use them on a given activity.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group id of this screen's context menu entries, so that onContextItemSelected can pass any
     * other group to the superclass.
     */
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;

    /**
     * Bundle keys for the state that survives a restart: the ready flag and the nine info strings.
     */
    private static final String TRACK_INFO_READY = "TrackInfoReady";
    private static final String TRACK_INFO = "TrackInfo";

    /**
     * Set once by the subclass constructor; together they pick the arrays, the file and the
     * manager this screen works with.
     */
    private final int titleResId;
    private final int rowLayout;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;
    private final String playlistKey;
    private final Class<? extends IntentService> managerClass;
    private final String managerPrefix;

    /**
     * A no-argument Handler posts to the thread that created the activity, which is its main
     * thread. The helper runnables and showTrackInfo reach the views through it.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver audioServiceReceiver;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * Null until onServiceConnected and again after onStop, so every use goes through a null check
     * or isPlayingCurrentPlaylist.
     */
    AudioService audioService;
    private boolean serviceBound;
    /**
     * Null until a manager broadcast arrives or onCreate builds the list. Once the service holds
     * the same list, this may become the service's own object.
     */
    Playlist currentPlaylist;
    private boolean playlistExpandable;
    private RecyclerView recyclerView;
    private SeekBar seekBar;

    /**
     * Item whose info was asked for. onContextItemSelected sets it, onPrepareDialog reads it and
     * resetTrackInfo clears it.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that onDestroy and cancelling the progress dialog can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares item URIs against this value. Being volatile, a value written on another
     * thread is seen when the main thread reads it.
     */
    volatile String errorMessage;
    private View trackInfoView;
    /**
     * True while the info fields hold a result to show. It is saved across restarts, and on a
     * restart with it set, onCreate asks for a playlist with max age 0.
     */
    boolean trackInfoReady;
    /**
     * Scroll offset that updateTrackInfoViews restores; prepareTrackInfoDialog sets it back to the
     * top.
     */
    int trackInfoScrollY;
    /**
     * The nine info strings are saved and restored as one array in a fixed order, listed at
     * onSaveInstanceState.
     */
    String infoTitle;
    String infoItemTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoLocation;

    protected AudioActivity(int titleResId, int rowLayout, int filesResId, int titlesResId,
                            int descriptionsResId, int typesResId, String playlistKey,
                            Class<? extends IntentService> managerClass, String managerPrefix) {
        this.titleResId = titleResId;
        this.rowLayout = rowLayout;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
        this.playlistKey = playlistKey;
        this.managerClass = managerClass;
        this.managerPrefix = managerPrefix;
    }

    /**
     * The manager's playlist, handed over through its static slot.
     */
    protected abstract Playlist getManagerPlaylist();

    /**
     * Puts a playlist into the manager's static slot. This must happen before a SAVE or EXPAND
     * request, because those intents carry only the file name and array ids, never the playlist
     * itself.
     */
    protected abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Status of the manager's current job. onCreate, onStop and onDestroy check it so they start
     * no second load, no save during expansion, and no cancel when nothing runs.
     */
    protected abstract PlaylistStatus getManagerStatus();

    /**
     * Receives the live-stream lookup's result or error; onPrepareDialog wraps it so that an error
     * also shows the item's own info.
     */
    protected abstract Callbacks.Callback createStreamCallback(AudioItem item);

    /**
     * Receives the tags that AssetInfoTask or FileInfoLoader read from an asset or a file.
     */
    protected abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    /**
     * Shows what the item itself holds, when its asset can't be opened.
     */
    protected abstract Runnable createTrackInfoFallback(AudioItem item);

    /**
     * Says that there is no track to get info for.
     */
    protected abstract Runnable createTrackInfoError();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private String getPlaylistFilename() {
        // Gives one file per concrete class; for Audio354080 the name is
        // "Audio354080_playlist.json". LOAD, EXPAND and SAVE all name this same file.
        return getClass().getSimpleName() + "_playlist.json";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onStart, which registers both receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        controlsView.setLayoutResource(R.layout.music_controls);
        // With View.NO_ID as the inflated id, the inflated view keeps the id from its own layout
        // instead of taking one from the stub.
        controlsView.setInflatedId(View.NO_ID);
        controlsView.inflate();
        // All four buttons share this activity as listener; onClick tells them apart by view id.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            findViewById(id).setOnClickListener(this);
        }
        // Shuffle and repeat are not offered here.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // The fromUser check stops the progress set by setPosition from being sent back to
                // the service as a seek. Seeking is also ignored while the service plays another
                // playlist.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restores in the same order that onSaveInstanceState writes: title, artist, album, year,
        // genre, comment, description, item title, location.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean(TRACK_INFO_READY);
            String[] info = savedInstanceState.getStringArray(TRACK_INFO);
            if (info != null) {
                infoTitle = info[0];
                infoArtist = info[1];
                infoAlbum = info[2];
                infoYear = info[3];
                infoGenre = info[4];
                infoComment = info[5];
                infoDescription = info[6];
                infoItemTitle = info[7];
                infoLocation = info[8];
            }
        }

        playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
        PlaylistStatus status = getManagerStatus();
        // A load or expansion already running delivers the playlist by its broadcast.
        if (status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
            // After a restart with info showing, the max age passed is 0; otherwise it is
            // ONE_DAY_MILLIS. The manager answers with one of the broadcasts registered in
            // onStart.
            if (playlistExpandable) {
                startPlaylistLoad(trackInfoReady ? 0 : ONE_DAY_MILLIS);
            } else {
                // A list that cannot be expanded is built here synchronously and needs no manager.
                // Because playlistExpandable is false, onStop never saves it.
                currentPlaylist = newSeed().addTracks(this, filesResId, titlesResId, descriptionsResId, typesResId)
                        .build();
                refreshList();
            }
        }

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means there is no swatch colour, and the controls keep their own background.
        if (swatchColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
        }
        // MivorioActivity hands the toolbar theme's text colour; -1 is its white, or no colour
        // when there is no toolbar theme.
        if (textColor != -1 || ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme) != 0) {
            for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
                ((TextView) findViewById(id)).setTextColor(textColor);
            }
        }
    }

    /**
     * Every playlist this screen builds starts from the same seed: playlistKey as its id,
     * automatic expansion, and the concrete class name as its owner.
     */
    private Playlist.PlaylistExpander newSeed() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
        seed.id = playlistKey;
        seed.expandMode = Playlist.ExpandMode.AUTOMATIC;
        seed.ownerClassName = getClass().getName();
        return seed;
    }

    private void startPlaylistLoad(long maxAge) {
        // The action is the manager's prefix plus "action.LOAD", and the intent is addressed
        // explicitly to the subclass's manager class.
        Intent load = new Intent(managerPrefix + "action.LOAD", null, this, managerClass);
        load.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFilename());
        load.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Has the manager expand the playlist from the track arrays, and save it.
     */
    private void expandPlaylist() {
        // Before EXPAND is sent, the manager's slot gets an empty seed with this screen's id and
        // owner. The finished list comes back as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING has
        // it written to the file.
        setManagerPlaylist(newSeed().build());
        Intent expand = new Intent(managerPrefix + "action.EXPAND", null, this, managerClass);
        expand.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesResId);
        expand.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesResId);
        expand.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
        expand.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesResId);
        expand.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFilename());
        expand.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void savePlaylistToFile() {
        // The playlist travels through the static slot rather than the intent, so the slot has to
        // be set before startService.
        setManagerPlaylist(currentPlaylist);
        Intent save = new Intent(managerPrefix + "action.SAVE", null, this, managerClass);
        save.putExtra(MANAGER_EXTRA + "FILENAME", getPlaylistFilename());
        startService(save);
    }

    private void refreshList() {
        // The adapter is created only once; later calls just swap its playlist, which keeps the
        // RecyclerView's adapter and listeners in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, rowLayout));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(currentPlaylist);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference to the service is cast to AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            Playlist playlist = audioService.getPlaylist();
            // The service's copy of this playlist is used; it gets ours when it has none.
            if (currentPlaylist != null && currentPlaylist.isSameAs(playlist)) {
                // From here on the screen and the service share one Playlist object, so index
                // changes made by either side are seen by both.
                currentPlaylist = playlist;
                refreshList();
            } else if (currentPlaylist != null && (playlist == null || playlist.size() == 0)) {
                // An idle service with no playlist, or an empty one, takes this screen's list with
                // its retries reset. A service playing another non-empty list is left alone, and
                // the controls show as stopped.
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
            }
            updatePlaybackUi();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The result arrives
        // asynchronously in onServiceConnected.
        bindService(new Intent(AudioService.ACTION_START, null, this, AudioService.class),
                serviceConnection, Context.BIND_AUTO_CREATE);

        audioServiceReceiver = new AudioServiceReceiver();
        IntentFilter serviceFilter = new IntentFilter();
        // The filter holds four actions, each PREFIX + "broadcast." + name, which are the same
        // strings that AudioServiceReceiver compares against.
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            serviceFilter.addAction(PREFIX + "broadcast." + name);
        }
        serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);

        playlistManagerReceiver = new PlaylistManagerReceiver();
        IntentFilter managerFilter = new IntentFilter();
        // Uses the manager's own prefix, so each screen hears only its own manager's replies.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            managerFilter.addAction(managerPrefix + "broadcast." + name);
        }
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        PlaylistStatus status = getManagerStatus();
        // Saves only an expandable list. It skips the save while the manager is already saving, or
        // is expanding, since expansion saves its own result.
        if (playlistExpandable && currentPlaylist != null
                && status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
            savePlaylistToFile();
        }
        unbindService(serviceConnection);
        serviceBound = false;
        audioService = null;
        broadcastManager.unregisterReceiver(audioServiceReceiver);
        broadcastManager.unregisterReceiver(playlistManagerReceiver);
        // Drops any pending tick, so the one-second loop does not run while the screen is stopped.
        seekBar.removeCallbacks(progressUpdater);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            // Stops a lookup still running, so its result does not reach a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        PlaylistStatus status = getManagerStatus();
        // Leaving the screen cancels a load or expansion of its playlist still running.
        if (isFinishing() && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)) {
            startService(new Intent(managerPrefix + "action.CANCEL", null, this, managerClass));
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TRACK_INFO_READY, trackInfoReady);
        // Array order is title, artist, album, year, genre, comment, description, item title,
        // location, which onCreate reads back by index.
        outState.putStringArray(TRACK_INFO, new String[]{infoTitle, infoArtist, infoAlbum, infoYear,
                infoGenre, infoComment, infoDescription, infoItemTitle, infoLocation});
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when bound, holding a playlist, and the service's playlist counts as the same
        // one under isSameAs.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands this screen's list to the service at the chosen index before sending the play action,
     * so the service plays this list even if it held another. Auto resume is turned off and
     * retries are reset.
     */
    private void playTrack(int index) {
        // Before the service is bound or a list exists, a tap does nothing.
        if (audioService == null || currentPlaylist == null) {
            return;
        }
        currentPlaylist.setCurrentIndex(index);
        audioService.setPlaylist(currentPlaylist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play) {
            // Play resumes at the list's current index.
            playTrack((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
        } else if (audioService != null && isPlayingCurrentPlaylist()) {
            String action = (view.getId() == R.id.pause) ? audioService.getPauseAction()
                    : (view.getId() == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction();
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position is ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem item = (currentPlaylist != null) ? currentPlaylist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The menu item's id carries the row position, which onContextItemSelected uses to
            // find the item again.
            menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Entries from other groups go to the superclass unchanged.
        if (item.getGroupId() != CONTEXT_MENU_CATEGORY_TRACK_INFO) {
            return super.onContextItemSelected(item);
        }
        // The lookup starts in onPrepareDialog once the progress dialog is shown.
        trackInfoItem = currentPlaylist.getItem(item.getItemId());
        showDialog(DIALOG_GETTING_TRACK_INFO);
        return true;
    }

    private void setTitleText(String text) {
        ((TextView) findViewById(R.id.track_title)).setText(text);
    }

    private void setPosition(int position) {
        // The seek bar gets the raw value, while the time text clamps a negative position to 0.
        seekBar.setProgress(position);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(Math.max(position, 0)));
    }

    /**
     * Shows the service's track and state, or the stopped controls when it plays another playlist.
     */
    private void updatePlaybackUi() {
        // Playback counts as this screen's only when the service plays this list and has a current
        // track. Otherwise everything shows "no track" at time 0.
        boolean current = isPlayingCurrentPlaylist() && audioService.hasCurrentTrack();
        boolean playing = current && audioService.isPlaying();
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        seekBar.setEnabled(current);
        if (current) {
            setTitleText(audioService.getNowPlayingText());
            // A negative duration becomes 0, both for the seek bar's max and for the total time
            // text.
            seekBar.setMax(Math.max(audioService.getDuration(), 0));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(Math.max(audioService.getDuration(), 0)));
            setPosition(audioService.getCurrentPosition());
        } else {
            setTitleText(getString(R.string.no_track));
            ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(0));
            setPosition(0);
        }
        // Any pending tick is removed before a new one is posted, so at most one is queued at a
        // time.
        seekBar.removeCallbacks(progressUpdater);
        if (playing) {
            seekBar.postDelayed(progressUpdater, 1000);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // Redraws the rows, so they reflect the new playback state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the seek bar every second while the track plays.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once playback stops or the list changes, and
            // updatePlaybackUi starts it again.
            if (isPlayingCurrentPlaylist() && audioService.isPlaying()) {
                setPosition(audioService.getCurrentPosition());
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are not for this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
                updatePlaybackUi();
            } else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
                setPosition(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
            } else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
                // A missing or empty text shows the "no track" string.
                setTitleText((text == null || text.length() == 0) ? getString(R.string.no_track) : text);
            } else if ((PREFIX + "broadcast.ERROR").equals(action)) {
                setTitleText(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
            }
        }
    }

    /**
     * Shows the playlist the manager loaded or expanded; one that could not be loaded is expanded.
     */
    class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A file that could not be loaded is rebuilt from the arrays. That expansion's result
            // comes back later as PLAYLIST_EXPANDED and runs through the code below.
            if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandPlaylist();
                return;
            }
            // Both LOADED and EXPANDED deliver the list through the manager's static slot, not the
            // intent.
            Playlist playlist = getManagerPlaylist();
            if (playlist != null) {
                // Checked before currentPlaylist is replaced, because afterwards isSameAs would
                // compare against the new object.
                boolean serviceUsesPlaylist = isPlayingCurrentPlaylist();
                currentPlaylist = playlist;
                if (serviceUsesPlaylist) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                }
                refreshList();
                updatePlaybackUi();
            }
        }
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null string that differs from errorMessage, so a null URI never
        // starts a lookup.
        return (html != null) && !html.equals(errorMessage);
    }

    /**
     * Shows a live stream's info: its song and its station's status, under the item's own title
     * and description.
     */
    static void showTrackInfo(final AudioActivity activity, final AudioItem item, final ShoutcastInfo info) {
        // The request fields are cleared at once, and all work on views and dialogs is posted to
        // the activity's handler.
        resetTrackInfo(activity);
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                String lf = System.getProperty("line.separator");
                activity.infoTitle = item.title;
                activity.infoComment = "";
                // Only the very object ShoutcastInfo.empty() returns counts as no info.
                if (info != null && info != ShoutcastInfo.empty()) {
                    // With a song title, the heading reads as the item title, a blank line, and
                    // then the song.
                    if (info.getSongTitle().length() > 0) {
                        activity.infoTitle = item.title + lf + lf + info.getSongTitle();
                    }
                    // Any non-zero status counts as online. The listener counts and the bitrate
                    // follow, one per line.
                    activity.infoComment = activity.getString(info.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + lf
                            + activity.getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + lf
                            + activity.getString(R.string.metadata_peak_listeners, info.peakListeners) + lf
                            + activity.getString(R.string.metadata_max_listeners, info.maxListeners) + lf
                            + activity.getString(R.string.metadata_bitrate, info.bitrate);
                }
                // A live stream has no tags, so these are cleared and values from an earlier file
                // do not show.
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
                activity.infoGenre = "";
                activity.infoDescription = item.description;
                // This call fills the views only if the info dialog has already been created and
                // the ready flag is still set. onPrepareDialog fills them again after showDialog.
                updateTrackInfoViews(activity);
                // The flag is set before showDialog because updateTrackInfoViews, called from
                // onPrepareDialog, returns early while it is false.
                activity.trackInfoReady = true;
                prepareTrackInfoDialog(activity);
                activity.showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * The request for track info is over.
     */
    static void resetTrackInfo(AudioActivity activity) {
        // With both cleared, a later showing of the progress dialog, with no item set, posts the
        // error helper.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Fills the info dialog's sections from the info fields, while the dialog is up.
     */
    static void updateTrackInfoViews(AudioActivity activity) {
        View view = activity.trackInfoView;
        // Nothing is filled before a result exists or before the dialog's view has been inflated.
        if (!activity.trackInfoReady || view == null) {
            return;
        }
        // The tags' title when there is one, else the item's.
        String title = (activity.infoTitle != null && activity.infoTitle.length() > 0)
                ? activity.infoTitle : activity.infoItemTitle;
        ((TextView) view.findViewById(R.id.title_text)).setText((title != null && title.length() > 0)
                ? title : activity.getString(R.string.track_has_no_title));
        showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, activity.infoArtist);
        showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, activity.infoAlbum);
        showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, activity.infoYear);
        showSection(view, R.id.genre_heading, R.id.genre_line, R.id.genre_text, activity.infoGenre);
        showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, activity.infoComment);
        showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text,
                activity.infoDescription);
        showSection(view, R.id.location_heading, R.id.location_line, R.id.location_text, activity.infoLocation);
        // Restores the saved scroll offset, or the top after prepareTrackInfoDialog.
        view.findViewById(R.id.scrollview).scrollTo(0, activity.trackInfoScrollY);
    }

    /**
     * New info is shown from its top.
     */
    static void prepareTrackInfoDialog(AudioActivity activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Shows a section's heading, line and text, or hides them all when it has no text.
     */
    private static void showSection(View view, int headingId, int lineId, int textId, String text) {
        // A null or empty text hides the heading, the line and the text together.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        view.findViewById(headingId).setVisibility(visibility);
        view.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) view.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup and ends the request. removeDialog then discards
                    // the managed dialog, so the next showDialog builds a fresh one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    resetTrackInfo(AudioActivity.this);
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progressDialog;
        }
        if (id == DIALOG_TRACK_INFO) {
            // The view is kept in a field, so updateTrackInfoViews can fill it whenever the dialog
            // is prepared.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            DialogInterface.OnCancelListener closed = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Closing the dialog in either way clears the ready flag, so it is not saved
                    // as ready and updateTrackInfoViews stops filling.
                    trackInfoReady = false;
                }
            };
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackInfoReady = false;
                        }
                    })
                    .setOnCancelListener(closed)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Each showing of the progress dialog starts a lookup for trackInfoItem through the
     * subclass's helpers; their result replaces it with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each showing refills the views from the current info fields.
            updateTrackInfoViews(this);
            return;
        }
        if (id != DIALOG_GETTING_TRACK_INFO) {
            return;
        }
        // A lookup sets the description or the address that it has; the other stays empty.
        infoDescription = "";
        infoLocation = "";
        // onContextItemSelected sets this item before calling showDialog; a null item means there
        // is nothing to look up.
        final AudioItem item = trackInfoItem;
        if (item == null) {
            handler.post(createTrackInfoError());
        } else if (item.type.isLiveStream()) {
            // A URI that is new starts a lookup. A null URI, or one equal to errorMessage, shows
            // the item's own info at once.
            if (isNewHtml(item.uri)) {
                final Callbacks.Callback callback = createStreamCallback(item);
                Callbacks task = new Callbacks(new Callbacks.Callback() {
                    @Override
                    public void onResult(ShoutcastInfo info) {
                        callback.onResult(info);
                    }

                    @Override
                    public void onError(String text, int code) {
                        callback.onError(text, code);
                        // Nothing came of the lookup: the item's own info is shown.
                        showTrackInfo(AudioActivity.this, item, ShoutcastInfo.empty());
                    }
                });
                // Kept so that cancel and onDestroy can stop it.
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                showTrackInfo(this, item, ShoutcastInfo.empty());
            }
        } else if (item.isAsset()) {
            try {
                // A playlist folder is put in front of the asset name; for example, folder "music"
                // and URI "a.mp3" open "music/a.mp3". An empty or missing folder uses the URI as
                // it is.
                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
                AssetInfoTask task = new AssetInfoTask(createTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(descriptor);
            } catch (IOException e) {
                // An asset that cannot be opened falls back to the item's own info, posted to the
                // main thread.
                handler.post(createTrackInfoFallback(item));
            }
        } else {
            // Any item that is neither a live stream nor an asset is read as a file path.
            FileInfoLoader task = new FileInfoLoader(createTrackInfoListener(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }
}
