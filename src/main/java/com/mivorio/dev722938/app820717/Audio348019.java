package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348019 extends AudioActivity {

    public Audio348019() {
        super(R.string.Audio348019_activity_title, R.layout.audio_list_row_audio348019,
                R.array.Audio348019_track_files, R.array.Audio348019_track_titles,
                R.array.Audio348019_track_descriptions, R.array.Audio348019_track_types,
                "Audio348019/playlist_3", Audio348019_PlaylistManager.class,
                Audio348019_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348019_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348019_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348019_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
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

    // Receives the result of a Shoutcast info request for an audio item
    static final class StreamInfoCallback implements Callbacks.Callback {
        final Audio348019 outer;
        final AudioItem item;

        StreamInfoCallback(Audio348019 audio348019, AudioItem audioItem) {
            outer = audio348019;
            item = audioItem;
        }

        @Override
        public final void onResult(final ShoutcastInfo si) {
            // The item captured when the request was made is passed, not any later selection.
            Audio348019.showTrackInfo(outer, item, si);
        }

        // Keeps the response text for error codes -3 and -1
        @Override
        public final void onError(final String html, int errorCode) {
            // Any other error code is ignored and errorMessage is left as it was.
            if (errorCode == -3
                    || errorCode == -1) {
                outer.errorMessage = html;
            }
        }

    }

    // Display track information fetched from remote audio server
    static final class TrackInfoReceiver implements TrackInfoListener {
        final Audio348019 outer;
        final AudioItem item;

        TrackInfoReceiver(Audio348019 audio348019, AudioItem audioItem) {
            outer = audio348019;
            item = audioItem;
        }

        // Display remote track info
        @Override
        public final void onTrackInfo(final TrackInfo ti) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348019.resetTrackInfo(outer);
            // Display any remote track info as well as Shoutcast data
            // where possible
            outer.infoTitle = item.title;
            // With no remote info, artist, album and year are set to empty strings so values from an
            // earlier track do not show.
            if (ti != null) {
                outer.infoArtist = ti.artist;
                outer.infoAlbum = ti.album;
                outer.infoYear = ti.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            // The Shoutcast text is reset before updateTrackInfoViews runs, so no text from an
            // earlier track carries over.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audio348019.updateTrackInfoViews(outer);
            // Display track info dialog
            outer.trackInfoReady = true;
            Audio348019.prepareTrackInfoDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Used when no track info is found: dialog 2 shows only the item's own title and description.
     */
    static final class NoTrackInfoFallback implements Runnable {
        final Audio348019 outer;
        final AudioItem item;

        NoTrackInfoFallback(Audio348019 audio348019, AudioItem audioItem) {
            outer = audio348019;
            item = audioItem;
        }
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348019.resetTrackInfo(outer);
            Audio348019.prepareTrackInfoDialog(outer);
            // Could not find track info for the selected track
            // so display whatever information the audio item has
            outer.infoTitle = item.title;
            // Fields are emptied so values from an earlier track are not shown.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audio348019.updateTrackInfoViews(outer);
            outer.trackInfoReady = true;
            // Display track info dialog
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when no track info is available: removes dialog 3 and shows a long toast instead of the
     * track-info dialog.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audio348019 outer;

        TrackInfoErrorToast(Audio348019 audio348019) {
            outer = audio348019;
        }
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Could not find track info for the selected track
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
