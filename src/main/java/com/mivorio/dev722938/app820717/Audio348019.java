package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348019 extends AudioActivity {

    public Audio348019() {
        super(R.string.Audio348019_activity_title, R.layout.audio_list_row_audio348019,
                R.array.Audio348019_track_files, R.array.Audio348019_track_titles,
                R.array.Audio348019_track_descriptions, R.array.Audio348019_track_types,
                "Audio348019/playlist_3", Audio348019_PlaylistManager.class,
                Audio348019_PlaylistManager.getPrefsName());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348019_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348019_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348019_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio348019$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348019$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348019$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348019$19(this);
    }
}
