/*
 * Robolectric tests that drive the Audio345608 screen through ScreenHarness. Before each test the
 * screen is opened as if from the launcher, and afterwards the harness is closed. The tests cover
 * the track list, the saved playlist file, the ad container and the cache-merge request. They also
 * cover playback controls across a stop and rotation, the Up button, the context menu's
 * track-info, ringtone and share choices, and the shuffle and repeat indicators kept in
 * preferences.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio345608Test {

    private ScreenHarness harness;
    private Audio345608 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        harness = new ScreenHarness();
        // The screen is found by its launcher label and cast to the activity class that label
        // opens.
        screen = (Audio345608) harness.open("Audio 345608");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() throws Exception {
        assertEquals(Arrays.asList("Tone 345608", "Downloadable tone 345608", "Station stream"),
                ScreenHarness.rowTitles(screen));
        assertTrue(screen.getFileStreamPath("Audio345608_playlist.json").exists());
        // Exactly one view must have been placed in the ad container.
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // The bound cache service was asked to merge the shared cache file, which is not there yet.
        assertTrue(screen.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_audio_cache.dat", false));

        harness.playFirstTrack(screen, "Tone 345608");
        // While a track plays, the play button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        // Pending work is run before the audio service's state is checked, so the pause has
        // reached it.
        harness.run();
        assertTrue(harness.audioService.isPaused());
        // Stopping and rotating yields a new activity instance, so screen is replaced and later
        // steps act on the new one.
        screen = (Audio345608) harness.stopAndRotate(screen);

        // The Up button must start MainActivity.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStream() throws Exception {
        // Choice 6 on row 0 opens the track-info dialog, filled from the asset's tags.
        harness.chooseFromContextMenu(screen, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // Robolectric prepares a managed dialog only when it creates it: remove it, as if closed.
        screen.removeDialog(2);

        // Row 2 is the live station, whose info comes from its stream status.
        harness.showStreamInfo(screen, 2);
    }

    @Test
    public void setsARingtoneAndSharesATrack() throws Exception {
        // A fake media provider is registered under the "media" authority, so the MediaStore
        // insert in SetRingtoneService returns a uri.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Choice 1 on the live stream row is refused with a toast, because a stream cannot be
        // copied to a file.
        harness.chooseFromContextMenu(screen, 2, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        harness.chooseFromContextMenu(screen, 0, 1);
        // For the asset row, the ringtone is copied and made the default.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Choice 4 shares the track as a SEND intent whose text names it.
        harness.chooseFromContextMenu(screen, 0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone 345608", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() {
        // Each indicator tap toasts the new mode.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());

        // The modes live in the AudioActivity preferences file and are stored by constant name.
        android.content.SharedPreferences prefs = screen.getSharedPreferences(
                "com.mivorio.dev722938.app820717.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // No track has been played in this test, so there is no current track to go to.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
