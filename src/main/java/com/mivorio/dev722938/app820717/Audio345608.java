/*
 * Drives a music player screen: a RecyclerView playlist, a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar and times) and a track-info dialog. Commands go to AudioService
 * by intents, or by direct calls once it is bound. The playlist is either built in onCreate from
 * resource arrays or loaded, expanded and saved by Audio345608_PlaylistManager, which replies with
 * local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers the receivers; onStop saves, unbinds and unregisters them. The service fields stay
 * null until the connection callbacks fill them. Shuffle and repeat choices live in private
 * preferences and are applied to both the screen's and the service's playlists.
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
import android.graphics.drawable.Drawable;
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
 * Implements the adapter's row-click and row-menu callbacks, so row taps reach onItemClick and row
 * menus reach onCreateContextMenu(ContextMenu, int). As View.OnClickListener, it handles every
 * control-bar button in one onClick keyed on view id.
 */
public class Audio345608
    extends MivorioActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuCreator
{
    static private boolean initialized = true;

    /**
     * Static, so one helper serves every instance of the screen; its only use here is
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    /**
     * Name of the private preferences file holding the shuffle and repeat choices; getAppPrefs
     * opens it. It is separate from getPreferences, which keeps the list scroll position and track
     * state.
     */
    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.mivorio.dev722938.app820717.AudioActivity";

    /**
     * Key in the activity's own getPreferences file for the first fully visible row, written by
     * saveListPosition and read by restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Both mode keys store an enum's name() and are read back with valueOf, so renaming a
     * PlaylistMode or RepeatMode constant makes an old stored name throw IllegalArgumentException
     * on the next read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Passed to the playlist manager on load, save and expand, and to createLoadIntent on the
     * download-then-play path, so all of them work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio345608_playlist.json";
    /**
     * Cache file for this screen; the cache connection first merges the shared audio_cache.dat and
     * then switches the service to this name.
     */
    private static final String CACHE_FILENAME = "Audio345608_cache.dat";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. GETTING_TRACK_INFO holds
     * the parcelled item whose details were still being fetched, so a recreated activity knows a
     * fetch was pending.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * -1 until onCreate asks AppInfo.getNameId; the resolved id feeds AppInfo.getName when the
     * share text needs a fallback.
     */
    int appTheme = -1;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult. It
     * must differ from 1, 2 and 3, which serve as runtime permission request codes because they
     * equal the sound types.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids of the activity's managed dialogs; showDialog builds each one once in onCreateDialog and
     * runs onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. This class's onCreateContextMenu adds only the track info, ringtone,
     * notification, alarm and share groups, while onContextItemSelected also handles the others.
     * In every entry the item id is the list position, so handlers read the row from getItemId.
     */
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CATEGORY_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_CATEGORY_UNMARK_CACHED_TRACK = 13;
    private static final int CONTEXT_MENU_CATEGORY_START_AT_BEGINNING = 14;
    private static final int CONTEXT_MENU_CATEGORY_USE_CURRENT_POSITION = 15;
    private static final int CONTEXT_MENU_CATEGORY_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_CATEGORY_REMOVE_TRACK_FROM_CACHE = 19;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position carried across the
     * asynchronous permission steps. Both are -1 when nothing is pending, and each denial, cancel
     * or completion resets them.
     */
    private int pendingSoundRequest = -1;
    private int pendingItemIndex = -1;
    /**
     * Item whose details the getting-info dialog should fetch. It is set by the context menu
     * choice, cleared by the fetch callbacks or by cancel, and parcelled across recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Last response string passed to onError by the stream info task; isNewHtml treats an equal
     * string as not new. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and reused after that, so each message replaces the text
     * of the same toast.
     */
    private Toast toast = null;
    /**
     * Local broadcast hub for the three receivers registered in onStart and unregistered in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver is created and registered in onStart only while null, then unregistered and
     * nulled in onStop. The null checks keep a repeated onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Views cached on first lookup. playTrack and onStop null titleView, and onStop nulls seekBar,
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;

    /**
     * Taken from the binder in onServiceConnected; null before the first connection and after
     * onDestroy. Buttons and broadcasts can arrive before binding, so most callers null-check it.
     */
    private AudioService audioService;
    /**
     * Set on connection and nulled in onStop. When it is null, the cache menu actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private PlaylistLoadTask cacheListener;

    /**
     * ARGB tints for enabled and disabled controls; applyThemeColors replaces both from the theme
     * or from the toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound covers the time the connection is live, and bindRequested is set as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice; onStop
     * unbinds if either one is set.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    private boolean bindRequested = false;

    /**
     * Text last put in the title view, kept even when the view is missing. It is saved in the
     * bundle and compared with the no_track string to decide whether a title still needs fetching
     * or clearing.
     */
    private String statusText;

    /**
     * Track index from the launch intent's AutoPlayTrack extra on a fresh start; -1 means none.
     * onServiceConnected or refreshList plays it once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Feature flags that gate both the row menu entries in onCreateContextMenu and their handlers
     * in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * When true, track 0 is played once both the service and the playlist are available; onCreate
     * starts it at false.
     */
    private boolean pendingFirstTrack;

    /**
     * Flipped on each blinkHandler tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private int displayRotation = -1;

    /**
     * The playlist this screen lists. It can be a different object from the service's playlist
     * even when isSameAs says they match; onServiceConnected then swaps in the service's instance.
     */
    private Playlist currentPlaylist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private int swatchColor;

    /**
     * Inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog from the
     * trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track-info dialog, kept in fields so onPrepareDialog can
     * rebuild it after recreation. showingTrackInfo is cleared when the dialog is dismissed by OK
     * or cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Set while the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * startProgressWhenReady defers the refresh animation until onCreateOptionsMenu finds the
     * refresh item. needRefreshAction keeps that item in the menu. playlistExpandable records
     * whether the manager supplies the playlist instead of onCreate building it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * The running track-info fetch, if any; it is cancelled with interruption when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Bound to the looper of the thread that constructs the activity; task callbacks post through
     * it so dialog and field updates run on that thread.
     */
    private final Handler handler = new Handler();

    protected String getActivityTitleForAnalytics()
    {
        return getString(
            com.mivorio.dev722938.app820717.R.string.Audio345608_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Builds "audio_event" from the lower-cased type word.
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event";
    }

    protected void setContentView()
    {
        setContentView(com.mivorio.dev722938.app820717.R.layout.audio_main);
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the shared helper with this activity and the fixed key "material".
     */
    protected boolean isParentReachable()
    {
        return navigationHelper.canReachParent(this, "material");
    }

    /**
     * Class names of possible parent screens, read from a resource array.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
            com.mivorio.dev722938.app820717.R.array.activity_000_classes);
    }


    /**
     * Builds the share text for an item. With a title, any of album, artist and year follow in
     * parentheses, in that order and comma-separated; for example, title Song with no album,
     * artist Band and year 1999 gives "Song (Band, 1999)". Remote items get a space and their uri
     * appended. Without a title the uri alone is used. The result goes through the listening_to
     * format string.
     */
    private String getListeningText(AudioItem item)
    {
        String message = "";

        if(item != null)
        {
            String itemTitle = item.title;

            if ((itemTitle != null) && (itemTitle.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // bare title stays bare.
                if (hasAlbum || hasArtist || hasYear)
                {
                    message = itemTitle + " (";

                    if (hasAlbum)
                    {
                        message = message + album;

                        if (hasArtist)
                        {
                            message = message + ", " + artist;
                        }

                        if (hasYear)
                        {
                            message = message + ", " + year;
                        }
                    } else
                    {
                        if (hasArtist)
                        {
                            message = message + artist;

                            if (hasYear)
                            {
                                message = message + ", " + year;
                            }
                        } else
                        {
                            if (hasYear)
                            {
                                message = message + year;
                            }
                        }
                    }

                    message = message + ")";
                } else
                {
                    message = itemTitle;
                }

                // Remote items also carry their uri; the space is added only when text already
                // comes before it.
                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }

                    message = message + item.uri;
                }
            } else
            {
                // With no title, fall back to the uri. If that is null or empty the message stays
                // empty, and only the format string's own text remains.
                String fileName = item.uri;

                if ((fileName != null) && (fileName.length() > 0))
                {
                    message = item.uri;
                }
            }
        }

        return getString(com.mivorio.dev722938.app820717.R.string.listening_to, message);
    }

    /**
     * Entry point for setting a track as a system sound once write-settings access is settled. It
     * records the request, then checks external-storage write permission. If the permission is
     * missing, it asks with or without a rationale dialog, using the sound type as the request
     * code so onRequestPermissionsResult can map it back. If the permission is held, it calls
     * setAsSound at once and clears the pending request.
     */
    private void setAsSoundWithPermission(int soundType, int itemIndex)
    {
        pendingSoundRequest = soundType;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog comes first when the platform reports an earlier refusal; only
            // its OK button goes on to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                    getString(
                        com.mivorio.dev722938.app820717.R.string.file_save_permission_request),
                     new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Uses the stored pendingSoundRequest as the request code. It
                                // equals the soundType argument, so the answer lands in case 1, 2
                                // or 3 of onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio345608.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundRequest);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingSoundRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else
        {
            // Maps menu sound types to RingtoneManager types: 1 to ringtone (1), 2 to notification
            // (2), 3 to alarm (4). Any other value does nothing.
            switch(soundType)
            {
                case 1:
                {
                    setAsSound(itemIndex, 1); // TYPE_RINGTONE
                    break;
                }

                case 2:
                {
                    setAsSound(itemIndex, 2); // TYPE_NOTIFICATION
                    break;
                }

                case 3:
                {
                    setAsSound(itemIndex, 4); // TYPE_ALARM
                    break;
                }

                default:
                {
                    break;
                }
            }

            // Cleared here because no asynchronous step follows when the permission is already
            // held.
            pendingSoundRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME, passing maxAge in milliseconds.
     * onCreate passes 0 when track-info state was restored and 86,400,000 (24 h) otherwise;
     * onRestart passes 86,400,000. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.action.LOAD",
                null,
                Audio345608.this,
                Audio345608_PlaylistManager.class);

        serviceIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        serviceIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(serviceIntent);
    }

    /**
     * Callback target of the stream info task. The task fields are cleared at once on the calling
     * thread. The dialog work is posted to the handler so that dialogs and fields are touched on
     * the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // No longer getting the info...

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Get rid of earlier dialog, if any...

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo;

                    // Compared by reference, so only the exact instance returned by
                    // ShoutcastInfo.empty() counts as no info; onError and the not-new path pass
                    // that instance.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String lf = System.getProperty("line.separator");

                        // With a song title, the dialog title becomes the item title, two line
                        // separators, then the song title. An empty song title leaves the item
                        // title alone.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lf + lf + info.getSongTitle();
                        } else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The lines are joined by the platform
                        // line separator and end with the bitrate, with no trailing separator.
                        shoutcastInfo = getString(info.status != 0 ?
                                    com.mivorio.dev722938.app820717.R.string.metadata_status_online :
                                    com.mivorio.dev722938.app820717.R.string.metadata_status_offline) + lf;

                        shoutcastInfo += getString(
                                com.mivorio.dev722938.app820717.R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lf;

                        shoutcastInfo += getString(
                                com.mivorio.dev722938.app820717.R.string.metadata_peak_listeners, info.peakListeners) + lf;

                        shoutcastInfo += getString(
                                com.mivorio.dev722938.app820717.R.string.metadata_max_listeners, info.maxListeners) + lf;

                        shoutcastInfo += getString(
                                com.mivorio.dev722938.app820717.R.string.metadata_bitrate, info.bitrate);
                    } else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;

                    // Blank artist, album and year so that onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // Start the new content at the top instead of reusing the previous dialog's
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog creates the dialog once, then runs onPrepareDialog, which copies
                    // these fields into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fallback when no tag info is available: it shows only the title and description. It touches
     * dialogs directly, so callers on other paths post it to the handler.
     */
    private void showItemDescription(AudioItem item)
    {
        // Get rid of earlier dialog, if any...

        removeDialog(DIALOG_GETTING_TRACK_INFO);

        // Just display the item description.

        trackInfoTitle = item.title;
        trackInfoShoutcast = "";

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;

        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shuffle on keeps the current drawable and tints it active. Every other mode resets the
     * standard shuffle drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SEQUENTIAL:
                {
                    Drawable drawable =
                        getResources().getDrawable(
                            com.mivorio.dev722938.app820717.R.drawable.ic_shuffle_black_24dp);

                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable drawable =
                        getResources().getDrawable(
                            com.mivorio.dev722938.app820717.R.drawable.ic_shuffle_black_24dp);

                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both the screen's playlist and the service's playlist, updates the
     * icon, stores the mode name and shows the optional toast. The local playlist is shuffled
     * whenever SHUFFLE is chosen. The service's playlist is shuffled only when its order differs
     * from the local one, so a shared object, or one already in the same order, is not shuffled a
     * second time.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage)
    {
        if (currentPlaylist != null)
        {
            currentPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = null;

        if (audioService != null)
        {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null)
        {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean isDifferentPlaylist = true;

                if (currentPlaylist != null)
                {
                    // hasSameOrder is tested after the local shuffle above, so a shared instance
                    // already matches and is left alone.
                    isDifferentPlaylist = !playlist.hasSameOrder(currentPlaylist);
                }

                if (isDifferentPlaylist)
                {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // commit writes synchronously, so the saved mode is in place before
                // getPlaylistMode next reads it.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null, so only the button toggle shows a toast.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Chooses the repeat drawable and tint. ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and
     * ONE_TRACK are tinted active, while OFF and anything else are tinted inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    Drawable drawable =
                        getResources().getDrawable(
                            com.mivorio.dev722938.app820717.R.drawable.ic_repeat_black_24dp);

                    repeatButton.setImageDrawable(drawable);
                    // The SRC_IN filter set on the next line replaces this one, so the button ends
                    // up tinted activeColor.
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio345608.this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    Drawable drawable =
                        getResources().getDrawable(
                            com.mivorio.dev722938.app820717.R.drawable.ic_repeat_one_black_24dp);

                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    Drawable drawable =
                        getResources().getDrawable(
                            com.mivorio.dev722938.app820717.R.drawable.ic_repeat_black_24dp);

                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    Drawable drawable =
                        getResources().getDrawable(
                            com.mivorio.dev722938.app820717.R.drawable.ic_repeat_black_24dp);

                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the repeat mode to the service and to the local playlist, then redraws the icon,
     * stores the mode name and shows the optional toast. Either target may be missing; the
     * preference is written regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both getters prefer the saved preference, so the icons show the stored modes even before a
     * playlist or service exists.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button code; dismissal by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog dialog =
            new AlertDialog.Builder(Audio345608.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        dialog.show();
    }

    /**
     * Shows exactly one of the play and pause buttons. isPlaying counts only when the service
     * plays this screen's playlist, so music from another playlist leaves the play button showing
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Track is playing only if it is playing the current playlist

        boolean isPlayingCurrentTrack = isPlaying && isPlayingCurrentPlaylist();

        // Update play and pause buttons

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingCurrentTrack)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingCurrentTrack)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also returns false for null, so a missing uri does not count as new.
     */
    private boolean isNewHtml(String html)
    {
        // Anything other than the html that last failed to parse counts as new.

        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * Opens the system page that grants this package write-settings access, with the request
     * stored in the pending fields. On OK the pending values stay set until onActivityResult
     * checks the outcome under code 50; Cancel, back or any other button clears them.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex)
    {
        pendingSoundRequest = soundType;
        pendingItemIndex = itemIndex;

        showPermissionDialog(
            getString(com.mivorio.dev722938.app820717.R.string.write_settings_permission_request),

            new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                boolean permissionDenied = false;

                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Targets this app's own package so the settings page opens on its entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev722938.app820717"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        permissionDenied = true;
                        break;
                    }
                }

                if (permissionDenied)
                {
                    pendingSoundRequest = -1;
                    pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingSoundRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its playback position. If the
     * service already holds a playlist that neither matches the screen's playlist nor is the same
     * as the new one, the method returns and the service keeps its own. Otherwise the current
     * index is carried over, the service's playback state is copied onto the new playlist, and the
     * new playlist replaces the service's with retryCount reset.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if ((audioService != null) && (playlist != null))
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.sync();

                if (!oldPlaylist.matches((Object) currentPlaylist))
                {
                    if (!oldPlaylist.isSameAs(playlist))
                    {
                        return;
                    }

                    // Take the old playlist's index. If it is -1 or does not point at the item the
                    // service is actually on, look that item up in the new playlist, first as an
                    // item and then by uri alone; the result is -1 if the service has no current
                    // item.
                    int oldPlayingIndex = oldPlaylist.getCurrentIndex();

                    if (oldPlayingIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(oldPlayingIndex),
                                audioService.getCurrentItem()))
                    {
                        // The old playlist does not have a valid current track.

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            oldPlayingIndex = playlist.indexOf(item);

                            if (oldPlayingIndex == -1)
                            {
                                // Check URL only
                                oldPlayingIndex = playlist.indexOf(item.uri);
                            }
                        } else
                        {
                            oldPlayingIndex = -1;
                        }
                    }

                    // An index not found in the new playlist leaves its current index unchanged.
                    if (playlist.isValidIndex(oldPlayingIndex))
                    {
                        playlist.setCurrentIndex(oldPlayingIndex);
                    }
                }

                // Copied even when the old playlist matched, so the list shows the same playing or
                // paused state as the service.
                playlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Ignores null and empty messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Connection to the cache service, bound in onStart and unbound in onStop. On connect the
     * service first merges entries from the shared audio_cache.dat, then switches to this screen's
     * CACHE_FILENAME.
     */
    private  ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioCacheBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) audioCacheBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.switchToFile(CACHE_FILENAME);
        }

        // Only flags are reset here; audioCacheService keeps its reference until onStop nulls it.
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Connection to AudioService, bound by onStart or playTrack. On connect it redraws the
     * controls, blinks the time when this playlist is paused, reconciles the playlists and starts
     * any pending autoplay.
     */
    private  ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null)
            {
                // A paused track of this playlist blinks its current time, matching the Paused
                // broadcast path.
                if ((isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused))
                {
                    blinkCurrentTime();
                }
            }


            if (currentPlaylist != null && audioService != null)
            {
                Playlist playlist = audioService.getPlaylist();

                // Only an empty or missing service playlist is replaced with ours; a non-empty one
                // that is not this playlist is left in the service.
                if ((playlist != null) && (playlist.size() != 0))
                {
                    // Same playlist: adopt the service's instance so the list shows the service's
                    // current index and state.
                    if (currentPlaylist.isSameAs(playlist))
                    {
                        // Use the audio service's copy of this playlist.

                        currentPlaylist = playlist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else
                {
                    // No playlist or an empty one. Send ours to the audio service.

                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A launch-time track takes precedence over pendingFirstTrack, and both are
                // consumed here so that refreshList does not play them again. Example:
                // AutoPlayTrack 2 plays row 2 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                } else
                {
                    if (pendingFirstTrack)
                    {
                        playTrack(0);
                        pendingFirstTrack = false;
                    }
                }
            }

            // Make sure the playlist and repeat modes are correct for the playlist now showing.

            updateModeIcons();
        }

        // Runs when the connection is lost. bindRequested stays set, so onStart does not bind
        // again until onStop clears it.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Sets activeColor from the argument, or from the toolbar theme's text color when -1 is
     * passed. It then derives inactiveColor from it and tints the control bar. If -1 is passed and
     * no toolbar theme resolves, activeColor keeps its previous value.
     */
    private void applyThemeColors(int themeColor) {
        // If not passed a color, take it from the toolbar theme.

        if (themeColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createTheme(this, themeResId));
            }
        } else {
            activeColor = themeColor;
        }

        // Starts equal to activeColor so it is still defined when no toolbar theme resolves below.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, themeResId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint regardless of mode; updateShuffleIcon and
        // updateRepeatIcon tint them again when a mode is set.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Tick action for the paused-time blink; BlinkHandler decides the timing. Each tick sets
     * visibility from blinkVisible and then flips it, so successive ticks alternate between shown
     * and hidden.
     */
    private  BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Validates the request and starts SetRingtoneService for one playlist item. toneType is a
     * RingtoneManager type (1, 2 or 4); getSoundTypeName throws IllegalArgumentException for
     * anything else, so callers must pass only these. The checks run in order: external storage
     * mounted, playlist present, index valid, item not a live stream, and a phone radio for
     * ringtones. Each failure shows a long toast instead.
     */
    private void setAsSound(int itemIndex, int toneType)
    {
        if (isStorageMounted())
        {
            AudioItem item = null;

            if (currentPlaylist != null)
            {
                if (currentPlaylist.isValidIndex(itemIndex))
                {
                    item = currentPlaylist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio345608.this, getString(com.mivorio.dev722938.app820717.R.string.unable_to_set_live_stream,
                              getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
                    } else
                    {
                        // A ringtone needs a phone; notification and alarm sounds are allowed
                        // without one.
                        if (!hasPhoneService() && (toneType == 1))
                        {
                            Toast.makeText(Audio345608.this, com.mivorio.dev722938.app820717.R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                        } else
                        {
                            // The service receives the item, the playlist's folder and the type;
                            // its outcome returns as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Audio345608.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_TYPE", toneType);
                            startService(intent);
                        }
                    }
                } else
                {
                    Toast.makeText(Audio345608.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(Audio345608.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else
        {
            Toast.makeText(Audio345608.this, getString(com.mivorio.dev722938.app820717.R.string.unable_to_set_no_external_storage,
                          getSoundTypeName(toneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view once and caches it; if the view is missing, the text is dropped.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Same lazy lookup as setTotalTime. This view is also the one blinkHandler and startBlinking
     * act on, so the blink works only after this first runs.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Stores statusText before the view lookup, so the text survives to onSaveInstanceState even
     * if the view is not yet inflated.
     */
    private void setTitleText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Starts playback of one row through the service. The local current index is set first, even
     * if nothing else happens. The service is then given this playlist and sent the play action
     * with the index. With no bound service, or no adapter item at that index, nothing is sent.
     */
    private void playTrack(int trackIndex)
    {
        if (currentPlaylist != null)
        {
            // Save current track index in playlist.

            currentPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem playlistItem = null;

        // recyclerView is assigned in onCreate, so this assumes onCreate has run.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
        {
            playlistItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((playlistItem != null) && (audioService != null))
        {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The play intent is both started and, when not yet bound, used to bind, so the
            // service receives the track index either way.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio345608.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", trackIndex);

            // Start server and play the file

            startService(intent);

            // Nulling the cached title makes updatePlaybackUi take the title from the service,
            // since it treats a null titleView as a title not yet set.
            titleView = null;

            // If not bound, onServiceConnected redraws the controls later; otherwise redraw now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Below API level M there is no runtime grant to check, so it returns true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names for
     * the error toasts.
     */
    private String getSoundTypeName(int toneType)
    {
        String soundTypeName = null;

        switch (toneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeName = getString(com.mivorio.dev722938.app820717.R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundTypeName = getString(com.mivorio.dev722938.app820717.R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeName = getString(com.mivorio.dev722938.app820717.R.string.alarm_sound);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + toneType);
            }
        }

        return soundTypeName;
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Collapses the refresh action view and drops any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu runs with needRefreshAction set.
     * Before that, the flag asks onCreateOptionsMenu to start the animation.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Action button is already present. Animate it now.

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            // Action button not ready yet. Start animation when it is.

            startProgressWhenReady = true;
        }
    }

    /**
     * Zeroes the seek bar and the current-time text; the total time is left as it is.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * True only when the service is bound, this screen has a playlist, and the service's playlist
     * is the same one. It gates the controls, seeking and all AudioServiceReceiver handling.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (currentPlaylist != null)
            && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service. When the service plays this
     * playlist, the bar is enabled with the track duration as its max and the current position as
     * its progress, and a one-second progress loop starts if the track is playing. Otherwise the
     * controls show the stopped state with no_track. Nothing happens if the seek bar view is
     * missing.
     */
    private void updatePlaybackUi()
    {
        // Looked up on every call instead of reusing the cache, since onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    // Max and progress use the service's duration and position values directly, so
                    // TimeFormatter receives the same unit for both times.
                    seekBar.setMax(audioService.getDuration());

                    // See if we've gotten the broadcast saying the track title.

                    if ((titleView == null)
                            || (statusText == null)
                            || statusText.equals(getString(com.mivorio.dev722938.app820717.R.string.no_track)))
                    {
                        // Title not set. (May have gotten current track before its broadcast.)

                        String trackTitle = audioService.getNowPlayingText();
                        setTitleText(trackTitle);
                    }

                    // Update the track time for this track.

                    String trackTime = "0:00";

                    int currentPosition = audioService.getCurrentPosition();

                    // -1 means the position is unknown; the bar and text then show zero.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        trackTime = TimeFormatter.format(currentPosition);
                    } else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(trackTime);

                    String totalTime = null;

                    int totalMilliseconds = audioService.getDuration();

                    if (totalMilliseconds != -1)
                    {
                        totalTime = TimeFormatter.format(totalMilliseconds);
                    } else
                    {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);

                    // If playing, set up UI-updating thread

                    if (audioService.isPlaying())
                    {
                        // progressUpdater posts itself again each second while the track plays, so
                        // one post here starts the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else
                {
                    // No track playing.

                    seekBar.setProgress(0);
                }

                // Set up seek bar drag detection

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                        {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser)
                            {
                                // Only user drags seek; progress set by this screen arrives with
                                // fromUser false and is ignored. The time text follows a drag even
                                // when another playlist is playing, but the service seeks only for
                                // this one.
                                if (fromUser && (audioService != null))
                                {
                                    if (isPlayingCurrentPlaylist())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar)
                            {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar)
                            {
                            }
                        });

                // audioService is non-null in this branch because of the check above.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                // Draw the controls in the "not playing" state

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Let the user know no track is playing.

                setTitleText(getString(R.string.no_track));

                // Stops any blinking and leaves the time visible, since nothing is paused.
                startBlinking();

                // Rows are redrawn to reflect the stopped state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One-second progress loop started by updatePlaybackUi. It stops when the service stops
     * playing or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // If still playing, update again soon

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves the screen's playlist through the manager service. The playlist travels through the
     * manager's static setter while the intent carries only the file name, so setCurrentPlaylist
     * must run before startService.
     */
    private void savePlaylistToFile()
    {
        Intent savePlaylistIntent = new Intent(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.action.SAVE",
                null, Audio345608.this, Audio345608_PlaylistManager.class);

        savePlaylistIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio345608_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        // Save playlist
        startService(savePlaylistIntent);
    }

    /**
     * Starts the blink used for a paused track.
     */
    private void blinkCurrentTime()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    /**
     * Stops the blink and forces the time visible, so a track that is stopped or playing does not
     * stay hidden partway through a blink. Does nothing until currentTimeView has been looked up.
     */
    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            if (currentTimeView != null)
            {
                blinkHandler.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons and the list, restores dialog
     * and title state, then picks the playlist source. An expandable playlist is loaded from file
     * by the manager, unless the manager is already loading or expanding. A fixed playlist is
     * built from resource arrays right here and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        View v;

        setToolbarTitle(R.string.Audio345608_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);

        if (controlsView != null)
        {
            // setInflatedId(NO_ID) keeps the inflated root's own id from its layout instead of
            // assigning one.
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            v = controlsView.inflate();
            // A null inflate result hides the stub.
            if (v == null)
            {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list's own size does not depend on its contents, so adapter changes need not trigger
        // a relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1)
        {
            appTheme = AppInfo.getNameId(this);
        }

        boolean showTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // A dialog that was showing and a pending fetch both count; either one makes the later
            // playlist load use maxAge 0.
            showTrackInfo = showingTrackInfo || trackInfoItem != null;

            // Dialog text is restored so onPrepareDialog can redraw the recreated track-info
            // dialog.
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null)
            {
                // Looks like we have the title of the track in the player

                setTitleText(statusText);
            }

            // Animation, menu and source flags are restored as well, since the branch below keeps
            // them when the manager is still busy.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Read only on a fresh start, so recreation after a rotation does not replay the autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingFirstTrack = false;

        // The playlist source is chosen only when the manager is idle; if it is busy, its
        // broadcast delivers the playlist later.
        if (!Audio345608_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Neither loading nor expanding.

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio345608_track_types, R.array.Audio345608_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 when dialog state was restored, otherwise 24*60*60*1000 = 86,400,000 ms;
                // passed on as MAX_AGE_MILLISECS.
                long maxAge = (showingTrackInfo || showTrackInfo) ? 0 : (24 * 60 * 60 * 1000);
                startPlaylistLoad(maxAge);
            } else
            {
                // Preset playlist. Use it.

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio345608/playlist_0";

                // Adds tracks from four parallel resource arrays: files, titles, descriptions and
                // types.
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this,
                      R.array.Audio345608_track_files, R.array.Audio345608_track_titles,
                      R.array.Audio345608_track_descriptions, R.array.Audio345608_track_types);

                // This preset playlist and the seed built in expandPlaylist share id and
                // ownerClassName; keep them in step.
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The modes come from preferences, so the preset list opens with the user's last
                // choice.
                tracksBuilder.playlistMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();

                currentPlaylist = tracksBuilder.build();

                // Creates the adapter and, if the service is already bound, starts any pending
                // autoplay.
                refreshList();
            }
        } else
        {
            // Loading or expanding

            if (savedInstanceState == null)
            {
                // Looks like this really is a new entry.

                playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio345608_track_types, R.array.Audio345608_track_files);
                // On a fresh start during loading the flags are computed again; after recreation
                // the restored values are kept.
                needRefreshAction = playlistExpandable;
            }

            // Only expanding, not plain loading, shows the refresh animation.
            if (Audio345608_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded only when a default display is returned.
        Display display = wm.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }


        // -1 takes the active color from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout once the base class reports a delayed load.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Colors the controls once the toolbar image has been analysed. A swatch of -1 leaves the
     * background alone; bodyTextColorInt goes to applyThemeColors, where -1 again means use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorInt, int bodyTextColorInt)
    {
        // Use the dominant color from the toolbar image as the background color on the
        // music controls.

        if (swatchColorInt != -1)
        {
            swatchColor = swatchColorInt;

            LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlView != null)
            {
                musicControlView.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(bodyTextColorInt);
    }

    /**
     * Cancels any fetch, drops the item and service references and stops blinking before the base
     * teardown.
     */
    @Override
    public void onDestroy()
    {
        // Cancelled with thread interruption allowed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        blinkHandler.stop();

        super.onDestroy();
    }

    /**
     * Runs on every showDialog. For the getting-info dialog, it starts the right fetch for
     * trackInfoItem: stream info for live streams, or tag reading for assets and files. Each path
     * ends by posting showTrackInfo, showItemDescription or the track-info fill to the handler.
     * For the track-info dialog, it copies the stored fields into the views and hides each section
     * whose text is null or empty.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams fetch server info unless the uri equals the last failed
                    // response; in that case only the basic info is shown.
                    if (item.type.isLiveStream())
                    {
                        // This is a shoutcast item...

                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;

                            Callbacks.Callback taskCallbacks = new Callbacks.Callback()
                            {
                                @Override
                                public void onResult(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // Stores the response so that isNewHtml can skip it next time,
                                // then shows basic info through the empty instance.
                                @Override
                                public void onError(String html, int code)
                                {
                                    // Remember the html so the same response is not parsed again.

                                    lastBadHtml = html;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            Callbacks infoTask = new Callbacks(taskCallbacks);
                            trackInfoTask = infoTask;
                            // Fetches stream info for the item's uri; the callbacks above receive
                            // the outcome.
                            infoTask.execute(new String[]{item.uri});
                        } else
                        {
                            // Just show the dialog with what we already have.

                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else
                    {
                        trackInfoItem = item;

                        // Shared by the asset and file paths; a null TrackInfo counts as a failure
                        // and shows only the description.
                        TrackInfoListener taskCallbacks = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                if (info != null)
                                {
                                    onInfoLoaded(info.title, info.album, info.artist, info.year);
                                } else
                                {
                                    onInfoFailed();
                                }
                            }

                            public void onInfoLoaded(final String title, final String album,
                                                     final String artist, final String year)
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // A missing or empty tag title falls back to the
                                            // playlist title. Album, artist and year keep whatever
                                            // the tags gave, and empty ones are hidden during the
                                            // fill.
                                            trackInfoTitle = (title != null && title.length() > 0) ?
                                                title : item.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }

                            public void onInfoFailed()
                            {
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showItemDescription(item);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets open relative to the playlist folder: folder music and uri a.mp3
                        // give music/a.mp3. A null or empty folder uses the uri alone.
                        if (item.isAsset())
                        {
                            AssetInfoTask infoTask = new AssetInfoTask(taskCallbacks);
                            trackInfoTask = infoTask;

                            try
                            {
                                String from = item.uri;

                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                                if ((folder != null) && (!"".equals(folder)))
                                {
                                    from = folder + "/" + from;
                                }

                                AssetFileDescriptor assetDescriptor = getAssets()
                                    .openFd(from);

                                infoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e)
                            {
                                // If openFd fails, the task is dropped and the description is
                                // shown instead, posted like the other results.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showItemDescription(item);
                                        }
                                    });
                                }

                            }

                        } else
                        {
                            // Non-asset items are read by path, taken from the uri.
                            FileInfoLoader infoTask = new FileInfoLoader(taskCallbacks);
                            trackInfoTask = infoTask;
                            String filePath = item.uri;

                            infoTask.execute(new String[]{filePath});
                        }
                    }
                } else
                {
                    // With no item, for example after recreation without a pending fetch, the
                    // progress dialog is just removed, posted so that it runs after this prepare
                    // call.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // The views are filled only while the dialog is meant to be showing and its view
                // exists.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    // Dialog is actually showing...

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        // Fallback text when the title is null or empty.
                        String title = getString(R.string.track_has_no_title);

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title = trackInfoTitle;
                        }

                        textView.setText(title);
                    }

                    // Each section's heading, divider line and text share one visibility: all
                    // shown, with the text set, when it is non-empty, and all gone otherwise. The
                    // same pattern repeats for album, year, stream info and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading  = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {

                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the text has been laid out;
                            // ScrollView clamps scrollTo to the content height, so an earlier call
                            // could land short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            default:
            {
                break;
            }
        }
    }

    /**
     * Builds each managed dialog once. The getting-info dialog is an indeterminate progress dialog
     * whose cancel stops the fetch; the track-info dialog wraps the inflated audio_track_info
     * view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(com.mivorio.dev722938.app820717.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Allow canceling while waiting

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only when a fetch is running: the fields are reset and the dialog
                        // is removed, so the next request builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                break;
            }

            case DIALOG_TRACK_INFO:
            {
                // Inflate the dialog's view and connect it with the dialog

                LayoutInflater factory = LayoutInflater.from(this);

                // Inflated without a parent; the AlertDialog supplies the container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev722938.app820717.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            // OK and cancel both clear showingTrackInfo, so onSaveInstanceState
                            // stops saving the dialog as shown.
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Reacquires what onStop released: the audio service (unless a bind is still live or
     * requested), the cache service and the three local receivers, then redraws the controls.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound || bindRequested)
        {
            // Service is still bound...
        } else
        {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev722938.app820717.audio.action.START",
                    null, Audio345608.this, AudioService.class);

            intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start and unbound on every stop.
        bindService(new Intent("com.mivorio.dev722938.app820717.AudioCache.action.START",
                null, Audio345608.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each filter is built only when its receiver is null, matching the nulling in onStop.
        if (audioServiceReceiver == null)
        {
            // Service broadcasts for state, now-playing text, position, track change and errors,
            // handled by AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev722938.app820717.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                 "com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                     ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistManagerFilter = new IntentFilter(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            playlistManagerFilter.addAction(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_SAVED");

            playlistManagerFilter.addAction(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            playlistManagerFilter.addAction(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.ERROR");

            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                     playlistManagerFilter);
            }
        }

        // Redraws at once; if the service is not bound yet, this shows the stopped state until
        // onServiceConnected redraws again.
        updatePlaybackUi();
    }

    /**
     * Return from the write-settings screen. If access is now granted and a request is pending,
     * the same sound request re-enters setAsSoundWithPermission, which then checks the storage
     * permission; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingSoundRequest != -1 && pendingItemIndex != -1)
                {
                    setAsSoundWithPermission(pendingSoundRequest, pendingItemIndex);
                }
            } else
            {
                pendingSoundRequest = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles every control-bar button by view id. Play and pause go to the service as intents.
     * Previous and next go to the service only when it plays this playlist; otherwise they move
     * the local current index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            if (view.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    // The screen's playlist is handed over first so the play action applies to it;
                    // the index is the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio345608.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", ((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, Audio345608.this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio345608.this, audioService.getClass()));
                }
            } else if (view.getId() == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio345608.this, audioService.getClass()));
                } else
                {
                    if(currentPlaylist != null)
                    {
                        // Without service playback, the buttons only move the selection in the
                        // list.
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(Audio345608.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio345608.this, audioService.getClass()));
                } else
                {
                    if(currentPlaylist != null)
                    {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    } else
                    {
                        Toast.makeText(Audio345608.this, R.string.error_no_playlist,
                          Toast.LENGTH_LONG).show();
                    }
                }
            } else if (view.getId() == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(com.mivorio.dev722938.app820717.R.string.audio_shuffle_is_on));
                } else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(com.mivorio.dev722938.app820717.R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev722938.app820717.R.string.repeating_current_song));

                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev722938.app820717.R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev722938.app820717.R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved first unless the manager is
     * already saving or expanding.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if((playlistExpandable) && !Audio345608_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // Stops the background cache reconciliation, which reads the services that are about to be
        // released.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Either flag means bindService was called, so an unbind is needed.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbound unconditionally because onStart binds it unconditionally.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View caches are dropped so that onStart and updatePlaybackUi look them up again.
        titleView = null;
        seekBar = null;

        // Also clears any deferred start, so a restart does not animate unless an expansion starts
        // one.
        stopRefreshAnimation();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The first fully visible row is stored on every pause so that refreshList can return to
        // it.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * For an expandable playlist, re-enter the manager's flow. An EXPANDED status starts expansion
     * again, and a SAVED status reloads with a 24 h (86,400,000 ms) maxAge; other states do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio345608_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                long maxAge = (24 * 60 * 60 * 1000);
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Answers storage permission requests whose codes are the sound types 1, 2 and 3. A grant
     * calls setAsSound with the mapped RingtoneManager type and the stored row; any other code
     * goes to super. The pending values are cleared in every case, since no later step follows.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, 1); // TYPE_RINGTONE
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, 2); // TYPE_NOTIFICATION
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingItemIndex, 4); // TYPE_ALARM
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingSoundRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Builds the toolbar menu. The share action is forced onto the bar or removed. The refresh
     * item is kept only when needRefreshAction is set, and a deferred refresh animation starts
     * once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev722938.app820717.R.menu.audio_list_options_menu, menu);

        if(showShareAction)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev722938.app820717.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev722938.app820717.R.id.share);
        }

        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev722938.app820717.R.id.refresh);

            // Starts the animation that startRefreshAnimation deferred before the menu existed.
            if (startProgressWhenReady)
            {
                // Start the progress animation

                startRefreshAnimation();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev722938.app820717.R.id.refresh);
        }

        // Hands the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Builds the row menu for one position. Every entry uses the position as its item id and a
     * CONTEXT_MENU_CATEGORY value as its group, which onContextItemSelected switches on. The
     * ringtone entry also needs a phone radio, and an invalid position gets no entries.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(position))
        {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, position,
                        Menu.NONE, com.mivorio.dev722938.app820717.R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, position,
                        Menu.NONE, com.mivorio.dev722938.app820717.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION, position,
                        Menu.NONE, com.mivorio.dev722938.app820717.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_CATEGORY_ALARM, position,
                        Menu.NONE, com.mivorio.dev722938.app820717.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, position,
                        Menu.NONE, com.mivorio.dev722938.app820717.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row menu choices by group id, with the item id as the row position. An id of -1
     * and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;

        final int itemIndex = item.getItemId();

        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean updateAdapter = false;

        switch (item.getGroupId())
        {
            case CONTEXT_MENU_CATEGORY_TRACK_INFO:
            {
                if (currentPlaylist != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(itemIndex);

                    if (selectedItem != null)
                    {
                        // The item is stored before showDialog, because onPrepareDialog reads
                        // trackInfoItem to start the fetch.
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Write-settings access is checked first; the storage permission step runs only once
            // it is granted.
            case CONTEXT_MENU_CATEGORY_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(1, itemIndex);
                    } else
                    {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_CATEGORY_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(2, itemIndex);
                    } else
                    {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_CATEGORY_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(3, itemIndex);
                    } else
                    {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            }

            case CONTEXT_MENU_CATEGORY_SHARE:
            {
                if (shareEnabled)
                {
                    if (currentPlaylist != null)
                    {
                        AudioItem selectedItem = currentPlaylist.getItem(itemIndex);

                        if (selectedItem != null)
                        {
                            String note = getListeningText(selectedItem);

                            if (note.length() == 0)
                            {
                                note = getString(com.mivorio.dev722938.app820717.R.string.listening_to,
                                        AppInfo.getName(this, appTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, note);
                        } else
                        {
                            Toast.makeText(Audio345608.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(Audio345608.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;
            }

            // Download then play: builds a play intent for the row and wraps it in a PendingIntent
            // that the cache service fires once the download is done. The download starts through
            // the bound cache service or, if it is unbound, through a DOWNLOAD intent with
            // AUTOPLAY set.
            case CONTEXT_MENU_CATEGORY_DOWNLOAD:
            {
                if (currentPlaylist != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(itemIndex);

                    // Shoutcast streams cannot be downloaded.

                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream())
                    {
                        // Distinct codes from RequestCodes.next keep this PendingIntent and the
                        // load intent's from matching earlier ones, since PendingIntents with
                        // equal intents and equal codes are shared.
                        int requestId = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String itemTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev722938.app820717.audio.action.PLAY",
                            null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_ID",
                                playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev722938.app820717.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio345608_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && !(itemTitle.isEmpty()))
                        {
                            playIntent.putExtra("com.mivorio.dev722938.app820717.extra.TITLE",
                                itemTitle);
                        }

                        // Let the service reload this playlist when it starts playing.

                        Intent loadIntent = Audio345608_PlaylistManager.createLoadIntent(
                            Audio345608.this, PLAYLIST_FILENAME);

                        // The load intent is wrapped as a service PendingIntent so that the audio
                        // service can start the manager later.
                        playIntent.putExtra(
                            "com.mivorio.dev722938.app820717.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio345608.this,
                                RequestCodes.next(), loadIntent, 0));

                        // Download, and play, the audio item.

                        PendingIntent operation = PendingIntent.getService(this,
                            requestId, playIntent, 0);

                        if (operation != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri,
                                        false, true, operation);
                            } else
                            {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev722938.app820717.extra.AUTOPLAY", true);

                                serviceIntent.putExtra(
                                        "com.mivorio.dev722938.app820717.extra.AUTOPLAY_INTENT", operation);

                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this,
                                    com.mivorio.dev722938.app820717.R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // Download without autoplay, through the bound service or, if it is unbound, a
            // DOWNLOAD intent with AUTOPLAY false.
            case CONTEXT_MENU_CATEGORY_DOWNLOAD_ONLY:
            {
                if (currentPlaylist != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(itemIndex);

                    if ((selectedItem != null) && selectedItem.isDownloadable()
                            && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(selectedItem.uri);
                        } else
                        {
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev722938.app820717.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra(
                                    "com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);

                            serviceIntent.putExtra(
                                    "com.mivorio.dev722938.app820717.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }

            // Needs the bound cache service; with none bound, this choice does nothing.
            case CONTEXT_MENU_CATEGORY_UNMARK_CACHED_TRACK:
            {
                if ((currentPlaylist != null) && (audioCacheService != null))
                {
                    AudioItem selectedItem = currentPlaylist.getItem(itemIndex);

                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }

                break;
            }

            // Both choices play the row the same way here.
            case CONTEXT_MENU_CATEGORY_START_AT_BEGINNING:
            case CONTEXT_MENU_CATEGORY_USE_CURRENT_POSITION:
            {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only on the row the service is currently playing from this
            // playlist. Retries are reset and auto-resume is turned off before the action is sent.
            case CONTEXT_MENU_CATEGORY_PAUSE:
            {
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getPauseAction(), null, Audio345608.this, audioService.getClass()));
                    }
                }
                break;
            }

            case CONTEXT_MENU_CATEGORY_STOP:
            {
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        startService(new Intent(audioService.getStopAction(), null, Audio345608.this, audioService.getClass()));
                    }
                }

                break;
            }

            // Resets the stored position. On the playing row the service also seeks to 0. In both
            // cases the cache service, if bound, records size 0 for the row's uri, and the list is
            // redrawn when anything changed.
            case CONTEXT_MENU_CATEGORY_RESET_POSITION:
            {
                if ((audioService != null) && (currentPlaylist != null))
                {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                    if (isSamePlaylist && currentPlaylist.isCurrentIndex(itemIndex))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(
                                currentPlaylist.getUri(itemIndex),
                                0);
                        }

                        updateAdapter = true;
                    } else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(
                                currentPlaylist.getUri(itemIndex),
                                0);

                            updateAdapter = true;
                        }
                    }

                    if (updateAdapter)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is unbound.
            case CONTEXT_MENU_CATEGORY_REMOVE_TRACK_FROM_CACHE:
            {
                if (currentPlaylist != null)
                {
                    AudioItem selectedItem = currentPlaylist.getItem(itemIndex);

                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(selectedItem.uri);
                        } else
                        {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev722938.app820717.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra(
                                "com.mivorio.dev722938.app820717.extra.FROM_URI", selectedItem.uri);

                            startService(serviceIntent);
                        }
                    }
                }

                break;
            }

            default:
            {
                processed = false; // Let someone else handle it.
                break;
            }
        }

        // processed is true for every known group even when its guard did nothing, so super sees
        // only unknown groups.
        return processed ||
            super.onContextItemSelected(item);
    }

    /**
     * Handles toolbar items. Unhandled items fall through to super, including the shuffle radio
     * choices, which set handled to false after acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item only reports that there is no current track.
                Toast.makeText(this, com.mivorio.dev722938.app820717.R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                break;
            }

            case com.mivorio.dev722938.app820717.R.id.refresh:
            {
                // The list position is saved before expansion replaces the list, so refreshList
                // can restore it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Repeat choices need a playlist; without one they fall through to super.
            case com.mivorio.dev722938.app820717.R.id.repeat_mode_all:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else
                {
                    handled = false;
                }
                break;
            }

            case com.mivorio.dev722938.app820717.R.id.repeat_mode_off:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else
                {
                    handled = false;
                }
                break;
            }

            case com.mivorio.dev722938.app820717.R.id.repeat_mode_single:
            {
                if (currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else
                {
                    handled = false;
                }
                break;
            }

            case R.id.share:
            {
                // Share text priority: the service's now-playing text, plus the uri for remote
                // items; else the local current item through getListeningText; else the app name.
                String title = "";

                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track text is not shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(com.mivorio.dev722938.app820717.R.string.no_track)))
                    {
                        title = getString(com.mivorio.dev722938.app820717.R.string.listening_to,
                                trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (title.length() > 0)
                        {
                            title += " ";
                        }

                        title += currentItem.uri;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    title = getListeningText(
                            currentPlaylist.getCurrentItem());
                }

                // Fallback when nothing above produced text.
                if (title.length() == 0)
                {
                    title = getString(
                        com.mivorio.dev722938.app820717.R.string.listening_to,
                                AppInfo.getName(this, appTheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            }

            case com.mivorio.dev722938.app820717.R.id.shuffle_mode_off:
            {
                setPlaylistMode(
                        Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case com.mivorio.dev722938.app820717.R.id.shuffle_mode_on:
            {
                setPlaylistMode(
                        Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, Audio345608.this, audioService.getClass()));
                }

                break;
            }

            default:
            {
                handled = false;   // Let someone else handle it.
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item that matches the current shuffle and repeat modes before the menu
     * opens; anything other than ALL_TRACKS or ONE_TRACK checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set radio button on playlist mode menu

        MenuItem playlistModeMenuItem = menu.findItem(com.mivorio.dev722938.app820717.R.id.shuffle_mode);
        if (playlistModeMenuItem != null)
        {
            SubMenu playlistModeMenu = playlistModeMenuItem.getSubMenu();
            if (playlistModeMenu != null)
            {
                int currentMode =
                        (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                                com.mivorio.dev722938.app820717.R.id.shuffle_mode_off : com.mivorio.dev722938.app820717.R.id.shuffle_mode_on;

                playlistModeMenuItem = playlistModeMenu.findItem(currentMode);

                if (playlistModeMenuItem != null)
                {
                    playlistModeMenuItem.setChecked(true);
                }
            }
        }

        // Set radio button on repeat mode menu

        MenuItem repeatModeMenuItem = menu.findItem(com.mivorio.dev722938.app820717.R.id.repeat_mode);
        if (repeatModeMenuItem != null)
        {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int currentMode = com.mivorio.dev722938.app820717.R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ALL_TRACKS:
                    {
                        currentMode = com.mivorio.dev722938.app820717.R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK:
                    {
                        currentMode = com.mivorio.dev722938.app820717.R.id.repeat_mode_single;
                        break;
                    }

                    default:
                    {
                        // leave current repeat mode as id.repeat_mode_off
                        break;
                    }
                }

                repeatModeMenuItem = repeatModeMenu.findItem(currentMode);

                if (repeatModeMenuItem != null)
                {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Row tap: a negative position is ignored, and any other plays that row.
     */
    @Override
    public final void onItemClick(int position)
    {
        if((position < 0))
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back. The scroll offset is
     * read from the live view only while the dialog shows; otherwise the key is left out and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Custom state...

        if(trackInfoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if(showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY =  view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Registered in onStart for both set-ringtone outcomes.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev722938.app820717.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.mivorio.dev722938.app820717.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED install the manager's playlist
     * with the saved modes and sync it with the service. NOT_LOADED starts an expansion. ERROR
     * stops the refresh animation when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service takes the new playlist only if it has none or is using this one.

                boolean serviceUsesPlaylist = true;

                // Decided before currentPlaylist is replaced, so the check compares the service
                // with the playlist shown until now.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(currentPlaylist)))
                {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio345608_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The saved modes override whatever the loaded file carried.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;

                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    updateModeIcons();

                    // Save new playlist state in own playlist file.

                    savePlaylistToFile();

                    // audioService is non-null here, because serviceUsesPlaylist is false whenever
                    // it is null.
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        blinkCurrentTime();
                    }
                }
                return;
            }

            if ("com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action))
            {
                // A failed load falls back to rebuilding the playlist from resources.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action))
            {
                boolean serviceUsesPlaylist = true;

                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(currentPlaylist)))
                {
                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio345608_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;

                    // No save here, since the expand request asked the manager to save after
                    // expanding.
                    syncPlaylistWithService(currentPlaylist);

                    refreshList();

                    updateModeIcons();

                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
                return;
            }

            // Only the ERROR action reaches the status check; SAVED leads to no action.
            if (!"com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev722938.app820717.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus does not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // Broadcast info is for another playlist. Ignore it.

                return;
            }

            if ("com.mivorio.dev722938.app820717.broadcast.STATE_CHANGED".equals(intentAction))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.STATE");

                intent.getIntExtra("com.mivorio.dev722938.app820717.extra.PLAYER_TYPE", 0);

                // A missing state extra makes valueOf throw, since enum lookup rejects a null
                // name.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);

                switch (playerState)
                {
                    // Preparing already shows the pause button, with the time reset and blinking
                    // stopped.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            // Get current track title

                            String trackTitle = audioService.getNowPlayingText();

                            setTitleText(trackTitle);
                        }

                        updatePlayPauseButtons(true);

                        startBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        startBlinking();

                        // Stopped clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;
                    }

                    // Playing refreshes everything through updatePlaybackUi, which also restarts
                    // the progress loop.
                    case Playing:
                    {
                        // Update total time, current time values

                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        startBlinking();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        blinkCurrentTime();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Update adapter list

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // Update seek bar

                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is absent.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev722938.app820717.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    // Update currently played time

                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev722938.app820717.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                String text = intent.getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text that arrives after a stop blanks the
                // title, matching the Stopped case.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                } else
                {
                    if ((audioService != null) && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped))
                    {
                        if (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }

                setTitleText(text);
            } else if ("com.mivorio.dev722938.app820717.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            } else if ("com.mivorio.dev722938.app820717.broadcast.ERROR".equals(intentAction))
            {
                // An error replaces the title text; a null message leaves it unchanged.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing, off the main thread, then redraws the list when anything changed. The activity must
     * be assigned to audio before execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio345608 audio;

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean, so this unboxing holds; a cancelled run skips the
            // redraw.
            boolean syncedOk = (Boolean)result;

            if (!isCancelled() && syncedOk)
            {
                if (audio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if(adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean itemWasUpdated = false;

            Playlist playlist = audio.currentPlaylist;

            if (playlist != null && audio.audioCacheService != null)
            {
                // With offline playback disallowed, hasOfflineFile below is false, so cached flags
                // are cleared and downloaded items are reset to NONE.
                boolean offlineFilesAllowed = NetworkPrefs.isOfflinePlaybackAllowed();

                boolean downloadQueuedFilesAllowed = NetworkPrefs.isQueuedDownloadAllowed();

                if (audio.audioService != null)
                {
                    // Get current playlist and item being played

                    boolean isAudioPlaying = audio.currentPlaylist.
                                            isSameAs(audio.audioService.getPlaylist());

                    // The active item is the service's current item only when it plays this
                    // playlist; otherwise AudioItem.empty() is used for the comparisons.
                    AudioItem activeItem =
                            isAudioPlaying ?
                                    audio.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    int itemCount = audio.currentPlaylist.size();

                    // isCancelled is checked on each row, so the cancel in onStop ends the loop
                    // early.
                    for(int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); ++itemIndex)
                    {
                        AudioItem item = audio.currentPlaylist.getItem(itemIndex);

                        if(item == null)
                        {
                            continue;
                        }

                        String itemKey = item.uri;

                        boolean isActiveItem = item.isSameAs(activeItem);

                        if(audio.audioCacheService.hasItem(itemKey))
                        {
                            CacheItem cacheItem =
                                audio.audioCacheService.getItem(itemKey);

                            // A cached item whose file is gone has its cached flag cleared.
                            if (cacheItem.cached)
                            {
                                boolean hasOfflineFile = offlineFilesAllowed &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(
                                                audio.audioCacheService.
                                                        getFilePath(cacheItem.fileName))).exists();

                                if(!hasOfflineFile)
                                {
                                    // The downloaded file has disappeared

                                    audio.audioCacheService.setItemFlag(itemKey,
                                            false);

                                    itemWasUpdated = true;
                                }
                            } else if (cacheItem.state ==
                                                CacheItem.CacheState.DOWNLOADED)
                            {
                                // A finished download that is not yet flagged gets the flag if its
                                // file exists, and is otherwise reset to NONE; either way the list
                                // needs a redraw.
                                boolean hasOfflineFile = offlineFilesAllowed &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(
                                                audio.audioCacheService.
                                                        getFilePath(cacheItem.fileName)).
                                                        exists());

                                if(hasOfflineFile)
                                {
                                    audio.audioCacheService.setItemFlag(itemKey,
                                            true);
                                } else
                                {
                                    audio.audioCacheService.setItemState(itemKey,
                                            CacheItem.CacheState.NONE);
                                }

                                itemWasUpdated = true;
                            }

                            // The state is read from the same CacheItem fetched above.
                            CacheItem.CacheState itemState = cacheItem.state;

                            // Queued items start downloading when queued downloads are allowed,
                            // except live streams and items that are not downloadable.
                            if(downloadQueuedFilesAllowed &&
                                    (itemState == CacheItem.CacheState.QUEUED))
                            {
                                if(item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                {
                                    audio.audioCacheService.downloadFile(item.uri);
                                }
                            } else
                            {
                                // A row still marked playing or streaming that the service is not
                                // on is set back to STOPPED.
                                if ((itemState == CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!isAudioPlaying) || (!isActiveItem))
                                    {
                                        // Service stopped playing, but cached item was flagged as playing.

                                        audio.audioCacheService.setItemState(itemKey,
                                                CacheItem.CacheState.STOPPED);

                                        itemWasUpdated = true;
                                    }
                                }
                            }
                        }

                        // The active row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; in any other state it is skipped without a change.
                        if(isAudioPlaying && isActiveItem)
                        {
                            // Now playing...

                            CacheItem.CacheState cacheState;

                            if (audio.audioService.isPlaying())
                            {
                                if (audio.audioService.isStreaming())
                                {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else
                                {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else
                            {
                                if (!audio.audioService.isPaused())
                                {
                                    continue;
                                }

                                cacheState = CacheItem.CacheState.PAUSED;
                            }

                            audio.audioCacheService.setItemState(itemKey,
                                    cacheState);

                            itemWasUpdated = true;
                        }
                    }
                } else
                {
                    // Service is not running.

                    int itemCount = audio.currentPlaylist.size();

                    // Without a service, only the file checks run; playback states are left as
                    // stored.
                    for(int itemIndex = 0; (itemIndex < itemCount) && !isCancelled(); ++itemIndex)
                    {
                        AudioItem item = audio.currentPlaylist.getItem(itemIndex);

                        if(item == null)
                        {
                            continue;
                        }

                        String itemKey = item.uri;

                        if(audio.audioCacheService.hasItem(itemKey))
                        {
                            CacheItem cacheItem =
                                audio.audioCacheService.getItem(itemKey);

                            if (cacheItem.cached)
                            {
                                boolean hasOfflineFile = offlineFilesAllowed &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(
                                                audio.audioCacheService.
                                                        getFilePath(cacheItem.fileName))).exists();

                                if(!hasOfflineFile)
                                {
                                    audio.audioCacheService.setItemFlag(itemKey,
                                            false);

                                    itemWasUpdated = true;
                                }
                            } else if (cacheItem.state ==
                                                CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean hasOfflineFile = offlineFilesAllowed &&
                                        (audio.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(
                                                audio.audioCacheService.
                                                        getFilePath(cacheItem.fileName)).
                                                        exists());

                                if(hasOfflineFile)
                                {
                                    audio.audioCacheService.setItemFlag(itemKey,
                                            true);
                                } else
                                {
                                    audio.audioCacheService.setItemState(itemKey,
                                            CacheItem.CacheState.NONE);
                                }

                                itemWasUpdated = true;
                            }
                        }
                    }
                }
            } else if(audio.currentPlaylist != null)
            {
                AudioCacheService cacheService = audio.audioCacheService;
            }

            return itemWasUpdated;
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition()
    {
        final android.content.SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

        if (state != null)
        {
            int listIndex = state.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) in the activity's own
     * preferences, together with the playlist's playback state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final android.content.SharedPreferences state = getPreferences(Context.MODE_PRIVATE);

            if (state != null)
            {
                android.content.SharedPreferences.Editor editor = state.edit();

                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, listIndex);

                    if (currentPlaylist != null)
                    {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter on first use, restores the scroll,
     * then handles a pending autoplay if the service is bound. Autoplay starts only when the
     * service is stopped, or paused on another playlist. For example, autoPlayTrack 2 with the
     * service stopped plays row 2, and the value is reset either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, currentPlaylist,
                    com.mivorio.dev722938.app820717.R.layout.audio_list_row_audio345608));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if ((currentPlaylist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                // We got here by a link to autoplay. See if we need to start playing

                boolean isAudioPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                // Start when stopped, or when paused on a different playlist.

                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaying))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else
            {
                // With neither autoplay nor a first-track request pending, there is nothing more
                // to do.
                if (!pendingFirstTrack)
                {
                    return;
                }

                boolean isAudioPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isAudioPlaying))
                {
                    playTrack(0);
                }
            }

            pendingFirstTrack = false;
        }
    }

    /**
     * Opens the modes file named by AUDIO_ACTIVITY_PREFS_NAME.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME,
                        Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode in order: saved preference, then the local playlist, then the
     * service, else OFF. getSavedRepeatMode defaults to OFF, so it returns null only when no
     * preferences object is returned, and only then are the later sources used.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        // do ... while (false) acts as a block that break can leave early.
        do
        {
            mode = getSavedRepeatMode();

            if (mode != null)
            {
                break;
            }

            if (currentPlaylist != null)
            {
                mode = currentPlaylist.repeatMode;
                break;
            }

            mode = (audioService != null) ?
                    audioService.getRepeatMode() :
                    Playlist.RepeatMode.OFF;
        } while (false);

        return mode;
    }

    /**
     * Same order as getRepeatMode: preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;

        do
        {
            mode = getSavedPlaylistMode();

            if (mode != null)
            {
                break;
            }

            if (currentPlaylist != null)
            {
                mode = currentPlaylist.playlistMode;
                break;
            }

            mode = (audioService != null) ?
                    audioService.getPlaylistMode() :
                    Playlist.PlaylistMode.SEQUENTIAL;
        } while (false);

        return mode;
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws for a name that RepeatMode
     * lacks.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            String name = prefs.getString(REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());

            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default; valueOf throws for a name that
     * PlaylistMode lacks.
     */
    private Playlist.PlaylistMode getSavedPlaylistMode()
    {
        Playlist.PlaylistMode mode = null;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            String name = prefs.getString(PLAYLIST_MODE,
                Playlist.PlaylistMode.SEQUENTIAL.name());

            mode = Playlist.PlaylistMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. The seed shares id and ownerClassName with the preset playlist in onCreate.
     */
    private void expandPlaylist()
    {
        Intent expandIntent;

        android.content.Context context = getApplicationContext();

        expandIntent = new Intent(
                "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.action.EXPAND", null, context,
                Audio345608_PlaylistManager.class);

        // The seed carries the id, modes and owner; the track resource ids travel separately in
        // the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio345608/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // Handed over through the static setter before the service starts, since the intent
        // carries only resource ids and flags.
        Audio345608_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio345608_track_files);

        expandIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio345608_track_titles);

        expandIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                     R.array.Audio345608_track_descriptions);

        expandIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio345608_track_types);

        expandIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Tell manager to save the playlist after expanding it

        expandIntent.putExtra(
            "com.mivorio.dev722938.app820717.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Runs after startService; the EXPANDED broadcast or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Overrides without calling super, so any version in the parent classes does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

}
