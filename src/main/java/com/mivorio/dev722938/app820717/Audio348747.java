package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348747 extends AudioActivity {

    public Audio348747() {
        super(R.string.Audio348747_activity_title, R.layout.audio_list_row_audio348747,
                R.array.Audio348747_track_files, R.array.Audio348747_track_titles,
                R.array.Audio348747_track_descriptions, R.array.Audio348747_track_types,
                "Audio348747/playlist_15", Audio348747_PlaylistManager.class,
                Audio348747_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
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
        return new Audio348747$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348747$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348747$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348747$19(this);
    }
}
