package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio346109 extends AudioActivity {

    public Audio346109() {
        super(R.string.Audio346109_activity_title, R.layout.audio_list_row_audio346109,
                R.array.Audio346109_track_files, R.array.Audio346109_track_titles,
                R.array.Audio346109_track_descriptions, R.array.Audio346109_track_types,
                "Audio346109/playlist_1", Audio346109_PlaylistManager.class,
                Audio346109_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio346109_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio346109_PlaylistManager.setSharedPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio346109_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio346109$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio346109$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio346109$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio346109$19(this);
    }
}
