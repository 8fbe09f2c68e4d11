package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The screens that go through AudioActivity, each opened from the launcher with its own
 * manager and track-info helpers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioActivityTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> ids() {
        List<Object[]> ids = new ArrayList<>();
        for (String id : new String[]{"346109", "348019", "348020", "348306", "348447", "348640", "348658",
                "348676", "348747", "348793", "354063", "354080"}) {
            ids.add(new Object[]{id});
        }
        return ids;
    }

    private final String id;
    private ScreenHarness harness;
    private AudioActivity screen;

    public AudioActivityTest(String id) {
        this.id = id;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        harness = new ScreenHarness();
        screen = (AudioActivity) harness.open("Audio " + id);
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void listsItsTracksPlaysOneAndShowsTrackInfo() throws Exception {
        assertEquals(Arrays.asList("Tone " + id, "Downloadable tone " + id, "Station stream"),
                ScreenHarness.rowTitles(screen));

        harness.playFirstTrack(screen, "Tone " + id);
        // The toolbar theme's text colour, white, on the primary colour.
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());

        harness.chooseFromContextMenu(screen, 0, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Mivorio", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // With no title tag, the item's own title.
        assertEquals("Tone " + id, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Four screens show the item's address under its own heading, and no description.
        boolean address = Arrays.asList("348020", "348658", "348747", "354080").contains(id);
        assertEquals(address ? "tone.ogg" : "", ((TextView) info.findViewById(R.id.location_text)).getText().toString());
        assertEquals(address ? View.VISIBLE : View.GONE, info.findViewById(R.id.location_heading).getVisibility());
        assertEquals(address ? View.GONE : View.VISIBLE, info.findViewById(R.id.description_heading).getVisibility());
        // Robolectric prepares a managed dialog only when it creates it: remove it, as if closed.
        screen.removeDialog(2);

        // Two screens show the tags' title when there is one.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Evening");
        harness.chooseFromContextMenu(screen, 0, 6);
        info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("348676", "348793").contains(id) ? "Evening" : "Tone " + id,
                ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        screen.removeDialog(2);

        harness.showStreamInfo(screen, 2);
        screen.removeDialog(2);

        // A station that can't be reached leaves the item's own info.
        ScreenHarness.item(screen, 2).uri = "http://localhost:1/stream";
        harness.chooseFromContextMenu(screen, 2, 6);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Station stream", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        screen.removeDialog(2);

        // An asset that can't be opened shows what the item itself holds.
        ScreenHarness.item(screen, 0).uri = "missing.ogg";
        harness.chooseFromContextMenu(screen, 0, 6);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Tone " + id, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

        // With no track, the lookup ends in a toast.
        screen.showDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
        harness.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
