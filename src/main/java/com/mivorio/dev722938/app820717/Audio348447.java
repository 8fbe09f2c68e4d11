package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348447 extends AudioActivity {

    public Audio348447() {
        super(R.string.Audio348447_activity_title, R.layout.audio_list_row_audio348447,
                R.array.Audio348447_track_files, R.array.Audio348447_track_titles,
                R.array.Audio348447_track_descriptions, R.array.Audio348447_track_types,
                "Audio348447/playlist_10", Audio348447_PlaylistManager.class,
                Audio348447_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348447_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348447_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348447_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio348447$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348447$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348447$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348447$19(this);
    }
}
