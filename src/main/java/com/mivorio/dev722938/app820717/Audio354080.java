/*
 * Connects the shared audio screen to one playlist manager. The constructor hands AudioActivity
 * this screen's title, row layout, four track arrays, playlist key, manager class and the
 * manager's action prefix. Each override either forwards to that manager's static playlist slot
 * and status, or builds this screen's own track-info helper for an item.
 */
package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio354080 extends AudioActivity {

    public Audio354080() {
        // AudioActivity's constructor expects the arrays in the order files, titles, descriptions,
        // types. Swapping two of them would feed the wrong array to the playlist builder and the
        // manager's EXPAND request.
        super(R.string.Audio354080_activity_title, R.layout.audio_list_row_audio354080,
                R.array.Audio354080_track_files, R.array.Audio354080_track_titles,
                R.array.Audio354080_track_descriptions, R.array.Audio354080_track_types,
                "Audio354080/playlist_20", Audio354080_PlaylistManager.class,
                Audio354080_PlaylistManager.getActionPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio354080_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio354080_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio354080_PlaylistManager.getStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new AudioDownloadListener(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new AudioInfoLoadedCallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new AudioShowDialogTask(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new TrackInfoErrorTask(this);
    }
}
