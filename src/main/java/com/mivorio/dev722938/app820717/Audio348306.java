package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348306 extends AudioActivity {

    public Audio348306() {
        super(R.string.Audio348306_activity_title, R.layout.audio_list_row_audio348306,
                R.array.Audio348306_track_files, R.array.Audio348306_track_titles,
                R.array.Audio348306_track_descriptions, R.array.Audio348306_track_types,
                "Audio348306/playlist_5", Audio348306_PlaylistManager.class,
                Audio348306_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio348306_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348306_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio348306_PlaylistManager.getStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio348306$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio348306$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio348306$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio348306$19(this);
    }
}
