/*
 * Configures one AudioActivity screen. The constructor gives the base class its title, row layout,
 * four track resource arrays, a playlist path, Audio348640_PlaylistManager, and a prefix from that
 * manager's getPrefix. Playlist get and set and the status read delegate to the manager's static
 * methods. The four factory overrides build new helpers that keep this activity in a field named
 * audio, and every helper except the error toast also keeps one AudioItem. The listener and
 * fallback write title, artist, album, genre, comment and description into the activity's info
 * fields, set trackInfoReady and open DIALOG_TRACK_INFO once DIALOG_GETTING_TRACK_INFO is removed.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348640 extends AudioActivity {

    public Audio348640() {
        // The manager's prefix comes from getPrefix and is the last argument to the base
        // constructor.
        super(R.string.Audio348640_activity_title, R.layout.audio_list_row_audio348640,
                R.array.Audio348640_track_files, R.array.Audio348640_track_titles,
                R.array.Audio348640_track_descriptions, R.array.Audio348640_track_types,
                "Audio348640/playlist_12", Audio348640_PlaylistManager.class,
                Audio348640_PlaylistManager.getPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // The static getter takes no argument, so the playlist it returns does not depend on this
        // instance.
        return Audio348640_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348640_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // Only the status read is passed this activity as a context.
        return Audio348640_PlaylistManager.readStatus(this);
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

    static final class StreamInfoCallback implements Callbacks.Callback {

        final Audio348640 audio;
        final AudioItem item;

        StreamInfoCallback(Audio348640 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info) {
            // The result is forwarded together with the item bound at construction, so each
            // request keeps its own item.
            Audio348640.showTrackInfo(audio, item, info);
        }

        @Override
        public final void onError(String msg, int code) {
            // Other codes are ignored, leaving errorMessage with its previous text.
            if (code == -3 || code == -1) {
                // Save error message
                audio.errorMessage = msg;
            }
        }

    }

    static final class TrackInfoReceiver implements TrackInfoListener {

        final Audio348640 audio;
        final AudioItem item;

        TrackInfoReceiver(Audio348640 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Runs before the assignments below, so this item's values replace whatever it sets.
            Audio348640.resetTrackInfo(audio);
            audio.infoTitle = item.title;
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                // Copied without null checks, so a null field in a non-null info stays null, while
                // a null info gives empty strings.
                audio.infoGenre = info.genre;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoGenre = "";
            }
            // Nothing from info fills the comment, so it ends empty on both branches.
            audio.infoComment = "";
            audio.infoDescription = item.description;

            Audio348640.updateTrackInfoViews(audio);

            // Set before prepareTrackInfoDialog and showDialog(2) run.
            audio.trackInfoReady = true;

            Audio348640.prepareTrackInfoDialog(audio);
            audio.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class NoTrackInfoFallback implements Runnable {

        final Audio348640 audio;
        final AudioItem item;

        NoTrackInfoFallback(Audio348640 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Here prepareTrackInfoDialog runs before the info fields are filled.
            Audio348640.resetTrackInfo(audio);
            Audio348640.prepareTrackInfoDialog(audio);

            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
            audio.infoComment = "";
            // Only title and description come from the item; the other four text fields are set to
            // empty strings.
            audio.infoDescription = item.description;

            Audio348640.updateTrackInfoViews(audio);

            audio.trackInfoReady = true;

            audio.showDialog(DIALOG_TRACK_INFO);
        }

    }

    static final class TrackInfoErrorToast implements Runnable {

        final Audio348640 audio;

        TrackInfoErrorToast(Audio348640 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);

            // Only the progress dialog is removed; the info fields and trackInfoReady are not
            // changed here.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
