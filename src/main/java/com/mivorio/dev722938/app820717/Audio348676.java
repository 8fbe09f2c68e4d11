/*
 * Sets up one AudioActivity screen by passing its title string, row layout, four track arrays, a
 * playlist path, Audio348676_PlaylistManager and that manager's action prefix to the superclass
 * constructor. The playlist get, set and status overrides delegate to static methods of that
 * manager. The four factory overrides give the base class helpers bound to this activity.
 * StreamInfoCallback forwards a download result to showTrackInfo or stores an error message.
 * TrackInfoReceiver and NoTrackInfoFallback remove DIALOG_GETTING_TRACK_INFO, refill the
 * activity's shared info fields and show DIALOG_TRACK_INFO, while TrackInfoErrorToast removes
 * DIALOG_GETTING_TRACK_INFO and shows a toast.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348676 extends AudioActivity {

    /**
     * Takes no arguments, so the resources, playlist path and manager class are fixed for this
     * screen. getActionPrefix is a static call evaluated as an argument before the superclass
     * constructor runs.
     */
    public Audio348676() {
        super(R.string.Audio348676_activity_title, R.layout.audio_list_row_audio348676,
                R.array.Audio348676_track_files, R.array.Audio348676_track_titles,
                R.array.Audio348676_track_descriptions, R.array.Audio348676_track_types,
                "Audio348676/playlist_14", Audio348676_PlaylistManager.class,
                Audio348676_PlaylistManager.getActionPrefix());
    }

    /**
     * These three overrides let the base class read and replace the playlist, and read the status,
     * through Audio348676_PlaylistManager. readStatus receives this activity as its argument.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348676_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348676_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348676_PlaylistManager.readStatus(this);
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
     * Holds the item next to the activity so showTrackInfo receives the item the request was made
     * for.
     */
    static final class StreamInfoCallback implements Callbacks.Callback {
        final Audio348676 audio;
        final AudioItem item;

        StreamInfoCallback(Audio348676 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            Audio348676.showTrackInfo(this.audio, this.item, shoutcastInfo);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 record the failing url. All other codes are ignored.
            if (code == -3 || code == -1)
                    audio.errorMessage = url;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener {
        final Audio348676 audio;
        final AudioItem item;

        TrackInfoReceiver(Audio348676 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348676.resetTrackInfo(audio);
            // infoItemTitle always comes from the item while infoTitle comes from trackInfo, so
            // the two can differ.
            audio.infoItemTitle = item.title;
            // A null trackInfo blanks title, artist and album rather than keeping the earlier values.
            if (trackInfo != null) {
                audio.infoTitle = trackInfo.title;
                audio.infoArtist = trackInfo.artist;
                audio.infoAlbum = trackInfo.album;
            } else {
                audio.infoTitle = "";
                audio.infoArtist = "";
                audio.infoAlbum = "";
            }
            audio.infoComment = "";
            // The description is taken from the item whether or not track info arrived.
            audio.infoDescription = item.description;
            Audio348676.updateTrackInfoViews(audio);
            audio.trackInfoReady = true;
            Audio348676.prepareTrackInfoDialog(audio);
            // All info fields and trackInfoReady are set before showDialog(2), so the dialog shows
            // current values.
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Gives the same field values as onTrackInfo with a null trackInfo, but prepareTrackInfoDialog
     * runs before the fields are filled and before trackInfoReady is true.
     */
    static final class NoTrackInfoFallback implements Runnable {
        final Audio348676 audio;
        final AudioItem item;

        NoTrackInfoFallback(Audio348676 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348676.resetTrackInfo(this.audio);
            Audio348676.prepareTrackInfoDialog(this.audio);
            this.audio.infoItemTitle = this.item.title;
            this.audio.infoTitle = "";
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoComment = "";
            this.audio.infoDescription = this.item.description;
            Audio348676.updateTrackInfoViews(this.audio);
            this.audio.trackInfoReady = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Changes no info field and leaves trackInfoReady as it was; only DIALOG_GETTING_TRACK_INFO is
     * removed and a toast shown.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audio348676 audio;

        TrackInfoErrorToast(Audio348676 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
