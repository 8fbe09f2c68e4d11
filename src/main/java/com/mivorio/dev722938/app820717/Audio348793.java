package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348793 extends AudioActivity {

    public Audio348793() {
        super(R.string.Audio348793_activity_title, R.layout.audio_list_row_audio348793,
                R.array.Audio348793_track_files, R.array.Audio348793_track_titles,
                R.array.Audio348793_track_descriptions, R.array.Audio348793_track_types,
                "Audio348793/playlist_16", Audio348793_PlaylistManager.class,
                Audio348793_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348793_PlaylistManager.getCachedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348793_PlaylistManager.setCachedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348793_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio348793$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348793$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348793$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348793$19(this);
    }
}
