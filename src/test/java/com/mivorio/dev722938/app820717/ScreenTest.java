package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;

/**
 * The full screens other than Audio345608 (Audio345608Test), each opened from the launcher:
 * its tracks, a tap that plays, and track info for an asset and for a live stream. Four of them
 * show no tags for an asset.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"348016", true}, {"348316", true}, {"348335", false},
                {"348364", false}, {"348391", true}, {"348599", true}, {"349929", true},
                {"354062", false}, {"354098", false}});
    }

    private final String id;
    private final boolean showsTags;
    private ScreenHarness harness;
    private Activity screen;

    public ScreenTest(String id, boolean showsTags) {
        this.id = id;
        this.showsTags = showsTags;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        harness = new ScreenHarness();
        screen = harness.open("Audio " + id);
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void listsItsTracksPlaysOneAndShowsTrackInfo() throws Exception {
        assertEquals(Arrays.asList("Tone " + id, "Downloadable tone " + id, "Station stream"),
                ScreenHarness.rowTitles(screen));
        assertTrue(screen.getFileStreamPath("Audio" + id + "_playlist.json").exists());
        // The bound cache service was asked to merge a cache file, which is not there yet.
        SharedPreferences cache = screen.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        assertTrue(cache.getBoolean("notfound_audio_cache.dat", false)
                || cache.getBoolean("notfound_Audio" + id + "_cache.dat", false));

        harness.playFirstTrack(screen, "Tone " + id);
        screen = harness.stopAndRotate(screen);

        harness.chooseFromContextMenu(screen, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone " + id, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        if (showsTags) {
            assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        } else {
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        }
        // Robolectric prepares a managed dialog only when it creates it: remove it, as if closed.
        screen.removeDialog(2);

        harness.showStreamInfo(screen, 2);
    }
}
