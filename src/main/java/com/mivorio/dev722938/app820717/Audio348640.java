package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348640 extends AudioActivity {

    public Audio348640() {
        super(R.string.Audio348640_activity_title, R.layout.audio_list_row_audio348640,
                R.array.Audio348640_track_files, R.array.Audio348640_track_titles,
                R.array.Audio348640_track_descriptions, R.array.Audio348640_track_types,
                "Audio348640/playlist_12", Audio348640_PlaylistManager.class,
                Audio348640_PlaylistManager.getPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348640_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348640_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348640_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio348640$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348640$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348640$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348640$19(this);
    }
}
