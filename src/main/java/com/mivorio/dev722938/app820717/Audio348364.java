/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, seek and track changes to AudioService while asking
 * AudioCacheService for downloads. Loading, expanding and saving go through
 * Audio348364_PlaylistManager: the playlist is handed over through a static setter and the work is
 * started with an intent, and results come back as local broadcasts to PlaylistManagerReceiver.
 * AudioServiceReceiver and a one-second progressUpdater keep the title, times, seek bar and
 * play/pause buttons current. Shuffle and repeat modes persist in shared preferences and are
 * applied to both the local and the service playlist. Services are bound and receivers registered
 * in onStart, and released in onStop.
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
 * The activity is its own click listener for the control buttons and also the adapter's row-click
 * and context-menu callback, which is why refreshPlaylistView passes this three times when it
 * builds the PlaylistAdapter.
 */
public class Audio348364
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance of the activity shares one helper; its only use here is the
     * parent-reachability check in isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition and restoreListPosition can read and set the scroll
     * position without going through the RecyclerView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Item whose track info is being fetched; kept across device rotations
     */
    AudioItem pendingItem;
    /**
     * Task that loads track info
     */
    TrackInfoTask pendingTask;
    /**
     * Used to determine if we need to do a SHOUTcast lookup on a stream when bringing up track info.
     */
    volatile String lastBadHtml;
    /**
     * Whether to start playing the first track once the playlist and service are ready
     */
    private boolean needsRefresh;
    private boolean resumed;
    /**
     * Holds the refresh menu item only while needRefreshAction is true; it is null before the
     * options menu exists and when the refresh item was removed, and start/stopProgressAction
     * check for that null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "start the refresh progress once the menu item exists"; startProgressAction sets it
     * when refreshMenuItem is still null, onCreateOptionsMenu consumes it, and it survives
     * recreation under the key StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set to true
     * whenever the playlist comes from the resource arrays through the playlist manager
     * (expandable case).
     */
    private boolean needRefreshAction;

    /**
     * The activity's playlist. After the service connects it may be replaced by the service's own
     * Playlist object when the two are the same, so both then read and move the same current
     * index.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingPlaylistTask;
    /**
     * Cancelled and cleared in onStop so a running cache sync cannot touch the list after the
     * activity has stopped.
     */
    private CacheSyncTask metadataTask;

    /**
     * Result of Playlist.isExpandable over the track-type and track-file arrays. True routes the
     * playlist through the manager's load, expand and save actions; false builds it directly in
     * onCreate. It is also saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Last toolbar swatch colour applied to the music controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * All three receivers go through the local broadcast manager, so they see only broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound is set by the connection callback; bindingStarted is set before bindService is
     * called, so onStart and playTrack do not bind twice while a connection is still pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindingStarted = false;
    private boolean cacheBound;

    /**
     * Last text given to setTrackTitle. refreshPlaybackUi and the receivers compare it with the
     * no_track string to decide whether to overwrite or clear the title, and it is saved as
     * StatusText.
     */
    private String statusText;
    private TextView titleView;
    /**
     * Looked up again on each refreshPlaybackUi and cleared in onStop; progressUpdater stops
     * rescheduling itself once this is null.
     */
    private SeekBar seekBar;

    /**
     * Both buttons are found lazily so updatePlayPauseButtons works even when called before
     * onCreate wired them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    // Used to save track info view state across device rotations
    private boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill the
     * sections and by onSaveInstanceState to read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog after recreation; reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getNameId, and it is later passed
     * to AppInfo.getName to build the fallback share text.
     */
    int toolbarTheme = -1;

    /**
     * pendingRequestA holds the requested action type (1, 2 or 3, the same numbers as the
     * context-menu groups) and pendingRequestB the track index; -1 in either means nothing is
     * pending. They carry the request across the permission and system settings round trips.
     */
    private int pendingRequestA = -1;
    private int pendingRequestB = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences; the shown code does not read it
     * elsewhere.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast object is created on first use and then only updated with setText and shown
     * again, so repeated messages reuse it instead of creating new ones.
     */
    private Toast toast = null;

    /**
     * Tint for controls in their active state; applyThemeColors replaces it from the toolbar theme
     * or the swatch body colour. inactiveColor starts equal to it and is derived later.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;
    /**
     * Toggled on every blinker tick; the current-time label is hidden on one tick and shown on the
     * next.
     */
    private boolean blinkVisible = false;
    /**
     * Flag indicating if you wanted to show share menu item in the Activity's menu bar
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flag indicating if you wanted to enable Set as Ringtone function in the playlist context menu
     */
    private boolean ringtoneEnabled = true;
    /**
     * Flag indicating if you wanted to enable Set as Notification sound function in the playlist context menu
     */
    private boolean notificationEnabled = true;
    /**
     * Flag indicating if you wanted to enable Set as Alarm sound function in the playlist context menu
     */
    private boolean alarmEnabled = true;
    /**
     * Flag indicating if you wanted to show Share function in the playlist context menu
     */
    private boolean shareEnabled = true;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * runnables posted from task callbacks run there to swap dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index <0 means auto-play is turned off, >=0 turns it on and indicates the playlist track index
     * to auto-play
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it takes the service, refreshes the controls and reconciles playlists: it adopts
     * the service's copy when it is the same playlist, gives ours to a service that has none, and
     * leaves a service that is playing a different playlist alone. A pending auto-play is then
     * started.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of the binder's serviceReference; the checks below allow for
            // it being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Run before the playlist reconciliation so the controls show whatever the service is
            // doing right now.
            refreshPlaybackUi();
            // A paused service on our playlist restarts the blinking time label, matching what
            // AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy so the current track stays in sync
                        playlist = servicePlaylist;
                        // Resetting the retry count and turning off auto-resume makes the service
                        // start clean with this activity's playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so ours becomes its playlist,
                    // with the same reset as above.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over needsRefresh. Both flags are cleared
                // so refreshPlaylistView does not start playback a second time; for example
                // AutoPlayTrack=3 plays index 3 once and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
            // Refreshed after connecting because getShuffleMode and getRepeatMode can fall back to
            // the service's modes when no preference value is available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The two calls run in this order on every connection: switch the service to the
            // shared cache file, then merge in the activity-specific one.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio348364_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each run flips visibility once: with blinkVisible false the label is hidden and the
            // flag becomes true, so the next run shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.action.LOAD", null,
                this, Audio348364_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348364_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the track-info task callbacks. It clears the pending fetch, then posts the
     * dialog swap to the handler: the progress dialog 3 is removed and dialog 2 is shown from the
     * trackInfo fields it fills.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // Compares by reference with ShoutcastInfo.empty(); in that case only the item
                    // title is shown and the stream section stays empty, so onPrepareDialog hides
                    // it.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // A non-zero status reads as online.
                        String connected = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // A non-empty song title goes under the item title after a blank line,
                        // e.g. "Radio" + eol + eol + "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the platform line separator: online status, current
                        // and unique listeners, peak, maximum and bitrate.
                        StringBuilder sbShoutcast = new StringBuilder();
                        sbShoutcast.append(connected)
                                .append(eol)
                                .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                                .append(eol)
                                .append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = sbShoutcast.toString();
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared for every item, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog the first time and calls
                    // onPrepareDialog every time, which is where these fields are copied into the
                    // views.
                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Formats an audio item as "now playing" text for sharing.
     *
     * @param item the audio item to format
     * @return formatted audio item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" with only the present parts, then appends the uri
        // for remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song
        // (A, 1999)". Without a title the uri alone is used.
        String songName = "";
        if (item != null) {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is kept.
                if (hasArtist || hasAlbum || hasYear) {
                    String artistAlbum = trackName + " (";
                    if (hasArtist) {
                        artistAlbum += artist;
                        if (hasAlbum) {
                            artistAlbum += ", " + album;
                        }
                        if (hasYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (hasAlbum) {
                        artistAlbum += album;
                        if (hasYear) {
                            artistAlbum += ", " + year;
                        }
                    } else if (hasYear) {
                        artistAlbum += year;
                    }
                    artistAlbum += ")";
                    trackName = artistAlbum;
                }

                // Remote items get their uri after a space so the shared text points at the stream
                // or file.
                if (item.isRemote()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
                songName = trackName;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    songName = item.uri;
                }
            }
        }
        // The result is always passed through the listening_to format string, including when
        // songName is still empty.
        songName = getString(R.string.listening_to, songName);
        return songName;
    }

    /**
     * Runs the ringtone, notification or alarm request once storage write permission is held.
     * Otherwise it asks for the permission, with a rationale dialog first when the platform
     * suggests one, using the type as request code; onRequestPermissionsResult finishes the
     * request.
     */
    private void handlePermissionRequest(int type, int index) {
        pendingRequestA = type;
        pendingRequestB = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            int ringtoneType;
            // Action types map to ringtone types 1→1, 2→2 and 3→4, the same mapping
            // onRequestPermissionsResult uses and the only values getRingtoneTypeName accepts.
            switch (type) {
                case (1):
                    ringtoneType = 1;
                    setAsRingtone(pendingRequestB, ringtoneType);
                    break;

                case (2):
                    ringtoneType = 2;
                    setAsRingtone(pendingRequestB, ringtoneType);
                    break;

                case (3):
                    ringtoneType = 4;
                    setAsRingtone(pendingRequestB, ringtoneType);
                    break;

                default:
                    break;
            }
            // The request is complete once handed to setAsRingtone, so the pending pair goes back
            // to -1.
            pendingRequestA = -1;
            pendingRequestB = -1;
        } else {
            // Shown when the user has declined before; OK requests the permission, Cancel or back
            // clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case (DialogInterface.BUTTON_POSITIVE):
                                        // pendingRequestA is the type 1, 2 or 3, so
                                        // onRequestPermissionsResult can tell the three requests
                                        // apart by request code.
                                        ActivityCompat.requestPermissions(
                                                Audio348364.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestA);
                                        break;

                                    case (DialogInterface.BUTTON_NEGATIVE):
                                    default:
                                        pendingRequestA = -1;
                                        pendingRequestB = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestA = -1;
                                pendingRequestB = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, the type again serving as request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Sets the mode on the local playlist and the service's playlist, shuffling when SHUFFLE, then
     * updates the indicator, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String msgToSelf) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service playlist gets the mode, and when shuffling it is reshuffled only if there is
        // no local playlist or hasSameOrder reports an order different from the local one.
        if (servicePlaylist != null) {
            // We reshuffle the service's playlist under the following conditions:
            // 1. The service playlist is shuffled
            // 2. Current playlist is null OR not identical to the service playlist
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Persist the shuffle mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; loadShuffleMode reads it back with
                // valueOf, so renaming a PlaylistMode constant breaks stored values.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        // The options-menu path passes null and so shows no toast; the button path passes a
        // message.
        if (msgToSelf != null && msgToSelf.length() > 0) {
            showToast(msgToSelf);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE only switches
     * to the active tint and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS uses the repeat icon, ONE_TRACK the repeat-one icon, both with the active tint;
     * OFF and unknown modes use the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgToSelf) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Persist the repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msgToSelf != null && msgToSelf.length() > 0) {
            showToast(msgToSelf);
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); the cancel listener covers back and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when isPlaying is true and the
     * service holds this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button when this activity's playlist is the one playing
        boolean realIsPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (realIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (realIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether a cached file recorded for an item still exists on disk.
     */
    private boolean cachedFileExists(String path) {
        // False when the cache service is unbound or the path is null or empty; otherwise the
        // recorded name is resolved through getFilePath before checking the disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null string unequal to lastBadHtml, so with no recorded failure every
     * non-null uri counts as different; onPrepareDialog uses it to decide whether to start a
     * stream lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then offers to open the system screen that grants writing system
     * settings for this package. The result returns to onActivityResult with request code 50,
     * which resumes through handlePermissionRequest.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestA = type;
        pendingRequestB = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case (DialogInterface.BUTTON_POSITIVE):
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                                startActivityForResult(intent, 50);
                                break;

                            case (DialogInterface.BUTTON_NEGATIVE):
                            default:
                                pendingRequestA = -1;
                                pendingRequestB = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestA = -1;
                        pendingRequestB = -1;
                    }
                });
    }

    /**
     * Hands the freshly loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service playlist differs from ours, it is only replaced if it isSameAs
                // the new one; otherwise the method returns and the service keeps its own
                // playlist.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept unless it is -1 or the item at that index is not
                    // the service's current item; then the current item is searched in the new
                    // list, first as an item and then by uri. Example: index -1, current uri found
                    // at position 4, so 4 is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so a paused or playing
                // state carries over after setPlaylist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast object is retargeted and
     * shown.
     */
    private void showToast(String msgToSelf) {
        if (msgToSelf != null && msgToSelf.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msgToSelf);
                toast.show();
            }
        }
    }


    /**
     * Chooses the active tint: -1 derives it from the toolbar theme's text colour, any other value
     * is used as given. The inactive tint comes from getInactiveColor on that theme, or equals the
     * active one when the theme attribute is missing.
     */
    private void applyThemeColors(int actionBarTextColor) {
        if (actionBarTextColor == -1) {
            int index = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            // When the attribute resolves to 0 and -1 was passed, activeColor keeps its previous
            // value.
            if (index != 0) {
                actionBarTextColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, index));
                activeColor = actionBarTextColor;
            }
        } else {
            activeColor = actionBarTextColor;
        }
        inactiveColor = activeColor;
        int index = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (index != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, index), activeColor);
        }

        ImageView view;
        TextView textView;

        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator set the tint that matches the mode when they are next called.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the track at the given position as a ringtone of the given type.
     */
    private void setAsRingtone(int pos, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index with an item, not a
        // live stream, and for type 1 a phone device. Each failure shows its own toast. On success
        // SetRingtoneService receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type (1) requires telephony; notification and alarm
                        // sounds go ahead on devices without it.
                        if (!isPhoneDevice()) {
                            if (type == 1) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intentX = new Intent(this, SetRingtoneService.class);
                        intentX.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", item);
                        intentX.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intentX.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intentX);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts. onCreateContextMenu uses the same test to hide the ringtone entry.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks if the external file system is mounted.
     *
     * @return true if external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only or unmounted states fail.
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears the deferred flag;
     * otherwise it sets the flag so onCreateOptionsMenu starts it later.
     */
    private void startProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            // Start it once the menu item is available
            progressRunning = true;
        }
    }

    /**
     * The flag is cleared in both cases, so a progress request made before the menu existed is
     * cancelled too.
     */
    private void stopProgressAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Re-finds the seek bar and does nothing without one. When the service holds our playlist it
     * loads duration, position, title and play state; otherwise it disables the seek bar, zeros
     * the times and shows no_track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, nothing was shown, or it reads no_track, so error texts stay
                    // visible.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 is shown as 0:00 with the bar at 0; the duration uses the
                    // same rule.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling chain only while playing; progressUpdater
                        // reposts itself as long as the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. Only user drags act: they seek the service when it
                // holds our playlist, and the time label follows the drag whenever the service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTimeView();
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, updating bar and label. The chain
     * ends when playback stops, the service is gone, or onStop cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                // else we just stop.
            }
        }
    };

    /**
     * The playlist is handed to the manager through the static setter before the SAVE intent is
     * sent, so it is in place when the intent is handled; the PLAYLIST_SAVED reply is not acted
     * on.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.action.SAVE", null,
                this, Audio348364_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348364_playlist.json");
        Audio348364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * The playlist shell (id, modes, owner) reaches the manager through its static setCurrentPlaylist.
     * The manager fills it from the four resource arrays and saves it. The refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio348364_PlaylistManager.class);
        // The shell uses the same id as the playlist built directly in onCreate and takes the
        // current shuffle and repeat modes from getShuffleMode and getRepeatMode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio348364/playlist_8";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist pl = expander.build();
        // Must come before startService, since the manager takes the playlist from this static
        // slot while handling the intent.
        Audio348364_PlaylistManager.setCurrentPlaylist(pl);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID", R.array.Audio348364_track_files);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio348364_track_titles);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio348364_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio348364_track_types);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348364_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressAction();
    }

    /**
     * Refreshes the playlist view, optionally starting playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio348364));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Returning here keeps autoPlayTrack and needsRefresh set, so onServiceConnected can start
        // the track once the service arrives.
        if (playlist == null || audioService == null) {
            return; // cannot refresh if we don't have both objects...
        }
        // A stopped service always starts the track; a paused one only when its playlist differs
        // from ours, so resuming our own paused playlist is left to the user. Example:
        // AutoPlayTrack 2, service paused on our playlist: nothing plays, flag cleared.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean servicePlaylistIdentical = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused()) {
                if (!servicePlaylistIdentical) {
                    playTrack(autoPlayTrack);
                }
            }
            autoPlayTrack = -1;
            needsRefresh = false;
        } else if (needsRefresh) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean servicePlaylistIdentical = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!servicePlaylistIdentical) {
                    playTrack(0);
                }
            }
            needsRefresh = false;
        }
    }

    /**
     * loadShuffleMode supplies SEQUENTIAL as the default, so it returns a value whenever getPrefs
     * is non-null; the playlist, service and SEQUENTIAL fallbacks apply only when no preferences
     * object is available.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.playlistMode;
            } else if (audioService != null) {
                // If we really have no playlist, check audio service
                result = audioService.getPlaylistMode();
            } else {
                result = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode: preference first (OFF when never saved), then the playlist,
     * then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                // If we really have no playlist, check audio service
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private SharedPreferences getPrefs() {
        // Mode 0 is MODE_PRIVATE. The file holds shuffle and repeat modes and is separate from the
        // activity-only preferences from getPreferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", 0);
    }

    /**
     * valueOf throws if the stored string is not a PlaylistMode name.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        // When the key was never written, the SEQUENTIAL default is returned.
        Playlist.PlaylistMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.PlaylistMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Defaults to OFF when nothing was stored; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Reads listIndex from the activity-only preferences, 0 when missing, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no fully visible row) stored as 0. Playback
     * state and current track are written too when a playlist exists. Called from onPause and
     * before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True whenever the service's playlist isSameAs ours, whether the service is playing, paused
     * or stopped; the receivers and controls use it to ignore a service busy with another
     * playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only API 23 and later
     * need the runtime Settings.System.canWrite check.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= 23) {
            // We are only using this permission on devices to do "Set As Ringtone"
            // On older devices we always have the required permission, so only check on 23+
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. With the permission now held
        // the stored request resumes, and it may still need storage permission; otherwise it is
        // dropped.
        switch (requestCode) {
            case (50):
                if (canWriteSettings()) {
                    // Great! We can now pick up the pending request
                    if (pendingRequestA != -1 && pendingRequestB != -1) {
                        handlePermissionRequest(pendingRequestA, pendingRequestB);
                    }
                } else {
                    // No permission was granted, cancel pending request
                    pendingRequestA = -1;
                    pendingRequestB = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends our playlist and current index (0 without a playlist) to the service. Pause and
     * stop go to the service. Previous and next use the service only when it holds our playlist;
     * otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View v) {
        Intent serviceIntent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always installs this activity's playlist in the service, replacing
                    // whatever playlist it had.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", playlist != null ?
                            playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    // Without the service on our playlist, previous moves only the highlighted
                    // row; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.PlaylistMode next;
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL,
                // each with a confirmation toast.
                Playlist.PlaylistMode mode = getShuffleMode();
                switch (mode) {
                    case SEQUENTIAL:
                        next = Playlist.PlaylistMode.SHUFFLE;
                        setShuffleMode(next, getString(R.string.audio_shuffle_is_on));
                        break;

                    default:
                        next = Playlist.PlaylistMode.SEQUENTIAL;
                        setShuffleMode(next, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode next;
                // Three-step cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, e.g. a tap while repeating
                // one track switches to repeating all.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        next = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(next, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        next = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(next, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        next = Playlist.RepeatMode.OFF;
                        setRepeatMode(next, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: controls are inflated and wired first, then saved state is restored,
        // then the playlist source is chosen, and the theme colours are applied last once all
        // tinted views exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio348364_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps its own id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // Hide if no layout provided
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

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);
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

        // The layout must contain R.id.recycler; other methods call recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarTheme == -1) {
            toolbarTheme = AppInfo.getNameId(this);
        }
        // True when track info was showing or being fetched before the activity was recreated
        boolean trackInfoRequested;
        // A non-null GettingTrackInfo item means a fetch was running, so track info counts as
        // requested even if the dialog was not showing yet.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again at once, before the service reconnects and
            // refreshPlaybackUi runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsRefresh = false;

        // When the manager is not already loading, the source is decided now: an expandable
        // playlist is loaded through the manager, otherwise it is built directly from the four
        // arrays. During an ongoing load, only the flags are restored and the progress shown.
        if (!Audio348364_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio348364_track_types,
                    R.array.Audio348364_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use the cached playlist for a day unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // The direct path builds the playlist synchronously from the arrays with the same
                // id and owner as expandPlaylist, so no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio348364/playlist_8";
                Playlist.PlaylistExpander configured = expander.addTracks(
                        this,
                        R.array.Audio348364_track_files,
                        R.array.Audio348364_track_titles,
                        R.array.Audio348364_track_descriptions,
                        R.array.Audio348364_track_types);
                configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
                configured.playlistMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();
                // The service is usually not bound yet here, so any auto-play waits for
                // onServiceConnected.
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags came from the saved state; on a fresh start they are
            // computed from the arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio348364_track_types,
                                R.array.Audio348364_track_files
                        );
            }
            if (Audio348364_PlaylistManager.isExpanding(this)) {
                startProgressAction();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout lo = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, lo);
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme; onToolbarSwatchReady
        // applies them again once a swatch is known.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
        // fetched; any other id goes to the superclass.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Clearing showingTrackInfo on OK or cancel keeps
                                // onSaveInstanceState from restoring the dialog after a rotation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress cancels the running task and drops the pending item;
                // removeDialog makes the next showDialog(3) build a new dialog and run
                // onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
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
     * Stops the blinking and leaves the time visible; used for the preparing, playing and stopped
     * states.
     */
    private void showCurrentTimeView() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Gets the analytics event name: the lowercase activity type plus the suffix "_event".
     *
     * @return the name of the event
     */
    private static String getAnalyticsEventName() {
        String clsName = "Audio".toLowerCase();
        clsName += "_event";
        return clsName;
    }

    private String getRingtoneTypeName(int type) {
        int resId;
        // Accepts only ringtone types 1, 2 and 4; any other value, such as the action type 3
        // before mapping, throws IllegalArgumentException.
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so saved state and no_track
        // comparisons see the latest text.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is looked up once and then reused until onStop.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The menu item id carries the track index, and the group id picks the action. Group numbers
     * match those added in onCreateContextMenu. An id of -1 is not a track row and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // Groups 1 to 3 check write-settings permission first and then storage permission. Group 6
        // starts a track-info fetch. Group 4 shares. Groups 11 to 19 handle downloads, playback
        // and cache entries.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            result = super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 1: // Set as ringtone
                    if (ringtoneEnabled) {
                        // With write-settings held, the request goes straight to the storage
                        // check; otherwise the settings screen is offered first and the request
                        // resumes in onActivityResult.
                        if (canWriteSettings()) {
                            handlePermissionRequest(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handlePermissionRequest(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Setting pendingItem before showDialog(3) matters: onPrepareDialog
                            // reads it to decide which fetch to start.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 4: { // Share
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                // The share text comes from buildNowPlayingText, with the app name
                                // used as fallback when that text is empty.
                                String songName = buildNowPlayingText(selectedItem);
                                if (songName.length() == 0) {
                                    songName = getString(R.string.listening_to,
                                            AppInfo.getName(this, toolbarTheme));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, songName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                case 11: { // Download, then play when the download completes
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        // Group 11 builds a PLAY intent for the row, wrapped in a PendingIntent
                        // the cache service fires when the download completes. It carries playlist
                        // id, manager prefix, title and a second PendingIntent that reloads the
                        // saved playlist, each with its own request code.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio348364_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio348364_PlaylistManager.createLoadIntent(this,
                                    "Audio348364_playlist.json");
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the play PendingIntent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent intentX = new Intent(
                                            "com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intentX.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);
                                    intentX.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                                    intentX.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intentX);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case 12: // Download only
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download without playback: the same two routes as group 11, with
                            // AUTOPLAY false and no play intent.
                            if (audioCacheService == null) {
                                Intent intentX = new Intent(
                                        "com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intentX.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);
                                intentX.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                                startService(intentX);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Group 13 cancels the row's download, and only while the cache service is
                    // bound.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: // Play
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pause and stop act only when the service holds our playlist and the row is
                    // its current track; otherwise the selection does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Group 18: for the service's current track it seeks to 0 and resets the
                    // cached size; for any other row it only resets the size, which needs the
                    // cache service. The list redraws when something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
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

                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // Unbound cache service: a DELETE intent starts the service; bound:
                            // the entry is deleted directly.
                            if (audioCacheService == null) {
                                Intent intentX = new Intent(
                                        "com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intentX.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);
                                startService(intentX);
                            } else {
                                audioCacheService.deleteItem(selectedItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass result directly, skipping the result =
                    // true below.
                    return super.onContextItemSelected(item);
            }
            // Every listed group reports handled, including when a disabled flag or a failed check
            // meant nothing happened.
            result = true;
        }
        return result;
    }

    /**
     * Creates the Activity's main menu.
     *
     * @param menu the menu
     * @return true if the menu was created successfully
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when enabled and removed
        // otherwise.
        if (shareMenuEnabled) {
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
        // The refresh item is kept and remembered only for expandable playlists; a progress start
        // deferred earlier is run now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startProgressAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout onCreate filled.
        super.onDelayedAdLoad();
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHolder);
    }

    @Override
    public void onDestroy() {
        // The pending fetch is cancelled and references dropped before super, and the blinker is
        // stopped so no tick runs after destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles the options menu. Returns true when the item was handled here,
     * otherwise passes it on to the superclass.
     *
     * @param item the MenuItem that was selected
     * @return true if the item was completely handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled;

        // Handle item selection
        switch (item.getItemId()) {
            // The shuffle items set the mode silently and report not handled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat items act only when a playlist exists; without one nothing changes and
                // the superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can restore it once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                itemHandled = true;
                break;

            case R.id.share:
                // Share the currently playing track, if any. If nothing is playing,
                // share the current track from the playlist.
                String songName = "";
                // The service's current track is preferred; its now-playing text is used unless it
                // is no_track, with the uri added for remote items. Otherwise the playlist's
                // current item is formatted, and the app name is the final fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.isRemote()) {
                            if (songName.length() > 0) {
                                songName += " ";
                            }
                            songName += playingItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            songName = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }

                }
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to, AppInfo.getName(this, toolbarTheme));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(intent);
                itemHandled = true;
                break;

            default:
                itemHandled = false;
                break;
        }
        // The superclass is consulted only when this method did not handle the item.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other tapped row is played.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays a track, even if it's the same one already playing.
     *
     * @param trackIndex the track index in the playlist
     */
    private void playTrack(int trackIndex) {
        // The local index moves first; the item comes from the adapter, so without an adapter or a
        // bound service only the local index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    Audio348364.this, audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Creates the context menu for an audio item.
     *
     * @param menu     the menu to create
     * @param position the position of the selected item
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem;
        // Items use the row position as item id and the action as group id, which
        // onContextItemSelected reads back. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info is offered only for a real item; without one a generic header is
                // used.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone device, the same condition setAsRingtone
            // enforces for type 1.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Find the menu item that will be the expandable menu item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            // Get the actual submenu within that item.
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Runs each time the menu opens, so the checked shuffle and repeat entries follow
                // modes changed by the indicator buttons.
                Playlist.PlaylistMode mode = getShuffleMode();
                // Find the item within that actual submenu that needs to be checked.
                MenuItem selItem = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selItem != null) {
                    selItem.setChecked(true);
                }

            }
        }

        // Do the same for the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            // Get the actual submenu within that item.
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Find the item within that actual submenu that needs to be checked.
                int menuItemId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    // default shares the OFF branch, so an unrecognised mode checks the off entry.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selItem = subMenu.findItem(menuItemId);
                if (selItem != null) {
                    selItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the action types 1 to 3 from handlePermissionRequest, mapped to
        // ringtone types 1, 2 and 4; the track index comes from pendingRequestB.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestB, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestB, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRequestB, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestA = -1;
        pendingRequestB = -1;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here captures the scroll position before the activity goes to the background or
        // is recreated.
        saveListPosition();
        resumed = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Copies the trackInfo fields into the dialog. Artist, album, year, stream info
                // and description each show heading, divider and text only when non-empty, and an
                // empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = null;

                    View heading, line;

                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        view.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // The same show-or-hide pattern repeats for each optional section; all three
                    // views of a section change together so no orphan heading remains.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Try to scroll the content to the saved position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The restore is deferred with post instead of scrolling immediately,
                            // so it runs after the new text has been set.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                }
                break;

            case 3:
                // Dialog 3 starts the fetch for pendingItem. Live streams use the Callbacks lookup
                // unless the uri equals lastBadHtml; assets and other files use their info
                // loaders. Each result is shown only if pendingItem still matches the item.
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(infoItem.uri)) {
                            pendingItem = infoItem;
                            // Create a callbacks listener so we know when we can talk to the dialog
                            Callbacks.Callback listener = new Callbacks.Callback() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    setShoutcastInfo(infoItem, info);
                                }

                                @Override
                                public void onError(String text, int code) {
                                    // For error codes -1 and -3 the error text becomes
                                    // lastBadHtml; a later request whose uri equals it skips the
                                    // lookup and shows empty stream info.
                                    if (code == -1 || code == -3) {
                                        setLastBadHtml(text);
                                    }
                                }

                                public void setShoutcastInfo(AudioItem item, ShoutcastInfo info) {
                                    // Only show the track info if the item is still the one being fetched
                                    if (pendingItem != null && pendingItem.isSameAs(item)) {
                                        showTrackInfo(item, info);
                                    } else {
                                        pendingItem = null;
                                    }
                                    pendingTask = null;
                                }

                                public void setLastBadHtml(String lastBadHtml) {
                                    Audio348364.this.lastBadHtml = lastBadHtml;
                                }
                            };
                            Callbacks task = new Callbacks(listener);
                            pendingTask = task;
                            task.execute(infoItem.uri);
                        } else {
                            // No lookup: the dialog opens straight away with empty stream info.
                            showTrackInfo(infoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = infoItem;
                        // Create a callbacks listener so we know when we can talk to the dialog
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The received TrackInfo is not used; the dialog shows the item's
                                // title and description with empty stream info.
                                setShoutcastInfo(infoItem, ShoutcastInfo.empty());
                            }

                            public void setShoutcastInfo(AudioItem item, ShoutcastInfo info) {
                                // Only show the track info if the item is still the one being fetched
                                if (pendingItem != null && pendingItem.isSameAs(item)) {
                                    showTrackInfo(item, info);
                                } else {
                                    pendingItem = null;
                                }
                                pendingTask = null;
                            }

                            public void setLastBadHtml(String lastBadHtml) {
                            }
                        };
                        if (infoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String assetName = infoItem.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder plus the item uri, e.g.
                                // folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or
                                // missing folder uses the uri alone.
                                String path = directory != null && !"".equals(directory)
                                        ? directory + "/" + assetName : assetName;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                // When the asset cannot be opened, the pending state is cleared
                                // and the progress dialog is removed through the handler.
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are passed by uri to
                            // FileInfoLoader.
                            FileInfoLoader task = new FileInfoLoader(listener);
                            pendingTask = task;
                            task.execute(infoItem.uri);
                        }
                    }
                } else {
                    // Cancelling the dialog would have removed the track item, so go ahead and
                    // dismiss the dialog from the message loop
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status triggers another expansion,
        // a SAVED one a load with a one-day maximum age (86400000 ms = 24 × 60 × 60 × 1000).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio348364_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // Refresh cache if expired (1 day)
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only when a fetch is running; onCreate treats its presence as
        // a track-info request.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Keys must match those read in onCreate exactly, including LastBad7Html.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348364_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false; // Indicates whether or not this is a detail page activity (true) or not (false)
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static helper shared by all instances.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true; // Indicates whether or not the activity has a toolbar
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The preference is reread on every start; the bind below still passes player type 0.
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound once per start cycle; bindingStarted blocks a second bind
        // while the first connection is pending.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio348364.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls them so the next start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the service connection arrives, so it usually shows the reset state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio348364_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding is needed even while a connection is still pending, hence the check on
        // bindingStarted as well as serviceBound.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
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
        // Clearing the cached views ends the progressUpdater chain and makes the next start look
        // them up again.
        titleView = null;
        seekBar = null;
        stopProgressAction();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        // -1 means no swatch colour; the controls background changes only for a real colour, but
        // the text colour is applied in both cases.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // If the service is playing a playlist other than ours, we ignore it.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                // Preparing resets time and bar and shows pause; Stopped resets and clears a
                // non-no_track title; Playing refreshes everything; Paused shows play and starts
                // blinking. The list is redrawn after any state change.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTimeView();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                // A stopped service clears the title unless it already reads
                                // no_track.
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showCurrentTimeView();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing and is applied only while a
                    // seek bar exists.
                    int pos = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, new text is replaced
                // by an empty title unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // If we receive something, and we've stopped, and the current status text is
                    // something other than "no track", then we set the current text to empty
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(action)) {
                // The service has switched to a new track
            } else {
                if ("com.mivorio.dev722938.app820717.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Service errors replace the title; a missing message leaves it unchanged.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On PLAYLIST_LOADED the new playlist takes the stored modes, is synced to the
            // service, shown and saved, and the controls are refreshed. NOT_LOADED starts an
            // expansion; EXPANDED installs the result and ends the progress; an ERROR with
            // ERROR_EXPANDING ends the progress.
            if ("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when the service has no other playlist
                boolean replacePlaylist = !(
                        audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                );

                // Store, then restore important stuff
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the swap because, without preferences, they fall back
                // to the old playlist.
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist pl = Audio348364_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Apply persistent modes...
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (replacePlaylist) {
                        // replacePlaylist being true means audioService was non-null when it was
                        // computed.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved playlist: the playlist is built from the resource arrays
                // instead.
                expandPlaylist();

            } else if ("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the playlist to the service when the service has no other playlist
                boolean replacePlaylist = !(
                        audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))
                );

                // Store, then restore important stuff
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist pl = Audio348364_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;

                    // Apply persistent modes...
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // Unlike the loaded case there is no savePlaylist here, since expandPlaylist
                    // asked the manager to save after expanding, and no refreshPlaybackUi.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The progress stops even when the manager returned no playlist.
                stopProgressAction();
            } else if ("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else {
                if ("com.mivorio.dev722938.app820717.Audio348364.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String statusExtra = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                    if (statusExtra != null) {
                        // valueOf throws if the status extra is not a PlaylistStatus name; only
                        // ERROR_EXPANDING has an effect.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopProgressAction();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache records of the playlist's items in line with the files on disk
     * and the player's state.
     * NOTE: This task honours cancellation.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Every access goes through this activity reference: playlist, both services and the list.
         */
        Audio348364 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needsNotify = (Boolean) o;
            // A cancelled task skips the redraw; otherwise the list is redrawn when any cache
            // record changed.
            if (!isCancelled() && needsNotify) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needsNotify = false;
            // Needs both a playlist and a bound cache service. With the playback service bound,
            // cache records are also matched to player state; without it only the cached flags are
            // brought in line with the files.
            if (playlist != null && activity.audioCacheService != null) {
                // includeMobile decides whether an existing cached file counts as usable;
                // includeWifi decides whether queued downloads are resumed.
                boolean includeMobile = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean includeWifi = NetworkPrefs.isQueuedDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty(), and the
                    // PLAYING/STREAMING reset below applies anyway through !isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // it between items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    // Drop the flag when the cached file is no longer usable
                                    if (!(includeMobile && activity.cachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        needsNotify = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unflagged item gets the flag when its file is
                                    // usable; otherwise its state drops to NONE. Both outcomes
                                    // trigger a redraw.
                                    if (includeMobile && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The downloaded file is gone
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsNotify = true;
                                }
                                CacheItem.CacheState state = ci.state;
                                // Queued items resume downloading only when allowed and the item
                                // is downloadable and not a live stream.
                                if (includeWifi && state == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Items that are no longer playing are marked as stopped
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    needsNotify = true;
                                }
                            }
                            // The current item reflects the player's state
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playerState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, playerState);
                                needsNotify = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only flags change: a flagged item whose file
                    // is unusable loses its flag, and a DOWNLOADED item is flagged or reset to
                    // NONE. Items that need no change skip the notify through continue.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    // Drop the flag when the cached file is no longer usable
                                    if (includeMobile && activity.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (includeMobile && activity.cachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        // The downloaded file is gone
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsNotify = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCache = activity.audioCacheService;
            }
            return needsNotify;
        }
    }


}
