package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio348599Test {

    private ScreenHarness harness;
    private Audio348599 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        harness = new ScreenHarness();
        screen = (Audio348599) harness.open("Audio 348599");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() throws Exception {
        assertEquals(Arrays.asList("Tone 348599", "Downloadable tone 348599", "Station stream"),
                ScreenHarness.rowTitles(screen));
        ScreenHarness.row(screen, 0).performClick();
        harness.run();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone 348599", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsTrackInfoOfAnAssetAndOfALiveStream() throws Exception {
        harness.chooseFromContextMenu(screen, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        screen.removeDialog(2);

        harness.tuneStream(screen, 2);
        harness.chooseFromContextMenu(screen, 2, 6);
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Evening tone"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains("Listeners: 3 (4 unique)"));
    }

    @Test
    public void aLinkWithATrackPlaysItOnAStoppedService() throws Exception {
        Robolectric.buildActivity(Audio348599.class,
                new Intent(harness.app, Audio348599.class).putExtra("AutoPlayTrack", 0)).setup();
        harness.run();
        assertTrue(harness.audioService.isPlaying());
    }
}
