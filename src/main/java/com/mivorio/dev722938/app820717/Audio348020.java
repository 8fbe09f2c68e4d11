package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348020 extends AudioActivity {

    public Audio348020() {
        super(R.string.Audio348020_activity_title, R.layout.audio_list_row_audio348020,
                R.array.Audio348020_track_files, R.array.Audio348020_track_titles,
                R.array.Audio348020_track_descriptions, R.array.Audio348020_track_types,
                "Audio348020/playlist_4", Audio348020_PlaylistManager.class,
                Audio348020_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348020_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348020_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348020_PlaylistManager.readStatus(this);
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

    /**
     * Passes a download result for item_p on to its outer object.
     */
    static final class StreamInfoCallback implements Callbacks.Callback
            {
        final Audio348020 outer_p;
        final AudioItem item_p;

        StreamInfoCallback(final Audio348020 outer, final AudioItem item_p) {
            super();
            this.outer_p = outer;
            this.item_p = item_p;
        }

        @Override
        public final void onResult(final ShoutcastInfo result) {
            Audio348020.showTrackInfo(this.outer_p, this.item_p, result);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only codes -3 and -1 keep their message; any other error is dropped here.
            if (code == -3 || code == -1) {
                this.outer_p.errorMessage = message;
            }
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener
            {
        final Audio348020 outer_p;
        final AudioItem item_p;

        TrackInfoReceiver(final Audio348020 outer, final AudioItem item_p) {
            super();
            this.outer_p = outer;
            this.item_p = item_p;
        }

        /**
         * Fills the track fields for item_p from the received info and shows dialog 2 in place of
         * dialog 3. Missing info sets artist, album and genre to empty strings, so no values remain
         * from an earlier track.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.outer_p.removeDialog(3);
            Audio348020.resetTrackInfo(this.outer_p);
            this.outer_p.infoTitle = this.item_p.title;
            if (trackInfo != null) {
                this.outer_p.infoArtist = trackInfo.artist;
                this.outer_p.infoAlbum = trackInfo.album;
                this.outer_p.infoGenre = trackInfo.genre;
            }
            else {
                this.outer_p.infoArtist = "";
                this.outer_p.infoAlbum = "";
                this.outer_p.infoGenre = "";
            }
            this.outer_p.infoComment = "";
            this.outer_p.infoLocation = this.item_p.uri;
            Audio348020.updateTrackInfoViews(this.outer_p);
            // Set before prepareTrackInfoDialog and showDialog(2) run.
            this.outer_p.trackInfoReady = true;
            Audio348020.prepareTrackInfoDialog(this.outer_p);
            this.outer_p.showDialog(2);
        }
    }

    static final class NoTrackInfoFallback implements Runnable
            {
        final Audio348020 outer_p;
        final AudioItem item_p;

        NoTrackInfoFallback(final Audio348020 outer, final AudioItem item_p) {
            super();
            this.outer_p = outer;
            this.item_p = item_p;
        }

        /**
         * Runs when no track info is available. Only title and uri come from item_p, the other fields
         * are blanked, and dialog 2 still opens.
         */
        @Override
        public final void run() {
            this.outer_p.removeDialog(3);
            Audio348020.resetTrackInfo(this.outer_p);
            Audio348020.prepareTrackInfoDialog(this.outer_p);
            this.outer_p.infoTitle = this.item_p.title;
            this.outer_p.infoArtist = "";
            this.outer_p.infoAlbum = "";
            this.outer_p.infoGenre = "";
            this.outer_p.infoComment = "";
            this.outer_p.infoLocation = this.item_p.uri;
            Audio348020.updateTrackInfoViews(this.outer_p);
            this.outer_p.trackInfoReady = true;
            this.outer_p.showDialog(2);
        }
    }

    static final class TrackInfoErrorToast implements Runnable
            {
        final Audio348020 outer_p;

        TrackInfoErrorToast(final Audio348020 outer) {
            super();
            this.outer_p = outer;
        }

        @Override
        public final void run() {
            this.outer_p.removeDialog(3);
            // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is closed first.
            Toast.makeText(this.outer_p, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
