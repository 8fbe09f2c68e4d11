package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348658 extends AudioActivity {

    public Audio348658() {
        super(R.string.Audio348658_activity_title, R.layout.audio_list_row_audio348658,
                R.array.Audio348658_track_files, R.array.Audio348658_track_titles,
                R.array.Audio348658_track_descriptions, R.array.Audio348658_track_types,
                "Audio348658/playlist_13", Audio348658_PlaylistManager.class,
                Audio348658_PlaylistManager.getPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348658_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348658_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348658_PlaylistManager.getStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio348658$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348658$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348658$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348658$19(this);
    }
}
