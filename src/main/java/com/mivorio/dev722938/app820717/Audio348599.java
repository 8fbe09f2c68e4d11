/*
 * Shows one fixed audio playlist in a RecyclerView above a transport bar with play, pause,
 * previous, next, shuffle and repeat buttons, a seek bar, time labels and a track title, and sends
 * each command to a bound AudioService as an intent. The playlist is either built at once from
 * resource arrays or loaded and expanded by Audio348599_PlaylistManager, which answers through
 * local broadcasts that PlaylistManagerReceiver handles; AudioServiceReceiver keeps the bar in
 * step with playback broadcasts. Shuffle and repeat choices are kept in SharedPreferences and
 * copied onto both the activity's playlist and the service's. A track's context menu sets it as a
 * ringtone, notification or alarm sound after a WRITE_SETTINGS then WRITE_EXTERNAL_STORAGE
 * permission chain, shares it, or opens a track-info dialog filled by background loaders. onStart
 * binds the service and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters, so every broadcast-driven update happens only between the two.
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
 * The activity is its own click listener for the transport buttons and is passed to
 * PlaylistAdapter as both the row-click listener and the context-menu creator, so row taps arrive
 * in onItemClick and long presses in onCreateContextMenu.
 */
public class Audio348599 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop, so a non-null value means it is currently registered; the null checks in onStart
     * keep a second registration from happening.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Obtained in onCreate; all three receivers register with it, so they only hear broadcasts
     * sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * layoutManager is the only source for saving and restoring the scroll position; it is null
     * until onCreate sets it, and saveListPosition does nothing while it is null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Background colour from the toolbar swatch, applied to the music_controls bar; it changes
     * only when onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;
    /**
     * accentColor tints play, pause, prev, next and the time and title labels, and marks an active
     * shuffle or repeat mode; iconColor tints the inactive shuffle and repeat states. Both are
     * recomputed by applyThemeColors.
     */
    private int accentColor;
    private int iconColor;
    /**
     * Set true when the activity hands out a non-configuration instance and false again on every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu shows the progress when it finds this set, and it is saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean progressRunning;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, and refreshMenuItem stays null so
     * showRefreshProgress only sets progressRunning.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expansion by the
     * playlist manager; it decides whether onCreate loads through the manager, whether onStop
     * saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * The playlist shown in the list. It is replaced by the manager's result on load or expand,
     * and in onServiceConnected it can be replaced by the service's own instance so both sides
     * share one object.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is read again from PodcastPreferences on every onStart.
     */
    private PlayerType displayPrefs;
    /**
     * The trackInfo fields fill the track-info dialog (id 2); onSaveInstanceState and onCreate
     * carry them across recreation so the dialog can be rebuilt with the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; several
     * checks compare it with the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * One Toast is reused, so quick repeated shuffle or repeat toggles replace the shown text
     * instead of queueing a toast for each.
     */
    private Toast toast;
    private MenuItem refreshMenuItem;
    /**
     * These flags decide which context-menu entries are added and whether a chosen entry is acted
     * on; the constructor sets all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    /**
     * Holds the request type (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the system settings screen is open, or -1 when nothing is pending.
     */
    private int pendingPermissionRequest;
    /**
     * Despite its name this holds the track position passed to ensureStoragePermission or
     * requestWriteSettingsPermission, and -1 when nothing is pending; the permission result
     * handlers pass it to setAsSound as the index.
     */
    private int pendingRingtoneType;
    /**
     * Path of the last live stream whose info fetch failed, set by TrackInfoCallback.onError; a
     * later info request for that same path shows empty stream info at once instead of fetching
     * again. It is volatile so a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate resolves it through AppInfo.getNameId; the share actions use it to get
     * the app name for their fallback text.
     */
    int appNameResId;
    private PlaylistLoadTask cacheHelper;
    /**
     * These views are looked up lazily by their setters and kept; onStop sets seekBar and
     * trackTitleView back to null so they are found again after a restart and so the progress loop
     * stops.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Visibility that the next blink tick applies to the current-time label; the blink runnable
     * flips it on every tick.
     */
    private boolean timeVisible;
    private TextView timeTotalView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation;

    /**
     * Resolves the repeat mode in this order: saved preference, the activity's playlist, the
     * service, then OFF. Because readSavedRepeatMode falls back to "OFF" whenever preferences
     * exist, the later sources only count when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        // null here only when no preferences object could be obtained.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Same order as getEffectiveRepeatMode: saved preference, playlist, service, then SEQUENTIAL;
     * the later sources only count when getPrefs returns null.
     */
    private Playlist.PlaylistMode getEffectiveShuffleMode() {
        Playlist.PlaylistMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Returns null only when getPrefs returns null; otherwise it returns the stored constant or
     * OFF when nothing is stored yet.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored string must be the name of a RepeatMode constant; Enum.valueOf throws
            // IllegalArgumentException for any other stored text.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }
    private Playlist.PlaylistMode readSavedShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return mode;
    }
    /**
     * One static helper shared by every instance of this activity.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" theme name to the shared NavigationHelper, which decides whether
        // the parent screen can be reached.
        return themeChecker.canReachParent(this, "material");
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this activity's
     * playlist; the receivers, seek listener and play/pause buttons use it so that playback of
     * another playlist does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A named preferences file used for the shuffle and repeat modes; list position uses
     * getPreferences, which is a separate file scoped to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev722938.app820717.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first visible row, defaulting to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state name and
     * current track index; commit writes synchronously before returning.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen; that case is stored as
            // row 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Stored by enum name, so it can be read back with valueOf.
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    // commit blocks until the write finishes, so the position is on disk even if
                    // the process dies right after onPause.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so that refreshPlaylistView and onCreate can scroll back to the
        // same row.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A backgroundColor of -1 means no swatch colour; the bar then keeps its current background,
     * while applyThemeColors still runs with textColor, which is itself -1 in that case only if
     * the caller passes it.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // Only a real swatch colour changes toolbarColor and the control bar background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout group = (LinearLayout) findViewById(R.id.music_controls);
            if (group != null) {
                group.setBackgroundColor(toolbarColor);
            }
        }
        // Text and icon tints follow the swatch's text colour, or the theme when textColor is -1.
        applyThemeColors(textColor);
    }

    /**
     * Computes accentColor and iconColor and tints every control in the bar. With textColor -1 the
     * accent comes from the toolbar_theme attribute; if that attribute resolves to 0, accentColor
     * keeps its previous value, which before any call is the constructor's initial value.
     */
    private void applyThemeColors(int textColor) {
        ImageView icon;
        TextView label;
        // -1 is the marker for "derive from the theme", used by onCreate and by
        // onToolbarSwatchReady when no swatch text colour exists.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            // resolveAttr returns 0 when the toolbar_theme attribute is not set, and that case
            // skips the theme lookup.
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, toolbarTheme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }
        // iconColor starts equal to accentColor and is only blended with the theme when
        // toolbar_theme resolves, so without that attribute the inactive and active mode colours
        // are the same.
        iconColor = accentColor;
        // The attribute is resolved again here because the first lookup only happens when
        // textColor was -1.
        int initTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (initTheme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, initTheme), accentColor);
        }
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN replaces the drawable's own colour with the tint while keeping its shape.
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(accentColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get iconColor here; updateShuffleIcon and updateRepeatIcon later
        // switch the active mode to accentColor.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) {
            label.setTextColor(accentColor);
        }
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio348599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows the shuffle state: SEQUENTIAL resets the shuffle drawable with the inactive iconColor,
     * SHUFFLE keeps whatever drawable is set and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            // mode comes from getEffectiveShuffleMode or a caller constant, so it is never null
            // here; a null would make the enum switch throw.
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                // No drawable change: the same shuffle drawable is used in both states and only
                // the tint tells them apart.
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the repeat state: OFF uses the plain repeat drawable in iconColor, ONE_TRACK the
     * repeat-one drawable in accentColor, ALL_TRACKS the plain drawable in accentColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // This SRC_IN tint is applied last, so it is the colour that ends up on the icon in
            // every case that breaks out of the switch.
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, updates the
     * icon, stores the mode name under "PLAYLIST_MODE" and shows the message when it is not empty;
     * the menu entries pass null, so they change the mode without a toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        // Turning shuffle on reorders the activity's playlist immediately; turning it off only
        // changes playlistMode.
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service may hold a different playlist from this activity's; its mode is changed
        // anyway, so the toggle affects whatever the service is playing.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled only when this activity has no playlist or
                // hasSameOrder reports a difference, so a playlist holding the same tracks as the
                // one just shuffled is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon follows the requested mode even when neither playlist exists, and the saved
        // preference then drives getEffectiveShuffleMode.
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // An empty or null message skips the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the activity's playlist, updates the
     * icon, stores the name under "REPEAT_MODE" and shows the message when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Creates the Toast once with empty text and afterwards only changes its text before each
     * show; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The first call creates the toast; later calls reuse it so a new message replaces the
            // one on screen.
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
     * Sets all sentinel values before onCreate runs: -1 for the app name id, pending permission
     * data, rotation and autoplay track, so each can be tested for "not set yet".
     */
    public Audio348599() {
        appNameResId = -1;
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
        // STREAM is used until onStart reads the player type from PodcastPreferences.
        displayPrefs = PlayerType.STREAM;
        toast = null;
        // Initial tint values kept until applyThemeColors or onToolbarSwatchReady replaces them.
        accentColor = -536870913;
        iconColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionEnabled = true;
        timeVisible = false;
        // Handler() binds to the Looper of the constructing thread, so everything posted to it
        // later runs on that thread; the track-info callbacks rely on it to do their UI work
        // there.
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        // Connection for AudioService. On connect it refreshes the bar, starts the time blink when
        // this playlist is paused on the service, reconciles the two playlists and then runs any
        // pending autoplay; on disconnect it only clears serviceBound.
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is a ServiceBinder holding a reference to the service; the cast
                // requires the bound service to return that binder type.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                refreshPlayerUi();
                isSeekLoggingEnabled();
                // A paused track of this playlist makes the current-time label blink as soon as
                // the screen shows it.
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                // Playlist reconciliation and autoplay only run when both a playlist and a service
                // exist; otherwise only the mode icons are updated below.
                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // The service already has tracks: if they are the same playlist, the activity
                    // adopts the service's instance so later index and mode changes are seen by
                    // both; a different non-empty playlist is left untouched.
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        // With isSameAs false nothing is changed, so a service playing another
                        // playlist keeps it and this screen stays in its inactive state.
                        if (playlist.isSameAs(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.retryCount = 0;
                            // isCacheEnabled always returns false, so autoplay is switched off on
                            // the service here.
                            audioService.setAutoResume(isCacheEnabled());
                            isCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        // The service has no tracks, so it receives this activity's playlist;
                        // without this the service would have nothing to play when the user
                        // presses a control.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(isCacheEnabled());
                    }
                    isCacheEnabled();
                    // A track index from the launching intent takes priority; it is cleared after
                    // use so it plays only once. Otherwise a pending autoplay request starts track
                    // 0.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // sets it to null.
                serviceBound = false;
            }
        };
        // Connection for AudioCacheService; on connect it names the shared cache file and this
        // screen's own cache file, and on disconnect it clears cacheBound and cacheHelper.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheBound = true;
                // Both cache file names are set before anything else uses the cache service
                // through this connection.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Audio348599_cache.dat");
                isCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                cacheHelper = null;
                isCacheEnabled();
            }
        };
        // Each tick sets the current-time label to timeVisible and then flips the flag, so
        // successive ticks alternate VISIBLE and INVISIBLE; nothing happens until the label has
        // been looked up.
        timeBlinker = new BlinkHandler(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });
        // Updates the seek bar and current-time text from the service position, then reposts
        // itself after 1000 ms as long as the service reports isPlaying. The loop ends when
        // playback stops, when audioService is null, or when onStop sets seekBar to null.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // A position of -1 means no position is known; the label then shows 0:00.
                        int pos = audioService.getCurrentPosition();
                        seekBar.setProgress(pos);
                        if (pos != -1) {
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        // Reposting only while playing means a pause or stop ends the loop without
                        // extra bookkeeping; refreshPlayerUi starts it again on the next Playing
                        // state.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunnable, 1000L);
                        }
                        return;
                    }
                    isSeekLoggingEnabled();
                }
            }
        };
    }

    private static boolean shouldUpdateProgress() {
        return true;
    }

    private static boolean shouldUpdateNowPlaying() {
        return true;
    }

    /**
     * Fixed results; the calls to these methods in the rest of the class do not change any state.
     */
    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    /**
     * Always false, so every setAutoResume(isCacheEnabled()) call turns autoplay off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Finds the current-time label on first use and keeps it; if the layout has no such view the
     * text is silently dropped.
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
     * Asks the playlist manager to expand the playlist from the track resource arrays and save it
     * as Audio348599_playlist.json afterwards. The expander carries the effective shuffle and
     * repeat modes and this class name as owner; the result comes back as a PLAYLIST_EXPANDED
     * broadcast, and the refresh progress stays on until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio348599_PlaylistManager.class);
        // The expander is seeded with the same id that onCreate uses for a directly built
        // playlist, so both routes produce playlists with that id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio348599/playlist_11";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist is handed over through the manager's static slot, and the service is
        // started only afterwards.
        Audio348599_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio348599_track_files);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio348599_track_titles);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio348599_track_descriptions);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio348599_track_types);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
                "Audio348599_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Progress is shown after the service start request; if the menu item does not exist yet,
        // showRefreshProgress only records the request.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use and otherwise
     * swapping its playlist, then restores the scroll position and handles pending autoplay.
     * Nothing happens before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        // The adapter gets this activity as its click listener and its context-menu creator, plus
        // the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio348599));
        } else {
            PlaylistAdapter tracksAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (tracksAdapter != null) {
                tracksAdapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the data is set so the saved row index exists in the list.
        restoreListPosition();
        // Autoplay only starts when the service is stopped, or paused on a different playlist.
        // Example: the service is paused on this same playlist, so isSame is true and a paused
        // session is not restarted; the request is still cleared.
        if (playlist != null && audioService != null) {
            // autoPlayTrack is reset to -1 whether or not playback was started, so a later reload
            // never replays it.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // isSame is computed before playTrackAt, because playTrackAt hands this playlist
                // to the service.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to do; autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Validates a track for use as a system sound and hands it to SetRingtoneService with the
     * track, the playlist's audio folder and the RingtoneManager type. Every failure shows a long
     * toast and starts nothing: no mounted external storage, no playlist, a bad index, a live
     * stream, or a ringtone on a device without phone service.
     */
    private void setAsSound(final int index, final int type) {
        // External storage must be mounted first, because setting the sound goes through a file
        // that the service writes.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(index)) {
                    itemToSet = playlist.getItem(index);
                }
                if (itemToSet != null) {
                    // Live streams are refused for every sound type, and the message names the
                    // type through getSoundTypeName.
                    if (itemToSet.type.isLiveStream()) {
                        String resource = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The outcome is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver,
                    // which onStart registers.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", itemToSet);
                    intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String resource = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, resource, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Any other type throws IllegalArgumentException; the callers in this class only pass
            // the three RingtoneManager type constants.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }
    /**
     * Builds the share text for a track from its title and any artist, album and year, adds the
     * path for items with a location, and always wraps the result in the listening_to format
     * string. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // With no title the path is used alone; a null item or an item with neither title nor
            // path leaves the text empty before formatting.
            if (title == null || title.length() <= 0) {
                String path = item.uri;
                if (path != null) {
                    if (path.length() > 0) {
                        text = item.uri;
                    }
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = true;
                boolean hasAlbum = true;
                boolean hasYear = true;
                if (artist == null || artist.length() <= 0) {
                    hasArtist = false;
                }
                if (album == null || album.length() <= 0) {
                    hasAlbum = false;
                }
                if (year == null || year.length() <= 0) {
                    hasYear = false;
                }
                // The parenthesised part appears only if at least one of artist, album or year is
                // present, and its items are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    title = extra + ")";
                }
                // For items with a location the path is added after a space, for example "Song (A)
                // " followed by the path.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            }
        }
        // The format string is applied even to an empty text, so the returned value is not empty
        // whenever listening_to has fixed text of its own.
        return getString(R.string.listening_to, text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        String className = "Audio".toLowerCase();
        return className + "_event";
    }
    private static boolean sEnabled = true;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar, wires the buttons, sets up the list, restores
     * saved state, reads the autoplay extra, and then either asks the playlist manager for the
     * playlist or builds it at once from resources. Theme tints are applied last so that every
     * control already exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio348599_activity_title);
        // music_controls is a ViewStub in the main layout; once inflated the stub is no longer in
        // the tree, and a null inflate result hides the stub instead.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking one from the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);
            // The buttons below only exist after this inflation, so the click wiring must come
            // after it.
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them on every state change.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app name id is resolved once and kept for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getNameId(this);
        }
        // true while track info was shown or being fetched before the restart
        boolean trackInfoPending;
        // Restores the fields that onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info fetch was running when the activity was
            // destroyed; it counts as pending track info, and showDialog(3) restored by the
            // framework fetches it again through onPrepareDialog.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The restored title text is shown at once; the bar refresh in onStart may replace it
            // later.
            if (statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // The launching intent can name a track to play with "AutoPlayTrack"; -1 means none.
        Intent activityIntent = getIntent();
        if (activityIntent != null && savedInstanceState == null) {
            // The index is used once the playlist and service are both ready, in
            // refreshPlaylistView or onServiceConnected.
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already loading, this screen starts the work itself; otherwise a
        // load started earlier is still running and only the refresh progress is restored.
        if (!Audio348599_PlaylistManager.isLoading(this)) {
            // Expandable playlists go through the manager and get a refresh action; the others are
            // built from the resource arrays right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio348599_track_types, R.array.Audio348599_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours), and 0 when the track-info dialog was
                // showing or being fetched before the restart.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Built directly with the same id, modes and owner as the expansion path, then
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio348599/playlist_11";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio348599_track_files,
                        R.array.Audio348599_track_titles,
                        R.array.Audio348599_track_descriptions,
                        R.array.Audio348599_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playlistMode = getEffectiveShuffleMode();
                expander.repeatMode = getEffectiveRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // restored from the bundle together with needRefreshAction.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio348599_track_types, R.array.Audio348599_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion that is still running shows the refresh progress again, or records it
            // for when the menu exists.
            if (Audio348599_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation of the default display at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take colours from the toolbar theme; onToolbarSwatchReady
        // applies swatch colours later if they arrive.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved Audio348599_playlist.json if it is not older than
     * maxAgeMilliseconds. The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and a
     * NOT_LOADED answer starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.action.LOAD", null,
                this, Audio348599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
                "Audio348599_playlist.json");
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Binds the audio service and registers the three broadcast receivers for the visible period,
     * then refreshes the control bar from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on every start so changes made on other screens take effect.
        displayPrefs = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while one is still pending; onStop clears both flags
        // after unbinding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with the START action; BIND_AUTO_CREATE creates the service if
            // it is not running yet.
            serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio348599.this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts, but only acts on them while this screen's playlist is on the service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the new connection completes, so it uses whatever audioService reference is
        // still held; onServiceConnected refreshes again when the bind succeeds.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels cache syncing, unbinds,
     * unregisters the receivers, drops cached views and hides refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        // A save is skipped while the manager is already saving, so two saves of the same file are
        // never queued from here.
        if (playlistExpandable && !Audio348599_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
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
        // With seekBar null the progress runnable stops reposting, and refreshPlayerUi or the
        // setters look the views up again later.
        trackTitleView = null;
        seekBar = null;
        // progressRunning is cleared here, so a restart does not replay a refresh progress from
        // before the stop.
        hideRefreshProgress();
    }

    /**
     * Stores the current playlist in the manager's static slot and then asks the manager to write
     * it to Audio348599_playlist.json; completion is broadcast as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.action.SAVE", null,
                this, Audio348599_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", "Audio348599_playlist.json");
        // The slot must hold the playlist before the SAVE intent is sent, since the intent carries
        // only the file name.
        Audio348599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Clears progressRunning as well, so onCreateOptionsMenu will not show the progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    // Without a menu item yet, the progress is shown once the options menu is created.
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }
    /**
     * serviceBound is true between a successful connect and onStop or a disconnect; bindRequested
     * is true from bindService until onStop.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioService audioService;
    private ServiceConnection serviceConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    AudioItem pendingTrackItem;

    private BlinkHandler timeBlinker;
    private Runnable progressRunnable;
    private final Handler handler;
    /**
     * Track index from the launching intent, -1 when none is waiting; autoPlayPending asks for
     * track 0 when no index was given.
     */
    private int autoPlayTrack;
    /**
     * Cleared in onCreate and after each autoplay attempt.
     */
    private boolean autoPlayPending;

    /**
     * Stops the blink and forces the label visible, so a stop during an INVISIBLE tick leaves the
     * time showing; does nothing if the label was never looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Sets both mode icons from the effective modes, that is, the saved preferences in the usual
     * case.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getEffectiveShuffleMode());
        updateRepeatIcon(getEffectiveRepeatMode());
    }

    /**
     * Looks up the seek bar if needed, then sets it and the current-time label back to zero.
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
     * Makes a track current and tells the service to play it: the index is set on the playlist,
     * the service gets this playlist, and a play-action intent carries the index. Nothing is sent
     * if the adapter has no item at that index or the service is not connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The index is stored even when the play request below is skipped, so the list still
            // shows the chosen track as current.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so an index outside the
        // adapter's data returns no item and skips playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service always receives this playlist before the play intent, so the index
            // refers to this playlist's tracks.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting trackTitleView to null makes refreshPlayerUi take the title from the service
            // again, since it only does that when the view is unset or shows no_track.
            trackTitleView = null;
            // Not bound yet: binding with the same intent ensures onServiceConnected refreshes the
            // bar once the connection exists; when bound, the bar is refreshed directly.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the value survives in saved state
     * even when the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Shows pause only while the service plays this screen's playlist and play otherwise. Example:
     * the service plays another screen's playlist, so isPlayingPlaylist is false and play stays
     * visible although isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Both buttons are updated from this one value, so exactly one of them is visible at a
        // time.
        boolean forThisPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the whole control bar in line with the service. When the service plays this playlist
     * it enables seeking, fills title, position and duration, and starts the one-second progress
     * loop while playing; otherwise it disables and zeroes everything and shows no_track. Nothing
     * happens if the layout has no seek bar.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The active branch needs both a service and a matching playlist; any other case falls
            // through to the reset branch.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Without a current track the bar is enabled but left at 0, while the seek
                // listener and the buttons below are still set.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title only replaces the shown text when no title view is cached,
                    // nothing was shown yet, or no_track is shown; a title set by a now-playing
                    // broadcast is kept otherwise.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    int duration = audioService.getDuration();
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    // The progress loop starts only while playing; for a paused track the position
                    // is shown once.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        // Only user drags seek, and the service only seeks if it still plays this
                        // playlist; the label follows the drag either way. Example: dragging to
                        // 65000 shows the text TimeFormatter gives for 65000.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The list is redrawn too, so rows that showed playback state go back to their
                // idle look.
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
                }
            }
        }
    }

    /**
     * Both buttons share the same listener, which tells them apart through the which argument;
     * back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called by the adapter for a row tap; negative positions, such as the -1 RecyclerView gives
     * for a row no longer in the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        // Returning early also skips playTrackAt, so the playlist's current index is not set to a
        // negative value.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id names the action and the item id
     * carries the row position, which onContextItemSelected reads back. Nothing is added when
     * there is no playlist or the position is invalid.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is only offered when the row has an item whose details can
                // be shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and phone service, matching the ringtone
            // check in setAsSound.
            if (ringtoneMenuEnabled && hasPhoneService())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Continues a storage permission request started by ensureStoragePermission. Request codes 1,
     * 2 and 3 are the ringtone, notification and alarm request types; a grant calls setAsSound
     * with the stored track position, and a denial or an empty result array does nothing. Pending
     * data is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingRingtoneType holds the track position here, and the type comes from
                    // the request code.
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Stores the request type and track position, then sets the sound at once if
     * WRITE_EXTERNAL_STORAGE is granted. Otherwise it shows an explanation dialog when the system
     * asks for one or requests the permission directly, with the request type as request code so
     * onRequestPermissionsResult can tell the three sound types apart.
     */
    private void ensureStoragePermission(int requestType, int index) {
        // Stored before the check because the dialog listener and the permission result both read
        // these fields later.
        pendingPermissionRequest = requestType;
        pendingRingtoneType = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granted: the type is mapped to the RingtoneManager constant and applied now; a request
        // type other than 1, 2 or 3 does nothing.
        if (result == PackageManager.PERMISSION_GRANTED) {
            int ringtoneType;
            switch (requestType) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, ringtoneType);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        } else {
            // The rationale dialog's OK button requests the permission with the stored request
            // type; any other button or cancelling clears the pending data so a stale request
            // cannot run later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio348599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Without a rationale the system dialog is shown directly; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
    }

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * could be obtained.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null
                || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs the chosen context action for the row whose position is the item id. Groups 1 to 3
     * start the permission chain for setting a sound, 4 shares, 6 opens track info, 11 to 13 and
     * 19 work on the download cache, 14 and 15 play, and 16 to 18 pause, stop or restart. Any
     * other group, or an item id of -1, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set by onCreateContextMenu.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem audioItem;
            Intent serviceIntent;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm use request types 1, 2 and 3. The
                // WRITE_SETTINGS check comes first: if it is missing, the settings screen is
                // opened and onActivityResult later continues with the storage permission.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the row's text through a plain-text ACTION_SEND chooser; missing playlist
                // or item shows a toast and nothing is sent.
                case 4:
                    String nowPlayingText;
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                nowPlayingText = buildNowPlayingText(audioItem);
                                // buildNowPlayingText always formats through listening_to, so this
                                // fallback to the app name only applies if that formatting yields
                                // an empty string.
                                if (nowPlayingText.length() == 0) {
                                    int resId = R.string.listening_to;
                                    String appName = AppInfo.getName(this, appNameResId);
                                    nowPlayingText = getString(resId, appName);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
                // Stores the item as pending and shows the progress dialog; onPrepareDialog for
                // dialog 3 then starts the matching info loader.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and then play: only for downloadable, non-live items. A PendingIntent
                // for the play action carries the track index, playlist id, manager prefix,
                // optional title and a PendingIntent that reloads the saved playlist, and is
                // handed to the cache service to fire after the download.
                case 11:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next;
                            // PendingIntents with the same component and request code would
                            // otherwise match each other and share one set of extras.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio348599_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE", audioTitle);
                            }
                            Intent loadIntent = Audio348599_PlaylistManager.createLoadIntent(this, "Audio348599_playlist.json");
                            // The reload PendingIntent lets the play step reload
                            // Audio348599_playlist.json through the manager.
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (playPending != null) {
                                // A connected cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with autoplay on and the
                                // play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", playPending);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with autoplay off; like group 11 it skips live or
                // non-downloadable items.
                case 12:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row exactly as a tap on it does.
                case 14:
                case 15:
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only act when the service plays this playlist and isCurrentIndex
                // accepts the row, so a row of another screen's session cannot pause it.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPausing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isPausing) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isStopping = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isStopping) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Restart: for this playlist's active session it seeks to 0 and resets the cached
                // size for the row's path; for any other case it only resets the cached size when
                // the cache service is connected. The list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changeDetected = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            // Seeking goes straight to the bound service; no intent is needed.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changeDetected = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changeDetected = true;
                        }
                        if (changeDetected) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the row's file, directly through the cache service or
                // through a DELETE intent when it is not connected.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                serviceIntent = new Intent("com.mivorio.dev722938.app820717.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev722938.app820717.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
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
     * "mounted" is the value of Environment.MEDIA_MOUNTED; any other state, such as read-only or
     * removed, counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Before Android M (API 23) the WRITE_SETTINGS permission is granted at install, so the check
     * only runs on newer systems.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request type and track position, then asks the user to open the system
     * WRITE_SETTINGS screen for this package. The return comes to onActivityResult under request
     * code 50; declining or cancelling clears the pending data.
     */
    private void requestWriteSettingsPermission(int settingsType, final int index) {
        pendingPermissionRequest = settingsType;
        pendingRingtoneType = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * On return from the WRITE_SETTINGS screen (request code 50) the check is repeated: if granted
     * and a request is still pending, the storage permission step continues; if not granted, the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must be set, so a request already cleared by a dialog cancel does
                // not restart.
                if (pendingPermissionRequest != -1 && pendingRingtoneType != -1)
                    ensureStoragePermission(pendingPermissionRequest, pendingRingtoneType);
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index, pause and stop send service actions, prev and next go to the service only when it
     * plays this playlist and otherwise just move this playlist's cursor, shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist the index is 0, and the service then receives a null
                    // playlist from the line above.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Another playlist on the service, or none: the local cursor moves and the list is
                // redrawn without playing anything.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle based on the effective mode, so the button always flips the mode the icon
                // shows.
                Playlist.PlaylistMode effectiveShuffle = getEffectiveShuffleMode();
                if (effectiveShuffle == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode effectiveRepeat = getEffectiveRepeatMode();
                // Example: effective ONE_TRACK becomes ALL_TRACKS and shows the
                // repeating_all_songs toast.
                switch (effectiveRepeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the options menu, forces share to show as an action with its icon or removes it,
     * and keeps the refresh item only for playlists that need a refresh action; progress recorded
     * while no menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // setShowAsAction and the icon are applied to the share item only when sharing is enabled.
        if (shareOptionEnabled) {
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
        // refreshMenuItem is stored only when the refresh item stays, so show and hide progress
        // can reach it; otherwise it is reset to null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload gets the inflater and the menu together with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles option items. Share builds text from the service's track, or from the playlist's
     * current item when no service track exists, with the app name as fallback; refresh saves the
     * list position and starts an expansion. Shuffle entries call setShuffleMode without marking
     * the item handled, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.PlaylistMode mode;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // The service title is used unless it is empty or the no_track text, then the path
                // of a located item is added after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String no_track = getString(R.string.no_track);
                        // no_track is a placeholder, not a real title, so it is never shared.
                        if (!trackTitle.equals(no_track)) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // The path is appended even when no title text was produced, in which case
                        // it stands alone.
                        if (item.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText = nowPlayingText + " ";
                            }
                            nowPlayingText = nowPlayingText + item.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item);
                    }
                }
                // Nothing usable was found: the share text falls back to listening_to with the app
                // name.
                if (nowPlayingText.length() == 0) {
                    int resId = R.string.listening_to;
                    String appName = AppInfo.getName(this, appNameResId);
                    nowPlayingText = getString(resId, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            // Always shows the no_current_track toast and does not scroll.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The position is saved first because the expansion replaces the list and
                // refreshPlaylistView restores the saved row.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Shuffle entries change the mode silently (null message) and leave handled false.
            case R.id.shuffle_mode_off:
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries only act when a playlist exists; otherwise the item falls through
                // to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress
     * dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            // Cancelling the progress dialog stops the running fetch, drops the pending item and
            // removes the dialog so the next showDialog(3) creates a fresh one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Without a running task the cancel only dismisses the dialog; it is not
                        // removed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the info sections from the trackInfo fields;
     * for dialog 3 it starts the loader that fits the pending item, and each loader path ends in
     * showTrackInfo or a metadata result that swaps dialog 3 for dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean dataExists;
        switch (id) {
            case 2:
                // The dialog is only filled while showingTrackInfo is true; the title falls back
                // to track_has_no_title when empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty and all hidden with GONE otherwise, so an empty field takes no
                    // space.
                    dataExists = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (dataExists) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    dataExists = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (dataExists) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    dataExists = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (dataExists) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    dataExists = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (dataExists) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    dataExists = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (dataExists) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling before layout would have no content height to scroll over.
                            // It restores trackInfoScrollY, which is 0 for a fresh dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // scrollTo uses the Y value saved in onSaveInstanceState across
                                // recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the info fetch for the pending item; with no pending item a TrackInfoFailure
            // is posted, which only removes the progress dialog.
            case 3:
                AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams are queried for stream info, unless the same path failed last
                    // time; then empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // pendingTrackItem is set again so onSaveInstanceState can store it while
                        // the task runs.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoCallback callback = new TrackInfoCallback(item);
                            Callbacks shoutcastTask = new Callbacks(callback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            // Known failing stream: the dialog opens with the item's own title and
                            // description and no stream section.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataCallback callback = new MetadataCallback(item);
                        // Assets are read through a file descriptor from the APK assets; other
                        // items are read by path through FileInfoLoader.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "audio" and path "a.mp3" give "audio/a.mp3"; a
                                // null or empty folder leaves "a.mp3".
                                String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new MetadataFallback(item));
                                }
                            }
                        } else {
                            // Both loaders report through MetadataCallback, which fills the dialog
                            // from the title, album, artist and year found.
                            FileInfoLoader fileTask = new FileInfoLoader(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new TrackInfoFailure());
                }
                break;
        }
    }

    /**
     * True when the path is non-null and differs from the last failed stream path; a null path
     * returns false.
     */
    private boolean isDifferentFromLastBad(String uriString) {
        return (uriString != null && !uriString.equals(lastBadHtml));
    }

    /**
     * True only with a connected cache service, a non-empty file name, and a file that exists at
     * the path the service reports for it.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    // Keeps the service playlist's current track when the activity's playlist is replaced.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.sync();
                // When the service's playlist is already this very playlist object, the index
                // search is skipped and only the playback state is copied.
                if (!svcPl.matches((Object) playlist)) {
                    // A different playlist on the service is left alone: the method returns
                    // without handing over the new playlist.
                    if (!svcPl.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the track at that index is
                    // the service's current item. Otherwise the item is searched in the new
                    // playlist, first as an item and then by path; -1 if not found or if the
                    // service has no current item.
                    int newIndex = svcPl.getCurrentIndex();
                    // Example: the service's index 4 now holds another track; its current item is
                    // found at 6 in the new playlist, so 6 becomes current.
                    if (newIndex == -1 || !AudioItem.areSame(svcPl.getItem(newIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes the service's state, so the list shows the same playback
                // status.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service had no playlist or the same one, so the service then
            // plays from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the effective modes, so the menu
     * agrees with the icons every time it opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getEffectiveShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int id = mode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                // OFF, and any constant not listed below, checks the repeat-off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed on return: after a finished expansion it expands
     * again, after a save it reloads the file with a 24-hour (86400000 ms) age limit, and any
     * other manager status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed only in this expandable case.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio348599_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long ageLimit = 86400000L;
                loadPlaylist(ageLimit);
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
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is only stored while a fetch is in progress, which makes onCreate treat
        // track info as pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog shows;
        // otherwise the last stored value is kept in the field but not written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels a running info fetch and drops the service reference before the superclass finishes
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Cleared so no callback arriving after destruction finds a pending item.
        pendingTrackItem = null;
        audioService = null;
        timeBlinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the trackInfo fields for a live stream. With real info the title gets the current song
     * after a blank line, for example "Station", "", "Song" on three lines, and the stream section
     * lists online status, listeners, peak, maximum and bitrate. With null or the empty info, only
     * the item's title and description are used.
     */
    private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        // ShoutcastInfo.empty() is compared by identity, so only that exact instance counts as
        // empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String propertyLine = System.getProperty("line.separator");
            // An empty now-playing string leaves the plain item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + propertyLine + propertyLine + info.getSongTitle() : item.title;
            // Lines are joined with the system line separator, one value per line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(propertyLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(propertyLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(propertyLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(propertyLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so those sections are emptied and the dialog
        // hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the running task and pending item at once, then on the handler's thread removes the
     * progress dialog, fills the fields, resets the scroll to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The UI work is posted because loaders may report from another thread; the handler
            // was created in the constructor.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillShoutcastInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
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

    /**
     * Applies playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist
     * with the manager's copy, apply the effective modes, sync with the service, redraw and hand
     * it to the service when this screen's playlist was the one playing; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist. A service with no playlist also counts as playing it.
                boolean isPlaylistPlaying = true;
                // False when there is no service, or when the service holds a different playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaylistPlaying = false;
                }
                // The modes are read before the replacement so the user's current choice overrides
                // whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistMode playMode = getEffectiveShuffleMode();

                // The manager leaves its result in the static slot; a null slot changes nothing.
                Playlist currPlaylist = Audio348599_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null) {
                    playlist = currPlaylist;
                    // Example: the file says SEQUENTIAL, the saved preference says SHUFFLE, so the
                    // loaded playlist plays shuffled.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playMode;
                    // Syncing before the view refresh makes the list show the service's current
                    // track.
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back with the modes just applied.
                    savePlaylist();
                    // audioService is not null here, because isPlaylistPlaying can only stay true
                    // when it exists.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    shouldUpdateProgress();
                    refreshPlayerUi();
                    isSeekLoggingEnabled();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // No saved playlist could be used, for example too old or missing, so a fresh
            // expansion is requested.
            if ("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }
            // Same replacement as for LOADED but without saving, since the expansion was started
            // with SAVE_AFTER_EXPANDING; the refresh progress is hidden at the end.
            if ("com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistPlaying = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.PlaylistMode playMode = getEffectiveShuffleMode();

                Playlist currPlaylist = Audio348599_PlaylistManager.getCurrentPlaylist();
                if (currPlaylist != null) {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // As above, audioService is not null whenever isPlaylistPlaying is still true.
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    isCacheEnabled();
                }
                // Hidden after the playlist is in place, even when the manager's slot was empty.
                hideRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED ends here with no action; only ERROR reads the status.
            if (!"com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app820717.Audio348599.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistState = intent.getStringExtra("com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");
                if (playlistState != null) {
                    // The STATUS extra must be the name of a PlaylistStatus constant; valueOf
                    // throws for any other value.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistState);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Applies playback broadcasts to the bar, but only while the service plays this screen's
     * playlist; everything is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getAction();
            // Without this check a session started from another playlist would overwrite this
            // screen's title and buttons.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(id)) {
                String state = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");
                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown value.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                // After any state, the list is redrawn so rows reflect the new state.
                switch (playbackState) {
                    // Preparing shows the service title, switches to the pause button, stops
                    // blinking and zeroes the position.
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
                    // Stopped resets the bar and clears the title unless no_track is already
                    // shown.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Blanking only when a real title was shown keeps the no_track placeholder
                        // visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        shouldUpdateProgress();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position and makes the current time blink until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Moves the bar and label to the broadcast position, 0 when the extra is missing;
            // nothing happens while the seek bar is not cached.
            if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(id)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isSeekLoggingEnabled();
                return;
            }
            // An empty or missing text becomes no_track; a non-empty text is blanked while the
            // service is stopped and a real title is shown.
            if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(id)) {
                shouldUpdateNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // no_track is also what later checks use to recognise that no real title is
                    // shown.
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(id)
                    && "com.mivorio.dev722938.app820717.broadcast.ERROR".equals(id)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the result of a live-stream info fetch for one item; both outcomes open the info
     * dialog through showTrackInfo.
     */
    private class TrackInfoCallback implements Callbacks.Callback {

        private final AudioItem item;

        TrackInfoCallback(AudioItem pendingTrack) {
            item = pendingTrack;
        }

        @Override
        public void onResult(ShoutcastInfo info) {
            showTrackInfo(item, info);
        }

        /**
         * On failure the stream's path becomes lastBadHtml, so the next request for it skips the
         * fetch, and the dialog opens with empty stream info.
         */
        @Override
        public void onError(String text, int code) {
            lastBadHtml = item.uri;
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Receives file or asset metadata for one item. Success fills the dialog with the found tags
     * and failure falls back to the item's own fields; both clear the task state first.
     */
    private class MetadataCallback implements TrackInfoListener {

        private final AudioItem item;

        MetadataCallback(AudioItem pendingTrack) {
            item = pendingTrack;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info != null) {
                onMetadataLoaded(info.title, info.album, info.artist, info.year);
            } else {
                onMetadataFailed();
            }
        }

        public void onMetadataLoaded(final String title, final String album, final String artist, final String year) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // An empty or missing title tag falls back to the item's title; album,
                        // artist and year are used as given, and empty ones are hidden by
                        // onPrepareDialog.
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        /**
         * The fallback is posted to the handler so the dialog work runs on the handler's thread.
         */
        public void onMetadataFailed() {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new MetadataFallback(item));
            }
        }
    }

    /**
     * Shows the info dialog from the item's own title and description when no metadata could be
     * read, after removing the progress dialog.
     */
    private class MetadataFallback implements Runnable {

        private final AudioItem item;

        MetadataFallback(AudioItem pendingTrack) {
            item = pendingTrack;
        }

        @Override
        public void run() {
            removeDialog(3);
            showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Only removes the progress dialog; used when dialog 3 has no pending item to fetch.
     */
    private class TrackInfoFailure implements Runnable {

        @Override
        public void run() {
            removeDialog(3);
        }
    }

    /**
     * Reconciles the cache service's entries with this playlist and playback in the background,
     * and returns whether anything changed so onPostExecute can redraw the list. The loop checks
     * isCancelled on every track, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // A local copy is tested for null, while the loops below read the playlist field.
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // keepCached decides whether downloaded files stay pinned; autoDownload lets
                // queued items start downloading.
                boolean keepCached = NetworkPrefs.isOfflinePlaybackAllowed();
                boolean autoDownload = NetworkPrefs.isQueuedDownloadAllowed();
                if (audioService != null) {
                    boolean servicePlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item is used so no track
                    // here matches the playing one.
                    AudioItem serviceTrack = servicePlaylistMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // With a service: pinned entries without a kept, existing file are unpinned;
                    // unpinned DOWNLOADED entries are pinned when kept and present, or reset to
                    // NONE; queued entries start downloading when allowed; PLAYING or STREAMING
                    // entries that are not the current track become STOPPED.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String path = trackItem.uri;
                            boolean trackItemMarkedForPlay = trackItem.isSameAs(serviceTrack);
                            if (audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                // Example: a pinned entry whose file was deleted fails
                                // isCachedFileAvailable, so it is unpinned and changed becomes
                                // true.
                                if (cacheItem.cached) {
                                    if (!(keepCached && isCachedFileAvailable(cacheItem.fileName))) {
                                        audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(path, true);
                                    } else {
                                        audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only downloadable, non-live items are queued for download.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistMatch || !trackItemMarkedForPlay)) {
                                    // Another track still marked as playing or streaming is set to
                                    // STOPPED so only the current track shows an active state.
                                    audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and is skipped in any other service
                            // state.
                            if (servicePlaylistMatch && trackItemMarkedForPlay) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the entry keeps its state and
                                    // the loop moves on.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded checks run; entries in any
                    // other state are skipped.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String path = trackItem.uri;
                            if (audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                // A pinned entry with a kept, existing file is left as is and does
                                // not count as a change.
                                if (cacheItem.cached) {
                                    if (keepCached && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && isCachedFileAvailable(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(path, true);
                                    } else {
                                        audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the list only if the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground returns an autoboxed boolean, so this cast always matches.
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
