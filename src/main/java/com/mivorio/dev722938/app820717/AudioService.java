/*
 * Plays a Playlist with one MediaPlayer at a time, driven both by start intents carrying the
 * action constants and by direct calls from bound screens. Each track goes from playCurrent to
 * prepareAsync, then onPrepared, then resume; onCompletion advances the playlist or stops.
 * Failures go through onTrackFailed, which retries before stopping with an error broadcast. Every
 * change of state, title, track or position goes out as a local broadcast. Audio focus losses
 * pause playback, and autoResume decides whether a regained focus resumes it.
 */
package com.mivorio.dev722938.app820717;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the playlists of the screens. The screens bind it, hand it their playlist and send it the
 * play, pause, stop, next and previous actions; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from playCurrent until onPrepared; hasCurrentTrack counts only Playing and
     * Paused, so duration and position read -1 while preparing.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String PREFIX = "com.mivorio.dev722938.app820717.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these before sending.
     */
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The channel is created in onCreate on Android 8.0 and later.
     */
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground call uses this id, so each resume replaces the notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * How many times a track that fails is tried again before ERROR is sent.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * Playlists that the managers have loaded, by id, for a play request that names one.
     */
    static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /**
     * Makes a playlist that a manager has loaded available to the service.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        // A playlist without an id could never be found by playLoadedPlaylist, so it is not
        // stored; a later load with the same id replaces the earlier copy.
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /**
     * The playlist with this id has been expanded anew, so a copy loaded before is out of date.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        // Until onPlaylistLoaded stores the new copy, playLoadedPlaylist finds nothing for this
        // id.
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    /**
     * Retries of the current track after it failed. A track that prepares sets it to 0, and so do
     * the screens when they hand over a playlist.
     */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starting at Stopped makes the first play request go through playCurrent.
     */
    private PlaybackState playbackState = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Only echoed in STATE_CHANGED broadcasts; a play intent without the extra keeps the previous
     * value.
     */
    private int playerType;
    /**
     * Set when playback pauses for a passing loss of audio focus, so that it resumes when the focus
     * comes back; the screens clear it when the user takes over.
     */
    private boolean autoResume;
    /**
     * Null before the first playCurrent and after releasePlayer; getDuration and
     * getCurrentPosition touch it only when hasCurrentTrack.
     */
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;

    // An autoplay request that waits for its playlist manager to load the playlist.
    private String pendingPlaylistId;
    /**
     * -1 means no index, which play turns into the current or first track.
     */
    private int pendingTrackIndex;
    /**
     * Non-null only while an autoplay waits; unregisterPlaylistLoadedReceiver clears it.
     */
    private BroadcastReceiver playlistLoadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because every broadcast needs it, and onCreate runs before onStartCommand and
        // onBind.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (intent.hasExtra(EXTRA_PLAYLIST_ID)) {
                autoplay(intent);
            } else {
                // Without an index play receives -1 and falls back to the current or first track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause or stop from the user clears autoResume so a later focus gain does not
            // restart playback.
            autoResume = false;
            pause();
        } else if (ACTION_STOP.equals(action)) {
            autoResume = false;
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A new track starts only when next reports that it moved; otherwise playback is left
            // as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        }
        // If the process is killed, the system does not restart the service until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending autoplay receiver is dropped too, so it does not outlive the service.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        unregisterPlaylistLoadedReceiver();
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Does not change what is playing; the next play request or track change uses the new
        // playlist.
        this.playlist = playlist;
    }

    /**
     * The track the player is on, or null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * The current track comes from the network: a URL or a live stream.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * A track is prepared, playing or paused, so its duration and position are known.
     */
    public boolean hasCurrentTrack() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /**
     * In milliseconds; -1 without a current track.
     */
    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The broadcast carries the requested position.
     */
    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist this reports OFF, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Plays the track at the index of the playlist, or its current one, or the first; resumes it
     * when it is paused and leaves it alone when it is already on.
     */
    private void play(int index) {
        // An empty or absent playlist leaves the state as it is.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // E.g. index -1 with a valid current index of 3 plays track 3; with no valid current index
        // it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // isSameAs compares type and uri and is false for a null currentItem, so after stop every
        // track counts as new.
        boolean sameItem = playlist.getItem(index).isSameAs(currentItem);
        // Paused and same resumes; Stopped or a different track restarts; the same track while
        // Playing or Preparing is left alone.
        if (playbackState == PlaybackState.Paused && sameItem) {
            resume();
        } else if (playbackState == PlaybackState.Stopped || !sameItem) {
            playCurrent();
        }
    }

    /**
     * A play request from a PendingIntent, sent when the screen may be gone: it names the playlist,
     * which its manager loads anew; the manager's hook hands it over before the LOADED broadcast.
     */
    private void autoplay(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // The held playlist already has this id, so no reload is needed.
        if (playlist != null && playlistId.equals(playlist.id)) {
            play(index);
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (intent.hasExtra(EXTRA_TITLE)) {
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
        }
        // Dropping an earlier waiting receiver means only the latest autoplay request plays.
        unregisterPlaylistLoadedReceiver();
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Each manager's broadcast names are its prefix plus a fixed suffix.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        // A playlist that cannot be loaded again may still be here from an earlier load.
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Either broadcast leads here; playLoadedPlaylist plays only if the id is in
                // loadedPlaylists.
                playLoadedPlaylist();
            }
        };
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no broadcast will come, so the wait ends now with
            // any copy already loaded.
            playLoadedPlaylist();
        }
    }

    private void playLoadedPlaylist() {
        // One-shot: the receiver goes on the first broadcast, so a later load does not restart
        // playback.
        unregisterPlaylistLoadedReceiver();
        Playlist loaded = loadedPlaylists.get(pendingPlaylistId);
        // If the id was never loaded or onPlaylistExpanded removed it, nothing plays and the title
        // set in autoplay stays.
        if (loaded != null) {
            setPlaylist(loaded);
            // A new playlist starts with a full retry budget.
            retryCount = 0;
            play(pendingTrackIndex);
        }
    }

    private void unregisterPlaylistLoadedReceiver() {
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
            playlistLoadedReceiver = null;
        }
    }

    /**
     * Starts the playlist's current track from its beginning.
     */
    private void playCurrent() {
        // The old player is released before a new one is built, so at most one exists.
        releasePlayer();
        // Set before TRACK_CHANGED goes out so receivers calling getCurrentItem see the new track.
        currentItem = playlist.getCurrentItem();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(currentItem.title);
        setState(PlaybackState.Preparing);
        // Focus changes for this request arrive in onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset path is the playlist's folder, a slash and the uri, e.g. folder music
                // and uri a.mp3 give music/a.mp3.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns.
                    fd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation finishes in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open or set the source takes the same retry path as a player error.
            onTrackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Success resets the counter, so a later failure of any track gets the full retries.
        retryCount = 0;
        resume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            // stop ends the service, as at the end of the playlist.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackFailed();
        // Returning true marks the error handled, so the player does not go on to call
        // onCompletion.
        return true;
    }

    private void onTrackFailed() {
        // With MAX_RETRIES at 2 a track is tried three times: failures with retryCount 0 and 1
        // retry, the third stops.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
            return;
        }
        // The message is built before stop, which sets currentItem to null.
        String message = getString(R.string.unable_to_play, currentItem.title);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // Resumes only after a pause caused by a passing loss; the flag is cleared either way.
            if (autoResume && playbackState == PlaybackState.Paused) {
                resume();
            }
            autoResume = false;
        } else if (playbackState == PlaybackState.Playing) {
            pause();
            // A permanent loss leaves autoResume false, so playback waits for the user.
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        // Foreground status keeps the service alive and shows the notification while playing.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void pause() {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification on screen while paused, though the service is no longer
            // in the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        // Clearing currentItem makes isStreaming false and every later track count as new in play.
        currentItem = null;
        audioManager.abandonAudioFocus(this);
        stopForeground(true);
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // Once no screen is still bound, this ends the service.
        stopSelf();
    }

    private void releasePlayer() {
        // Safe to call twice; the second call finds player null.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // Without a playlist the notification shows only the title.
        if (playlist != null) {
            // Leads back to the playlist's screen.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
            // these.
            builder.setContentText(playlist.name)
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        // The state travels as its enum name, with the last player type.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        // Every local broadcast from the service carries CATEGORY_DEFAULT.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
