package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio354062Test {

    private ScreenHarness harness;
    private Audio354062 screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        harness = new ScreenHarness();
        screen = (Audio354062) harness.open("Audio 354062");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void listsItsTracksAndPlaysATappedOne() throws Exception {
        assertEquals(Arrays.asList("Tone 354062", "Downloadable tone 354062", "Station stream"),
                ScreenHarness.rowTitles(screen));
        ScreenHarness.row(screen, 0).performClick();
        harness.run();
        assertTrue(harness.audioService.isPlaying());
        assertEquals("Tone 354062", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void showsAnAssetWithoutItsTagsAndALiveStreamsStatus() throws Exception {
        harness.chooseFromContextMenu(screen, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone 354062", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        screen.removeDialog(2);

        harness.tuneStream(screen, 2);
        harness.chooseFromContextMenu(screen, 2, 6);
        info = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Evening tone"));
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains("Listeners: 3 (4 unique)"));
    }
}
