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
        final Audio346109 this$0;
        final AudioItem val$item;

        StreamInfoCallback(Audio346109 audio, AudioItem item) {
            this$0 = audio;
            val$item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo result) {
            Audio346109.showTrackInfo(this$0, val$item, result);
        }

        @Override
        public final void onError(String message, int code) {
            // Only codes -3 and -1 record the message; any other code is dropped.
            if (code == -3 || code == -1) {
                this$0.errorMessage = message;
            }
        }
    }

    /**
     * Fills the current-track fields from the item and its track info, then shows dialog 2.
     */
    static final class TrackInfoReceiver implements TrackInfoListener {
        final Audio346109 this$0;
        final AudioItem val$item;

        TrackInfoReceiver(Audio346109 audio, AudioItem item) {
            this$0 = audio;
            val$item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this$0.removeDialog(3);
            Audio346109.resetTrackInfo(this$0);
            this$0.infoTitle = val$item.title;
            if (trackInfo != null) {
                this$0.infoArtist = trackInfo.artist;
                this$0.infoAlbum = trackInfo.album;
                this$0.infoGenre = trackInfo.genre;
            } else {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoGenre = "";
            }
            // Comment is always cleared, whether or not track info arrived.
            this$0.infoComment = "";
            this$0.infoDescription = val$item.description;
            Audio346109.updateTrackInfoViews(this$0);
            // Set only after every field is filled, before prepareTrackInfoDialog and showDialog(2) run.
            this$0.trackInfoReady = true;
            Audio346109.prepareTrackInfoDialog(this$0);
            this$0.showDialog(2);
        }
    }

    /**
     * Same fill as the track-info listener but with no track info, so all metadata is blank.
     */
    static final class NoTrackInfoFallback implements Runnable {
        final Audio346109 this$0;
        final AudioItem val$item;

        NoTrackInfoFallback(Audio346109 audio, AudioItem item) {
            this$0 = audio;
            val$item = item;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            Audio346109.resetTrackInfo(this$0);
            // Unlike the listener, prepareTrackInfoDialog runs here before the fields and trackInfoReady are set.
            Audio346109.prepareTrackInfoDialog(this$0);
            this$0.infoTitle = val$item.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
            this$0.infoComment = "";
            this$0.infoDescription = val$item.description;
            Audio346109.updateTrackInfoViews(this$0);
            this$0.trackInfoReady = true;
            this$0.showDialog(2);
        }
    }

    static final class TrackInfoErrorToast implements Runnable {
        final Audio346109 this$0;

        TrackInfoErrorToast(Audio346109 audio) {
            this$0 = audio;
        }

        @Override
        public final void run() {
            this$0.removeDialog(3);
            // 1 equals Toast.LENGTH_LONG.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
