/*
 * Runs an audio playlist screen: it builds a playlist from track resource arrays or gets one
 * through Audio348316_PlaylistManager, lists it in a RecyclerView, and sends play, pause, stop,
 * skip, shuffle and repeat requests to AudioService as intents. onStart binds the playback and
 * cache services and registers three local broadcast receivers, and onStop undoes both. Playback
 * state comes back through AudioServiceReceiver, playbackConnection and a one-second progress
 * poll, all feeding updatePlaybackUi and its helpers. Shuffle and repeat modes persist in shared
 * preferences and are reapplied to every playlist the manager delivers. Context menu actions cover
 * track info, setting sounds behind permission steps, sharing and cached downloads.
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
 * The activity is its own click listener for the control buttons and the item click and context
 * menu source handed to PlaylistAdapter, so row taps arrive in onItemClick and long-press menus in
 * onCreateContextMenu, both defined further down.
 */
public class Audio348316 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Set to true by cacheConnection when the cache service connects, and back to false on
     * disconnect or in onStop when the binding is dropped.
     */
    private boolean cacheServiceBound;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the
     * activity's own, takes on the shuffle and repeat modes in force and is pushed to the service.
     * A failed load starts a fresh expansion, and an expansion error only stops the refresh
     * animation. It is registered in onStart and unregistered in onStop, so replies that arrive
     * while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it tests the old playlist. By De
                // Morgan it is true only when the service is bound and either holds no playlist or
                // holds one that isSameAs the old playlist; a service busy with an unrelated
                // playlist is left on it.
                boolean updateServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Read before the swap so the modes now in force, preference first with the old
                // playlist as fallback, overwrite whatever modes the incoming playlist carries.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.PlaylistMode shuffleMode = getCurrentShuffleMode();

                // Get the loaded playlist from the Playlist Manager
                Playlist newPlaylist = Audio348316_PlaylistManager.getCurrentPlaylist();

                // A null playlist from the manager leaves the old playlist, the list and the
                // service untouched.
                if (newPlaylist != null) {
                    // Put the new Playlist into the Audio Activity
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // Tries to carry the service's current track position into the new playlist
                    // before handing it over, so a playing track stays marked after the reload.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // Only the load branch saves here; the expand branch relies on the
                    // SAVE_AFTER_EXPANDING extra sent by refreshPlaylist. Saving now stores the
                    // playlist with the modes just applied.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Runs after the playlist swap because isServiceOnThisPlaylist, which gates
                    // the seek bar and title, may have changed its answer.
                    updatePlaybackUi();

                    // If paused, start blinking the current time.
                    if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Refresh the playlist, because either there wasn't one, or it was too old.
                refreshPlaylist();
            } else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service test as the loaded branch. This branch does not save and calls
                // stopRefreshAnimation even when the manager returned no playlist, so the spinner
                // started by refreshPlaylist always ends on this broadcast.
                boolean updateServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.PlaylistMode shuffleMode = getCurrentShuffleMode();

                // Get the expanded playlist from the Playlist Manager
                Playlist newPlaylist = Audio348316_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Put the new Playlist into the Audio Activity
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stop the refresh animation (if there is one)
                stopRefreshAnimation();
            } else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string. Only ERROR_EXPANDING gets a
                // reaction: ending the spinner that refreshPlaylist started.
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

    private static boolean defaultsLoaded = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();

    /**
     * Holds the last header colour from onToolbarSwatchReady, used as the music controls
     * background.
     */
    private int toolbarColor;

    /**
     * Contents of the track info dialog (id 2). They live in fields so onPrepareDialog can fill
     * the dialog and onSaveInstanceState can carry them across a recreation, where onCreate reads
     * them back.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. onSaveInstanceState stores it only
     * while non-null, and its presence on recreation marks track info as active in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup, kept so cancelling the progress dialog or destroying the activity can
     * cancel it; the lookup callbacks set it back to null when they finish.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Last live stream URL whose metadata lookup failed, written by the lookup's error callback
     * and saved across recreation, so onPrepareDialog does not query that stream again.
     */
    volatile String lastBadUrl;
    /**
     * True when the track resource arrays need expanding by the playlist manager; only then do
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
     * resets it to false.
     */
    private boolean playlistReloadPending;
    private boolean retainingConfig;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen; its OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Null until the options menu has been created, and also when the refresh item was removed;
     * the animation helpers check it before touching the item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistLoadTask cacheObserver;
    private View trackInfoView;
    /**
     * -1 until onCreate resolves the application label id, which the share actions use for their
     * fallback text.
     */
    int appLabelId = -1;

    /*
     * 1 - ringtone
     * 2 - notification sound
     * 3 - alarm sound
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index waiting on a permission step; both pending fields go back to -1 when the
     * request completes, is refused or is dismissed.
     */
    private int pendingItemIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused with new text, so successive showToast calls update a
     * single toast.
     */
    private Toast toast = null;
    /**
     * Kept until applyThemeColors gets a colour from the theme or from onToolbarSwatchReady;
     * accentColor follows it there.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private String statusText;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate the matching context menu entries, their handlers in onContextItemSelected
     * and the share item in the options menu.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowTrackShare = true;
    private boolean allowShare = true;
    /**
     * Flipped by the timeBlinker runnable on every tick to alternate the current time label's
     * visibility.
     */
    private boolean timeVisible = false;
    /**
     * A Handler made with no Looper argument binds to the thread creating the activity, so
     * runnables posted from lookup callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; the first
     * refreshPlaylistView or service connection able to act on it consumes it and sets it back to
     * -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Views are looked up lazily on first use; onStop nulls titleView and seekBar so they are
     * fetched afresh after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Builds the listening_to text for sharing. Example: title Song, artist A, no album, year 1999
     * gives Song (A, 1999); a remote item then gets a space and its URI appended. The result is
     * always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty extras go inside the parentheses, joined by a comma and space in
                // artist, album, year order; with none of them the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
                nowPlayingText = text;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Final step of the set-as-sound chain. Request codes 1, 2 and 3 become setAsRingtone types 1,
     * 2 and 4. With storage write permission already held it acts at once and clears the pending
     * fields; otherwise it shows a rationale dialog or asks the system directly, and
     * onRequestPermissionsResult completes the job using the saved pendingItemIndex.
     */
    private void requestStoragePermissionAndSet(int requestCode, int itemIndex) {
        // Stored first because the dialog handlers and onRequestPermissionsResult read these
        // fields later, after this method has returned.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            int type;
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    type = 2;
                    setAsRingtone(itemIndex, type);
                    break;
                case 3:
                    type = 4;
                    setAsRingtone(itemIndex, type);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // showConfirmDialog attaches this single listener to both OK and Cancel, so the which
            // value tells them apart: -1 goes on to the system request with the saved code, while
            // -2 and any other value drop the pending request.
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case -2:
                            Audio348316.this.pendingRequestCode = -1;
                            Audio348316.this.pendingItemIndex = -1;
                            return;
                        case -1:
                            // Passing the saved request code lets onRequestPermissionsResult map
                            // the answer back to the ringtone, notification or alarm type.
                            ActivityCompat.requestPermissions(Audio348316.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio348316.this.pendingRequestCode);
                            return;
                        default:
                            Audio348316.this.pendingRequestCode = -1;
                            Audio348316.this.pendingItemIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    Audio348316.this.pendingRequestCode = -1;
                    Audio348316.this.pendingItemIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, limited by the maximum age passed
     * in. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter leads to a full expansion through refreshPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {

        // Send an Intent to the Playlist Manager to load the saved playlist if it is fresh enough.
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.LOAD", null, this, Audio348316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348316_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show the dialog with track info.
     * @param item Title, description, and tags to show.
     * @param shoutcastInfo Info from shoutcast server to show.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared at once so a recreation happening before the posted runnable runs does not
        // restart the lookup.
        trackInfoLoader = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting through handler keeps the dialog work on the activity's thread whichever
            // thread called this; removeDialog(3) drops the progress dialog before the info dialog
            // (id 2) is shown.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with ==, so only the instance ShoutcastInfo.empty()
                    // returns counts as no data besides null.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // The stream's song title is appended after two line separators only when
                        // non-empty; for example, item Radio with song Tune shows Radio, a blank
                        // line, then Tune.
                        boolean hasExtra = (shoutcastInfo.getSongTitle().length() > 0);
                        trackInfoTitle = hasExtra ? item.title + newLine + newLine + shoutcastInfo.getSongTitle() : item.title;
                        // A status of 0 picks the offline text and any other value the online
                        // text; each listener and bitrate figure then gets its own line.
                        trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Streams carry no tag data here, so artist, album and year are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL gets accentColor and SHUFFLE gets primaryColor, so
     * the stronger tint marks shuffle as on. A missing view is silently ignored.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode everywhere it matters: the activity's playlist, the service's
     * playlist, the indicator and the PLAYLIST_MODE preference. An optional message is toasted,
     * and null or empty messages are skipped.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            // The service playlist is reshuffled only if its order differs from the activity's;
            // when both share the order, for instance the same object just shuffled above,
            // shuffling again would make the two orders diverge.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getCurrentShuffleMode called right afterwards,
                // as onPrepareOptionsMenu does, already reads the new mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint per repeat mode: OFF shows the plain repeat icon in accentColor,
     * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in
     * primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat counterpart of setShuffleMode: service, playlist, indicator and the REPEAT_MODE
     * preference are updated in that order, then any non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor editor = appPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons, while dismissing the dialog by back press or
     * outside touch reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    // Updates the play/pause button visibility.
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it is on this screen's playlist, so playback of
        // another playlist leaves the play button showing here.
        if ((!playing) || (!isServiceOnThisPlaylist())) {
            playing = false;
        }

        // If the current track is playing, the play button is hidden, otherwise it is shown.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If the current track is playing, the pause button is shown, otherwise it is hidden.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service to resolve the file path; an unbound service or a null or empty
     * name counts as not available.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null URL other than the last one whose lookup failed; a null URL is never
     * treated as new.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step when system settings cannot be written: OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult then continues with
     * requestStoragePermissionAndSet if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Audio348316.this.pendingRequestCode = -1;
                        Audio348316.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio348316.this.pendingRequestCode = -1;
                        Audio348316.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio348316.this.pendingRequestCode = -1;
                Audio348316.this.pendingItemIndex = -1;
            }
        });
    }

    // Makes the service follow the given playlist, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service holds no
        // playlist at all, newPlaylist is handed over directly without any index work.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // This runs after playlist already points at newPlaylist. When the service's
                // playlist does not match it but isSameAs newPlaylist, the current track is
                // carried over; any other service playlist causes an early return with the service
                // unchanged.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the playing
                    // item; otherwise the item is searched in newPlaylist by object, then by URI,
                    // and -1 means it was not found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's playback state lets the new playlist reflect whether it is
                // playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // retryCount is reset whenever the service receives a new playlist, here as in every
            // other place that calls setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text once and then only gets setText and show calls.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Same lazy lookup pattern as the current time and title setters: the view is cached on first
     * success and a missing view is silently skipped.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * frameColor is a colour, or -1 to resolve the primary colour from the toolbar theme. Without that
     * theme attribute (id 0), primaryColor keeps its previous value. The accent is the theme's
     * secondary colour, or the primary colour when there is no theme.
     */
    private void applyThemeColors(int frameColor) {
        // mainPrimaryColor stays -1 when the toolbar theme is missing, and in that case
        // primaryColor keeps its previous value.
        int mainPrimaryColor = frameColor;
        if (frameColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                mainPrimaryColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
                primaryColor = mainPrimaryColor;
            }
        } else {
            primaryColor = mainPrimaryColor;
        }
        accentColor = primaryColor;
        int accentThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, accentThemeResId), primaryColor);
        }
        // Main controls and texts take primaryColor, while shuffle and repeat take accentColor
        // until updateShuffleIndicator or updateRepeatIndicator retint them for the current mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = (TextView) findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(primaryColor);
        }
        TextView currentTimeLabel = (TextView) findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = (TextView) findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live item and,
     * for ringtones only, telephony; the first failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type. The type must be 1,
     * 2 or 4, because the failure toasts call getSoundTypeName, which throws for anything else.
     */
    private void setAsRingtone(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService does the work; its results come back as broadcasts to
                    // SetRingtoneReceiver.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", audioItem);
                    service.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Marks trackIndex as current, hands the playlist to the service and starts it with a play
     * intent carrying the index. Without a service only the playlist's current index moves.
     * recyclerView must already exist, because its adapter is read without a null check.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item is taken from the adapter rather than the playlist; with no adapter set yet,
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The action and service class come from the bound instance, which is why this branch
            // needs audioService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            // When not bound yet, binding with the play intent lets onServiceConnected refresh the
            // UI, so updatePlaybackUi is skipped here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always yields audio_event; callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Names the setAsRingtone types 1, 2 and 4 for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can save it and
     * onCreate restore it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a full expansion: it builds a trackless playlist from an expander carrying the id,
     * current modes and owner class, parks it in the playlist manager, then sends EXPAND with the
     * track resource arrays and asks for a save afterwards. The reply arrives as PLAYLIST_EXPANDED
     * or ERROR in PlaylistManagerReceiver, both of which stop the spinner started at the end.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio348316_PlaylistManager.class);

        // Create the playlist expander parameters block using the Builder
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id as the non-expandable playlist built in onCreate.
        playlistExpander.id = "Audio348316/playlist_6";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.playlistMode = getCurrentShuffleMode();
        playlistExpander.repeatMode = getCurrentRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // Hand the playlist built from the expander parameters to the Playlist Manager (for the task expanding the playlist)
        Audio348316_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Send the expand the playlist Intent to the Playlist Manager
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348316_track_files);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348316_track_titles);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348316_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348316_track_types);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348316_playlist.json");
        // With this extra the manager saves the expanded playlist, which is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu is not built yet, this only records the request in
        // startProgressWhenReady.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist in the list and then runs any pending auto-play. It returns early
     * before the view exists, and when the service is not bound the auto-play flags stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        boolean sameAsServicePlaylist;

        // If the RecyclerView hasn't been created yet, then just return.
        if (recyclerView == null) {
            return;
        }

        // If this is the first time the RecyclerView is being populated in this instance of the Activity,
        // Just set the adapter on the PlaylistAdapter created with the new playlist.
        if (recyclerView.getAdapter() == null) {
            // The activity is passed twice, as the item click listener and as the context menu
            // creator.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348316));
        } else {

            // There was already a PlaylistAdapter created. Notify it that the playlist has changed.
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // If this is resuming, try to set the position in the list.
        restoreListPosition();

        // Start the auto-play track, or the first track if a reload is pending,
        // when the service is stopped or paused on another playlist.
        if (playlist != null && audioService != null) {
            // Example: with autoPlayTrackIndex 2 and a stopped service, track 2 starts, the index
            // goes back to -1 and playlistReloadPending is cleared.
            if (autoPlayTrackIndex >= 0) {
                sameAsServicePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                // Auto-play starts only when the service is stopped or is paused on another
                // playlist, so playback that is running is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The auto-play index is consumed even when the service state prevented playing.
                autoPlayTrackIndex = -1;
            } else if (playlistReloadPending) {
                sameAsServicePlaylist = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playlistReloadPending = false;
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * activity-private getPreferences file that stores the list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", 0);
    }

    /**
     * The saved preference wins. readSavedRepeatMode answers OFF when nothing is stored, so the
     * playlist and service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getCurrentRepeatMode: preference first, then the playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getCurrentShuffleMode() {
        Playlist.PlaylistMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A stored name that matches no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // OFF is the default when the key is missing, so a fresh install reads OFF here.
            result = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.PlaylistMode readSavedShuffleMode() {
        Playlist.PlaylistMode result = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            result = Playlist.PlaylistMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or 0 if none was saved; it runs on every
     * refreshPlaylistView.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row plus the playlist's state and current index; onPause and
     * the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is completely visible and is stored as 0.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences sharedPref = getPreferences(0);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Most UI updates and every AudioServiceReceiver action are gated on this, so playback of some
     * other playlist does not show on this screen.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Returns true if permission to modify system settings is granted, or if allowed by the OS version.
    private boolean canWriteSettings() {
        if ((Build.VERSION.SDK_INT >= 23)) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Counts as telephony when any phone type other than 0 is reported, and also when no
     * TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        String readyState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(readyState);
    }

    /**
     * Expanding the refresh item's action view shows the progress. Before the menu exists the
     * request is stored in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Clears the stored request as well, so a menu built later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up again on every call and nothing happens without it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service on this playlist the controls show the empty state: disabled bar,
            // 0:00 times, the no_track title and no blinking.
            if (audioService == null || !isServiceOnThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // With no current track the bar stays enabled at 0 and the title and times keep their
            // values.
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only while there is none or it shows no_track, so an error
                // or stream text set by the receiver is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getCurrentPosition();
                String timeText;
                // A position of -1 is shown as progress 0 and a 0:00 label; durations of -1 get
                // the same treatment below.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    timeText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);
                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    timeText = TimeFormatter.format(totalTime);
                } else {
                    timeText = "0:00";
                }
                setTotalTimeText(timeText);
                // While playing, progressRunnable takes over and reposts itself every second until
                // playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by this class. A drag seeks
                    // only when the service is on this playlist, but the time label follows the
                    // thumb either way.
                    if (fromUser && audioService != null) {
                        if (isServiceOnThisPlaylist()) {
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

            // If this audio service is playing the current playlist, then the play button should be hidden.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the activity's playlist under the shared file name; the manager answers with
     * PLAYLIST_SAVED, which needs no reaction.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.action.SAVE", null, this, Audio348316_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348316_playlist.json");
        // The playlist is parked in the manager's static slot before the intent goes out, so the
        // save has something to write.
        Audio348316_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, because the blinker may have stopped during its hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives the playback service. On connect it refreshes the UI, either adopts the service's
     * equivalent playlist or seeds an empty service with this one, then runs any pending auto-play
     * and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference and may be null; the checks that
            // follow allow for that.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service paused on this playlist starts the time label blinking, as the
            // PLAYLIST_LOADED branch does.
            if (audioService != null && isServiceOnThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    // An equivalent playlist already in the service is adopted as the activity's
                    // own object, so both share one current index and playback state.
                    if (playlist.isSameAs(current)) {
                        // Current playlist from service is the same.
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // Current playlist from service is null or empty.
                    audioService.setPlaylist(playlist);
                    // A null or empty service playlist is replaced by this one, so the play button
                    // has a playlist to start from.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Unlike refreshPlaylistView, auto-play here starts regardless of the service's
                // playback state.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    playlistReloadPending = false;
                } else if (playlistReloadPending) {
                    playTrack(0);
                    playlistReloadPending = false;
                }
            }
            // Repainted after the service is known, because the mode fallbacks may now read from
            // it.
            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. Each connect selects audio_cache.dat and then loads and merges
     * Audio348316_cache.dat; since onStop unbinds, this repeats after every restart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio348316_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioCacheService is cleared separately, in onStop.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Reconciles the cache record of each playlist item with the files on disk, the network
     * preferences and the service's playback state in the background, then redraws the list if any
     * record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since both background and UI steps read the activity's
         * fields through it.
         */
        Audio348316 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRedraw = (Boolean) result;
            // needsRedraw is the Boolean returned by doInBackground; a cancelled task skips the
            // redraw.
            if (!isCancelled() && needsRedraw.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set by every branch that changes a record; with no playlist or no cache service the
            // task reports no change.
            boolean needUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepFiles decides whether downloaded files may stay flagged as cached;
                // autoDownloadFiles lets queued items start downloading.
                boolean keepFiles = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean autoDownloadFiles = NetworkPrefs.isQueuedDownloadAllowed();
                if (activity.audioService != null) {
                    // Computed once per run, since the per-item state updates below apply only to
                    // the service's current item.
                    boolean sameAsServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without a matching service playlist, each item is compared with
                    // AudioItem.empty() rather than with a playing item.
                    AudioItem current = sameAsServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancel from onStop ends it
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentItem = audioItem.isSameAs(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                // A cached item loses its flag when offline files are not allowed
                                // or its file is gone.
                                if (item.cached) {
                                    if (!(keepFiles && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above, so this step sees the state as it was on entry.
                                CacheItem.CacheState state = item.state;
                                // Queued items start downloading only when allowed, and only if
                                // they are downloadable and not live streams.
                                if (autoDownloadFiles && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameAsServicePlaylist || !currentItem)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item is stale and is set to STOPPED.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the
                            // service, whether or not the cache holds a record for it.
                            if (sameAsServicePlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current item that is neither playing nor paused is left
                                    // alone and does not count as a change.
                                    continue;
                                }
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and the DOWNLOADED state are
                    // reconciled; play states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getItem(uri);
                                if (item.cached) {
                                    if (keepFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Blinks the current time text while playback is paused.
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick shows the label if timeVisible is set and hides it otherwise, then
                // flips the flag, so successive ticks alternate.
                int visibility = timeVisible ? 0 : 4;
                currentTimeView.setVisibility(visibility);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It stops rescheduling when the
     * service is not playing, and also when the service reference or seekBar is gone, as after
     * onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // A position of -1 is passed to the bar as is and shown as 0:00.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Turns service broadcasts into UI changes: state changes switch the buttons, blinking, bar
     * and title, position changes move the bar, text changes set the title, and errors show their
     * message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each broadcast is dropped unless the service is on this playlist, so another
            // screen's playback cannot overwrite these controls.
            if (isServiceOnThisPlaylist()) {
                if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw NullPointerException and an
                    // unknown name IllegalArgumentException.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing already shows the pause button and resets the position, so the
                        // controls react before sound starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // The seek bar is looked up here if needed, because a stop can arrive
                        // before updatePlaybackUi ever ran.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTimeBlink();
                            // Any title other than no_track is cleared, so a stop leaves either an
                            // empty title or the no_track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing runs the full updatePlaybackUi, which also restarts the
                        // one-second progress poll.
                        case Playing:
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;
                        // Paused keeps the last position and blinks the time label until the next
                        // state change calls stopTimeBlink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so rows reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(action)) {
                    // Only moves the bar if it was already looked up; the label follows the same
                    // position.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; with the service stopped and a real title
                    // showing, the title is blanked instead of replaced.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else if ("com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action)) {
                    // Errors without a message leave the title unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
     * access now granted and a request still pending, the chain continues with the storage
     * permission step; otherwise the pending request is dropped. Other codes only reach the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty.
    }

    /**
     * Routes the control buttons by view id. Every service command is an intent to the bound
     * service's class, so pause, play and stop do nothing until the service has connected.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.pause:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        break;
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // The service is pointed at this playlist and told to start at its current
                        // index; without a playlist, index 0 and a null playlist are sent.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int playTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", playTrackIndex);
                        serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                case R.id.prev:
                    // When the service is not on this playlist, prev and next only move the
                    // playlist's current index and redraw, without starting playback.
                    if (isServiceOnThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        break;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                case R.id.next:
                    if (isServiceOnThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        break;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                case R.id.stop:
                    if (audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                        break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SHUFFLE and SEQUENTIAL; any mode other than SEQUENTIAL
                    // switches back to SEQUENTIAL.
                    if (getCurrentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    } else {
                        setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                    // mode.
                    switch (getCurrentRepeatMode()) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the controls and list, restores saved dialog and status state, then obtains a
     * playlist: non-expandable tracks are built at once, expandable ones are loaded through the
     * playlist manager, and a load already in progress is waited for.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoActive;
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio348316_activity_title);

        // The controls stub is inflated into the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Set the click listeners for the buttons. Control visibility of the play/pause button pair.
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles them often.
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still -1.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getNameId(this);
        }
        // trackInfoActive ends up true when the track info dialog was open or a lookup was pending before
        // recreation.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            // These keys match the ones onSaveInstanceState writes.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation that was running before recreation is replayed when the menu is
            // built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        Intent launchIntent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (launchIntent != null && savedInstanceState == null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here; nothing in this class sets it back to true.
        playlistReloadPending = false;

        // While a load or expansion is still running, this instance waits for its broadcast
        // instead of starting another.
        if (!Audio348316_PlaylistManager.isLoading(this)) {
            /*
             * If the playlist is not loading, get the playlist expandable state, and the list of audio URI's.
             */
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio348316_track_types, R.array.Audio348316_track_files);
            // A track info dialog that is open or pending passes a max age of 0, and otherwise
            // 86400000 ms, one day, is used.
            if (playlistExpandable) {
                // Enable the refresh button so user can refresh.
                needRefreshAction = true;

                // Load the playlist from storage if the lists can be expanded and the playlist file is fresh enough.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {

                // Create the playlist expander parameters block using the Builder
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio348316/playlist_6";
                // Non-expandable tracks are built in place from the four resource arrays, so the
                // list shows without going through the playlist manager.
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this, R.array.Audio348316_track_files, R.array.Audio348316_track_titles, R.array.Audio348316_track_descriptions, R.array.Audio348316_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.playlistMode = getCurrentShuffleMode();
                tracksExpander.repeatMode = getCurrentRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                // Build the playlist from the expander parameters.
                playlist = tracksExpander.build();
                // Shows the list at once and may auto-play if the service is already bound.
                refreshPlaylistView();
            }
        } else {
            /*
             * The playlist is loading.
             */
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the saved flags already hold
                // these values.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio348316_track_types, R.array.Audio348316_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion that outlived the previous instance.
            if (Audio348316_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is stored for later use.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // With -1 the primary colour comes from the toolbar theme until onToolbarSwatchReady
        // passes a real colour.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Id 3 is the indeterminate progress shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // The view is inflated with no parent because the dialog builder attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets its item;
                // with no lookup running the cancel does nothing extra.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu and decides whether share and refresh are kept. It also fixes
     * refreshMenuItem, which the animation helpers depend on.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share stays only when allowShare is set and is otherwise removed.
        if (allowShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                int itemType = 2;
                shareItem.setShowAsAction(itemType);
                if (shareItem != null) {
                    shareItem.setShowAsAction(itemType);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only when needRefreshAction is set; a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blinker before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Handles options menu actions. consumed becomes false to let the superclass handle an item as
     * well: the shuffle entries always go on to it, and repeat entries go on when there is no
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so restoreListPosition can return to it after
                // the new playlist arrives.
                saveListPosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                consumed = false;
                break;
            case R.id.share:
                // Prefers the service's now playing text, adding the URI for remote items;
                // otherwise the playlist's current item; otherwise a generic listening_to text
                // with the app name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A now playing text that is empty or equal to no_track is not used.
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText formats the playlist's current item the same way as the
                    // context share action.
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // The app name fallback applies only when both sources produced no text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause; retainingConfig is reset until
     * onRetainCustomNonConfigurationInstance sets it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Fills the track info dialog (id 2) from the saved fields, or starts the lookup behind the
     * progress dialog (id 3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                // Artist, album, year, shoutcast and description rows share one rule: heading,
                // divider and text are hidden together when the value is empty and shown together
                // otherwise.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (valueText != null) {
                    valueText.setText(trackInfoDescription);
                    valueText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, restoring the offset saved in
                    // onSaveInstanceState; it is 0 for a freshly shown dialog, and it only runs
                    // when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // pendingTrackItem, set by the track info context action or restored after recreation,
            // decides which lookup starts.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams query the stream's metadata; all other items read tags from the
                // file or asset.
                if (trackItem.type.isLiveStream()) {
                    // A stream whose previous lookup failed skips the query and shows the dialog
                    // without stream data.
                    if (isNewBadUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        Callbacks.Callback shoutcastListener = new Callbacks.Callback() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(trackItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(String text, int code) {
                                // Recording the URL makes the next request for this stream skip
                                // the query.
                                lastBadUrl = trackItem.uri;
                                showTrackInfo(trackItem, ShoutcastInfo.empty());
                            }
                        };
                        Callbacks shoutcastTask = new Callbacks(shoutcastListener);
                        trackInfoLoader = shoutcastTask;
                        shoutcastTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                // pendingTrackItem is set again so it survives recreation while the lookup runs.
                pendingTrackItem = trackItem;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is handled like a lookup error.
                        if (info != null) {
                            onTrackInfo(info.title, info.album, info.artist, info.year);
                        } else {
                            onError();
                        }
                    }

                    public void onTrackInfo(final String title, final String album, final String artist, final String year) {
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // A non-empty tag title wins, otherwise the playlist title is
                                    // used; the description always comes from the playlist item.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : trackItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }

                    // Only the progress dialog is removed; no info dialog or message follows.
                    public void onError() {
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through the asset manager and read by AssetInfoTask.
                if (trackItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tagListener);
                    trackInfoLoader = assetInfoTask;
                    try {
                        String assetsFileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder music with URI a.mp3 opens music/a.mp3; a null or empty
                        // folder opens a.mp3 alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetsFileName : assetsFileName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // A failed open clears the lookup state and reports the item as
                        // unreadable.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio348316.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets go to FileInfoLoader with their URI.
                FileInfoLoader fileInfoLoader = new FileInfoLoader(tagListener);
                trackInfoLoader = fileInfoLoader;
                fileInfoLoader.execute(new String[]{trackItem.uri});
                return;
            }
            // With no pending item the progress dialog is simply dismissed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; repeat
     * falls back to the off entry for OFF and any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item;
                if (getCurrentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts as the off entry and is replaced only for ONE_TRACK and ALL_TRACKS.
                int itemId = R.id.repeat_mode_off;
                switch (getCurrentRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from requestStoragePermissionAndSet and become types 1, 2 and
     * 4. An empty or refused result does nothing, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared on every path, including codes that belong to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index and the group id the action, as added in
        // onCreateContextMenu. An id of -1 goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids: 6 track info, 1 to 3 set a sound, 4 share, 11 download then play, 12
        // download, 13 cancel a download, 14 and 15 play, 16 pause, 17 stop, 18 restart from zero,
        // 19 delete a cached file.
        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // onPrepareDialog reads pendingTrackItem to choose the lookup, so it must
                        // be set before showDialog.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (allowRingtone) {
                    // Without settings write access the chain starts at
                    // requestWriteSettingsPermission and resumes from onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, index);
                        break;
                    }
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, index);
                        break;
                    }
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, index);
                        break;
                    }
                    requestWriteSettingsPermission(3, index);
                }
                break;
            case 4:
                if (allowTrackShare) {
                    // Stays null when no item is found, so only the error toast appears.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items can be downloaded; other items are
                    // silently ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching one created
                        // earlier, whose extras would otherwise be reused.
                        int newRequestCode = RequestCodes.next();
                        Playlist sourcePlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                        if (sourcePlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX", Audio348316_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", title);
                        }
                        // A second PendingIntent, built around the manager's load intent for the
                        // saved playlist, travels inside the play intent.
                        Intent loadIntent = Audio348316_PlaylistManager.createLoadIntent(this, "Audio348316_playlist.json");
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, newRequestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // With no bound cache service the same request goes out as a
                                // DOWNLOAD intent with the autoplay extras.
                                Intent cacheIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service or else an
                        // intent.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the track like a tap on the row.
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the row is the current track of the service's
                // copy of this playlist.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Resets the item's stored size to 0 in the cache; for the service's current track
                // it also seeks to the start. With no cache service and a different track nothing
                // changes and no redraw happens.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // With no bound cache service the deletion is sent as a DELETE intent
                        // instead.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            // Unknown groups go to the superclass, while handled groups report true even when a
            // check above skipped the action.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * For expandable playlists, an EXPANDED status expands again and a SAVED status loads the file
     * if it is under a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio348316_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror onCreate's reads. The scroll offset is taken from the live dialog only while
     * it is shown; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so a non-null GettingTrackInfo on recreation means
        // track info is active.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    /**
     * Binds the playback service unless bound or binding, binds the cache service every time,
     * registers the three receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while one is in flight; playbackConnection sets
        // serviceBound once connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio348316.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter;
        // Each receiver is created and registered only if onStop cleared it, so repeated starts do
        // not register it twice.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348316.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from the current service reference; the connection callback draws
        // them again once bound.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels cache work, unbinds both services, unregisters the
     * receivers and drops cached views, reversing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving, so quick successive stops do
        // not queue duplicate writes.
        if (playlistExpandable && !Audio348316_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding, connected or pending, is undone, and both flags reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound on every stop because onStart binds it on every start; the reference is cleared
        // with it.
        unbindService(cacheConnection);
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
        // Dropping these cached views forces fresh lookups after a restart.
        titleView = null;
        seekBar = null;
        // Stops the spinner and clears any stored request, so a stale animation does not replay.
        stopRefreshAnimation();
    }

    /**
     * Negative positions are ignored; other positions play that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position and the group id the action, which onContextItemSelected
     * reads. Invalid positions get no entries, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (allowRingtone && hasTelephony()) {
                menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowTrackShare) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A header colour of -1 leaves the controls background unchanged; frameColor, possibly -1, is
     * passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int headerColor, int frameColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(frameColor);
    }

    /**
     * Along with the overrides that follow, a fixed answer to the base activity: not a detail
     * screen, analytics type Audio, no custom window colour, toolbar on.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348316_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * audio_main must contain the views onCreate looks up, including the recycler, which is used
     * without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
