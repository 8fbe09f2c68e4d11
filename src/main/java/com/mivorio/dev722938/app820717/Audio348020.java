/*
 * Sets up one AudioActivity screen by passing the base constructor its title, its row layout,
 * arrays of track files, titles, descriptions and types, a playlist path,
 * Audio348020_PlaylistManager and that manager's action prefix. The playlist pair and the status
 * read delegate to static methods of the manager. The four factory overrides return new helpers
 * that hold this activity, and every helper except the error toast also holds one AudioItem. The
 * stream callback sends results to showTrackInfo. The listener and fallback swap
 * DIALOG_GETTING_TRACK_INFO for DIALOG_TRACK_INFO after writing the info fields, using the item's
 * uri as the location, and the error helper swaps it for a toast.
 */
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
        // Static getter paired with setCurrentPlaylist below; neither one reads or writes fields
        // of this activity.
        return Audio348020_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348020_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // The status read is passed this activity, unlike the two playlist calls, which take no
        // context.
        return Audio348020_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        // A new callback per call ties each result to the item it was requested for, so concurrent
        // requests cannot swap items.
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
     * Passes a download result for item on to its outer object.
     */
    static final class StreamInfoCallback implements Callbacks.Callback
    {
        final Audio348020 outer;
        final AudioItem item;

        StreamInfoCallback(final Audio348020 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(final ShoutcastInfo result) {
            Audio348020.showTrackInfo(this.outer, this.item, result);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Any code other than -3 or -1 is ignored and errorMessage keeps its previous value.
            if (code == -3 || code == -1) {
                this.outer.errorMessage = message;
            }
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener
    {
        final Audio348020 outer;
        final AudioItem item;

        TrackInfoReceiver(final Audio348020 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fills the track fields for item from the received info and shows dialog 2 in place of
         * dialog 3. Missing info sets artist, album and genre to empty strings, so no values remain
         * from an earlier track.
         */
        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348020.resetTrackInfo(this.outer);
            this.outer.infoTitle = this.item.title;
            if (trackInfo != null) {
                // Values from a non-null trackInfo are copied as they are, so a null field there
                // stays null, while a null trackInfo gives empty strings.
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            }
            else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            this.outer.infoComment = "";
            // The item's uri, not its description, goes to infoLocation; infoDescription is never
            // assigned here, so it keeps whatever resetTrackInfo left.
            this.outer.infoLocation = this.item.uri;
            Audio348020.updateTrackInfoViews(this.outer);
            // Set before prepareTrackInfoDialog and showDialog(2) run.
            this.outer.trackInfoReady = true;
            Audio348020.prepareTrackInfoDialog(this.outer);
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTrackInfoFallback implements Runnable
    {
        final Audio348020 outer;
        final AudioItem item;

        NoTrackInfoFallback(final Audio348020 outer, final AudioItem item) {
            super();
            this.outer = outer;
            this.item = item;
        }

        /**
         * Runs when no track info is available. Only title and uri come from item, the other fields
         * are blanked, and dialog 2 still opens.
         */
        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348020.resetTrackInfo(this.outer);
            // Called right after resetTrackInfo and before any info field is written, so any field
            // it reads still holds what resetTrackInfo left, not this item's values.
            Audio348020.prepareTrackInfoDialog(this.outer);
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoLocation = this.item.uri;
            Audio348020.updateTrackInfoViews(this.outer);
            // The flag goes up only after the views are refreshed and just before the dialog
            // opens.
            this.outer.trackInfoReady = true;
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast implements Runnable
    {
        final Audio348020 outer;

        TrackInfoErrorToast(final Audio348020 outer) {
            super();
            this.outer = outer;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The 1 is Toast.LENGTH_LONG; only the progress dialog is removed, and no info field
            // or flag changes.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
