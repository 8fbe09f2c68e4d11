/*
 * Checks the branches where a single screen behaves unlike the rest, each opened through a fresh
 * ScreenHarness that is closed after the test.
 */
package com.mivorio.dev722938.app820717;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Branches where a full screen differs from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBranchesTest {

    private ScreenHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void audio348016EndsALookupWithoutAnItemInAToast() throws Exception {
        Activity screen = harness.open("Audio 348016");
        // Shows the screen's dialog with id 3 and runs what that starts. The test expects the
        // lookup to end in the unable-to-get-track-info toast.
        screen.showDialog(3);
        harness.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio354098SaysSoWhenTheStationCannotBeReached() throws Exception {
        Activity screen = harness.open("Audio 354098");
        harness.tuneStream(screen, 2);
        // The station is stopped after the track is pointed at it, so the info request on track 2
        // cannot connect. The toast then reports a track info error.
        harness.station.stop(0);
        harness.chooseFromContextMenu(screen, 2, 6);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Track info error: "));
    }

    @Test
    public void audio348599PlaysALinkedTrackOnAStoppedService() throws Exception {
        harness.open("Audio 348599");
        // A second instance of the screen is launched while the service is stopped, with
        // AutoPlayTrack naming track 0. Running its started services must leave the service
        // playing.
        ActivityController<Audio348599> linked = Robolectric.buildActivity(Audio348599.class,
                new Intent(harness.app, Audio348599.class).putExtra("AutoPlayTrack", 0)).setup();
        harness.run();
        assertTrue(harness.audioService.isPlaying());
        // The linked screen is destroyed here, because the harness closes only the screen it
        // opened.
        linked.pause().stop().destroy();
    }
}
