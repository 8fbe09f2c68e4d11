/*
 * Checks that AudioService plays, pauses, stops, skips, follows repeat and shuffle at track end,
 * retries a failing track, and auto-plays a playlist that its manager loads later. Setup registers
 * one-second media for every data source the playlist uses and records the service's local
 * broadcasts. Setup then binds a service and hands it a three-track playlist. Every command goes
 * through onStartCommand, followed by idling the main looper, so posted preparation, completion
 * and broadcasts run before the assertions.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioService through its intents, with Robolectric's MediaPlayer: each track lasts one
 * second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ID = "Audio345608/playlist_0";
    private static final String URL = "http://localhost:8000/tone.ogg";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOver() {
        // File-descriptor sources, as asset tracks open, all map to the key "asset". This lets the
        // media info registered under that key answer them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", "/tmp/tone.ogg", URL}) {
            // MediaInfo gives a 1000 ms duration and no preparation delay. The shadow player then
            // answers these sources without reading them, and finishTrack can end a track by
            // advancing 1000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction("com.mivorio.dev722938.app820717.broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so broadcasts sent with the
        // default category match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent bind = new Intent(AudioService.ACTION_START, null, context, AudioService.class);
        AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
        // The test drives the instance that the binder refers to, which is the one a bound client
        // would reach.
        service = (AudioService) ((ServiceBinder) created.onBind(bind)).serviceReference.get();
        // The four arrays run in parallel, one entry per track, giving indexes 0 (asset), 1 (file)
        // and 2 (remote URL).
        playlist = new Playlist.PlaylistExpander(ID, "Tones").expand(
                new String[]{"tone.ogg", "/tmp/tone.ogg", URL},
                new String[]{"Asset tone", "File tone", "Remote tone"},
                new String[]{"", "", ""}, new String[]{"asset", "file", "url"}).build();
        // The owner class is the screen that the notification's content intent must open, as
        // checked in playPauseAndStop.
        playlist.ownerClassName = "com.mivorio.dev722938.app820717.Audio345608";
        service.setPlaylist(playlist);
    }

    @Test
    public void playPauseAndStop() {
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Asset tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.mivorio.dev722938.app820717.extra.NOW_PLAYING_TEXT"));
        assertEquals("Playing", last("STATE_CHANGED").getStringExtra("com.mivorio.dev722938.app820717.extra.STATE"));
        assertEquals(1000, service.getDuration());
        PendingIntent open = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent screen = shadowOf(open).getSavedIntent();
        assertEquals(playlist.ownerClassName, screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        play(0);
        assertTrue(service.isPlaying());
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // Stopping clears the current track and also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPrevious() {
        play(0);
        send(service.getNextAction());
        assertEquals("File tone", service.getNowPlayingText());
        send(service.getPreviousAction());
        // From index 1, one previous reaches 0 and a second wraps to the last track, 2.
        send(service.getPreviousAction());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        finishTrack();
        // With ONE_TRACK, the end of track 1 starts track 1 again.
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        // With ALL_TRACKS, the end of the last track (2) wraps to track 0.
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // In shuffle order {1, 2, 0}, track 2 is followed by track 0, and track 0 is last in the
        // order.
        playlist.shuffleOrder = new int[]{1, 2, 0};
        play(2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        // Track 0 ends the shuffle order, and with repeat off the service stops rather than
        // wrapping.
        assertTrue(service.isStopped());
    }

    @Test
    public void failingTrackIsRetriedThenReported() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
        play(2);
        assertTrue(service.isStopped());
        // Every attempt to set the remote source throws. The service tries twice, then stops and
        // broadcasts an error that names the track's title.
        assertEquals(2, service.retryCount);
        assertEquals("Unable to play Remote tone",
                last("ERROR").getStringExtra("com.mivorio.dev722938.app820717.extra.ERROR_MESSAGE"));
    }

    @Test
    public void autoplayTakesThePlaylistItsManagerLoaded() {
        // With no playlist set, PLAY must obtain one through the manager that the extras name.
        service.setPlaylist(null);
        String prefix = "com.mivorio.dev722938.app820717.Audio345608.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD", null, context, Audio345608_PlaylistManager.class);
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, ID)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 0, load, 0))
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        // The service starts the manager's LOAD action by sending the pending intent it was given.
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        // The playlist is stored before the broadcast announces it, so the service finds it when
        // it reacts and plays the requested track 1.
        AudioService.onPlaylistLoaded(playlist);
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertTrue(playlist.isSameAs(service.getPlaylist()));
        assertEquals("File tone", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    private void play(int index) {
        // Plays the track at this index, then idles so preparation and the resulting broadcasts
        // complete.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        idle();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        idle();
    }

    private void finishTrack() {
        // Advances the main looper's clock by one track length, so the shadow player reports
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest recorded broadcast whose action ends with this name, or null if none
     * arrived.
     */
    private Intent last(String name) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith("." + name)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }
}
