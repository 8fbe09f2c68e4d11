package com.mivorio.dev722938.app820717;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio354063 extends AudioActivity {

    public Audio354063() {
        super(R.string.Audio354063_activity_title, R.layout.audio_list_row_audio354063,
                R.array.Audio354063_track_files, R.array.Audio354063_track_titles,
                R.array.Audio354063_track_descriptions, R.array.Audio354063_track_types,
                "Audio354063/playlist_19", Audio354063_PlaylistManager.class,
                Audio354063_PlaylistManager.getPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio354063_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio354063_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        return Audio354063_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new Audio354063$16(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audio354063$17(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio354063$18(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new Audio354063$19(this);
    }
}
