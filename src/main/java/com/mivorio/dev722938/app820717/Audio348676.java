package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348676 extends AudioActivity {

    public Audio348676() {
        super(R.string.Audio348676_activity_title, R.layout.audio_list_row_audio348676,
                R.array.Audio348676_track_files, R.array.Audio348676_track_titles,
                R.array.Audio348676_track_descriptions, R.array.Audio348676_track_types,
                "Audio348676/playlist_14", Audio348676_PlaylistManager.class,
                Audio348676_PlaylistManager.getActionPrefix());
    }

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
        return new Audio348676$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348676$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348676$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348676$19(this);
    }
}
