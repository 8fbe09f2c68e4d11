/*
 * Configures one AudioActivity screen. The constructor gives the base class its title, row layout,
 * four track resource arrays, a playlist path, and Audio346109_PlaylistManager with its action
 * prefix. Playlist reads, playlist writes and the status read all go through static methods of
 * that manager. Each factory override returns a new helper bound to this activity, and every
 * helper except the error toast is also bound to one AudioItem. The stream callback passes results
 * to showTrackInfo and keeps some error messages. The listener and fallback remove
 * DIALOG_GETTING_TRACK_INFO, refill the info fields, set trackInfoReady and open
 * DIALOG_TRACK_INFO, while the error helper replaces the progress dialog with a toast.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio346109 extends AudioActivity {

    public Audio346109() {
        super(R.string.Audio346109_activity_title, R.layout.audio_list_row_audio346109,
                R.array.Audio346109_track_files, R.array.Audio346109_track_titles,
                R.array.Audio346109_track_descriptions, R.array.Audio346109_track_types,
                "Audio346109/playlist_1", Audio346109_PlaylistManager.class,
                Audio346109_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The manager's getter takes no argument, so the result cannot depend on which instance of
        // this screen asks.
        return Audio346109_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio346109_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio346109_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        // Each call builds a new callback, so a result is always applied with the item it was
        // requested for, even if several requests are in flight.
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
     * Download callback tied to one item; the result is passed with that item to showTrackInfo.
     */
    static final class StreamInfoCallback implements Callbacks.Callback {
        final Audio346109 outer;
        final AudioItem item;

        StreamInfoCallback(Audio346109 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            Audio346109.showTrackInfo(outer, item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 store the message; any other code leaves errorMessage unchanged
            // and nothing is shown from here.
            if (code == -3 || code == -1) {
                outer.errorMessage = message;
            }
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener {
        final Audio346109 outer;
        final AudioItem item;

        TrackInfoReceiver(Audio346109 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Runs before every assignment below, so this item's values overwrite whatever it
            // sets.
            Audio346109.resetTrackInfo(outer);
            outer.infoTitle = item.title;
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            // Nothing from trackInfo fills the comment, so infoComment ends empty on both
            // branches.
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audio346109.updateTrackInfoViews(outer);
            // Set only after every field is filled, before prepareTrackInfoDialog and showDialog(2) run.
            outer.trackInfoReady = true;
            Audio346109.prepareTrackInfoDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTrackInfoFallback implements Runnable {
        final Audio346109 outer;
        final AudioItem item;

        NoTrackInfoFallback(Audio346109 audio, AudioItem item) {
            outer = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio346109.resetTrackInfo(outer);
            // Unlike the listener, prepareTrackInfoDialog runs here before the fields and trackInfoReady are set.
            Audio346109.prepareTrackInfoDialog(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            // The views are refreshed with the item's title and description and with blank artist,
            // album, genre and comment.
            Audio346109.updateTrackInfoViews(outer);
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast implements Runnable {
        final Audio346109 outer;

        TrackInfoErrorToast(Audio346109 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The 1 is Toast.LENGTH_LONG; the info fields and trackInfoReady are left untouched on
            // this path.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
