package com.mivorio.dev722938.app820717;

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
        return new Audio348020$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348020$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348020$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348020$19(this);
    }
}
