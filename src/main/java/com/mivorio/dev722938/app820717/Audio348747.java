/*
 * Audio screen that gives AudioActivity its resources and playlist manager, and builds the objects
 * AudioActivity runs when track info is asked for. Each factory method wraps this screen, and
 * where needed one AudioItem, in a small static class that reaches back through its outer field. A
 * SHOUTcast result goes through StreamInfoCallback to showTrackInfo. TrackInfoReceiver and
 * NoTrackInfoFallback close the progress dialog, fill the info fields and open DIALOG_TRACK_INFO.
 * TrackInfoErrorToast closes that dialog and shows a toast instead.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348747 extends AudioActivity {

    public Audio348747() {
        // getActionPrefix runs before this instance exists, inside the super call, so it has to be
        // a static method of the manager class.
        super(R.string.Audio348747_activity_title, R.layout.audio_list_row_audio348747,
                R.array.Audio348747_track_files, R.array.Audio348747_track_titles,
                R.array.Audio348747_track_descriptions, R.array.Audio348747_track_types,
                "Audio348747/playlist_15", Audio348747_PlaylistManager.class,
                Audio348747_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The playlist is read and written through the manager's static methods, not through a
        // field of this screen.
        return Audio348747_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348747_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348747_PlaylistManager.getStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        // Each request gets its own callback bound to its item, so a late result reports on the
        // track it was asked for.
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
     * Listener tied to one item: finished downloads are handed to showTrackInfo together with that item.
     */
    static final class StreamInfoCallback
            implements Callbacks.Callback {

        final Audio348747 outer;
        final AudioItem item;

        StreamInfoCallback(Audio348747 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            // showTrackInfo is static and takes the screen explicitly, because this nested class
            // is static and has no implicit outer reference.
            Audio348747.showTrackInfo(outer, item, result);
        }

        /**
         * Per Callbacks, the first argument is the status page's reply text for -1 (fewer than
         * seven comma fields) and -3 (a number that fails to parse); for -2, a failed fetch, it is
         * an exception message, and that is dropped here.
         */
        @Override
        public final void onError(String url, int result) {
            // Keep the URL for the failure codes -3 and -1
            if (result == -3 || result == -1) {
                // Other result codes leave errorMessage unchanged.
                outer.errorMessage = url;
            }
        }
    }

    static final class TrackInfoReceiver
            implements TrackInfoListener {

        final Audio348747 outer;
        final AudioItem item;

        TrackInfoReceiver(Audio348747 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            // The progress dialog goes first, and resetTrackInfo clears the previous track's
            // values before this item's are written.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348747.resetTrackInfo(outer);
            outer.infoTitle = item.title;
            // A null result still opens the dialog, with empty artist, album and genre.
            if (result != null) {
                outer.infoArtist = result.artist;
                outer.infoAlbum = result.album;
                outer.infoGenre = result.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            outer.infoComment = "";
            outer.infoLocation = item.uri;
            Audio348747.updateTrackInfoViews(outer);
            // The flag is set before prepareTrackInfoDialog, so that call sees it true and the
            // fields already filled.
            outer.trackInfoReady = true;
            Audio348747.prepareTrackInfoDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTrackInfoFallback
            implements Runnable {

        final Audio348747 outer;
        final AudioItem item;

        NoTrackInfoFallback(Audio348747 audio, AudioItem item) {
            this.outer = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Same fields as in Audio348747$17, but here prepareTrackInfoDialog runs before trackInfoReady is
            // set true.
            Audio348747.resetTrackInfo(outer);
            Audio348747.prepareTrackInfoDialog(outer);
            // Only title and location come from the item; every other field is blank.
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoLocation = item.uri;
            Audio348747.updateTrackInfoViews(outer);
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast
            implements Runnable {

        final Audio348747 outer;

        TrackInfoErrorToast(Audio348747 audio) {
            this.outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // No info dialog opens here, and the info fields keep whatever values they held.
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
