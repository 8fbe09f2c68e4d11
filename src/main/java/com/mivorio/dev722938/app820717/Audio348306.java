/*
 * Configures one AudioActivity screen. The constructor hands the base class its title, row layout,
 * four track resource arrays, a playlist path, and Audio348306_PlaylistManager with its action
 * prefix. The playlist is read and written through the manager's static shared-playlist methods,
 * and status through its getStatus. Each factory override returns a new helper that holds this
 * activity, and every helper except the error toast also holds one AudioItem. The listener and
 * fallback write title, artist, album, year, comment and description into the activity's info
 * fields before opening DIALOG_TRACK_INFO in place of DIALOG_GETTING_TRACK_INFO. The error helper
 * shows a toast instead.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348306 extends AudioActivity {

    public Audio348306() {
        super(R.string.Audio348306_activity_title, R.layout.audio_list_row_audio348306,
                R.array.Audio348306_track_files, R.array.Audio348306_track_titles,
                R.array.Audio348306_track_descriptions, R.array.Audio348306_track_types,
                "Audio348306/playlist_5", Audio348306_PlaylistManager.class,
                Audio348306_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // A static call with no argument, so every instance of this screen gets its playlist from
        // the same place.
        return Audio348306_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348306_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The status getter is given this activity, unlike the static playlist pair above.
        return Audio348306_PlaylistManager.getStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        // Each request gets its own callback, so a result is always paired with the item it was
        // requested for.
        return new StreamInfoCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new NoTrackInfoFallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * Download callbacks tied to one item. Results go to showTrackInfo together with that item.
     */
    static final class StreamInfoCallback implements Callbacks.Callback
    {
        final Audio348306 outer;
        final AudioItem item;

        StreamInfoCallback(Audio348306 audio, AudioItem audioItem)
        {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onResult(ShoutcastInfo result)
        {
            Audio348306.showTrackInfo(outer, item, result);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Keep the message only for the -3 and -1 codes
            if (i == -3 || i == -1)
            {
                outer.errorMessage = s;
            }
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener
    {
        final Audio348306 outer;
        final AudioItem item;

        TrackInfoReceiver(Audio348306 audio, AudioItem audioItem)
        {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348306.resetTrackInfo(outer);
            outer.infoTitle = item.title;
            if (trackInfo != null)
            {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                // Year, not genre, is taken from trackInfo; values are copied without null checks,
                // so a null year inside a non-null trackInfo stays null.
                outer.infoYear = trackInfo.year;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // Comment is cleared on both branches, since nothing from trackInfo fills it.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audio348306.updateTrackInfoViews(outer);
            // Raised after the views update, so it is already true when prepareTrackInfoDialog and
            // showDialog run.
            outer.trackInfoReady = true;
            Audio348306.prepareTrackInfoDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description. prepareTrackInfoDialog is called before the
     * fields are set.
     */
    static final class NoTrackInfoFallback implements Runnable
    {
        final Audio348306 outer;
        final AudioItem item;

        NoTrackInfoFallback(Audio348306 audio, AudioItem audioItem)
        {
            outer = audio;
            item = audioItem;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348306.resetTrackInfo(outer);
            Audio348306.prepareTrackInfoDialog(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            // Views are refreshed with only the item's title and description; artist, album, year
            // and comment are blank strings.
            Audio348306.updateTrackInfoViews(outer);
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast implements Runnable
    {
        final Audio348306 outer;

        TrackInfoErrorToast(Audio348306 audio)
        {
            outer = audio;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The 1 is Toast.LENGTH_LONG; this path changes no info field and leaves
            // trackInfoReady as it was.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
