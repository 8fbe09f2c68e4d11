/*
 * Audio screen that gives AudioActivity its title, row layout, track arrays and playlist manager,
 * and supplies the handlers for a track-info request. StreamInfoCallback passes a SHOUTcast result
 * to showTrackInfo and keeps the reply text for parse failures. TrackInfoReceiver and
 * NoTrackInfoFallback close the progress dialog, reset and fill the info fields (title and
 * description from the item) and open DIALOG_TRACK_INFO. TrackInfoErrorToast only closes the
 * progress dialog and shows a long toast.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio354063 extends AudioActivity {

    public Audio354063() {
        // getPrefix is called inside the super call, before the instance exists, so it must be
        // static on the manager class.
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
        // The status comes from the manager's static readStatus, which is handed this screen.
        return Audio354063_PlaylistManager.readStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        return new StreamInfoCallback(this, item);
    }

    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoReceiver(this, item);
    }

    @Override
    protected Runnable createTrackInfoFallback(AudioItem item) {
        return new NoTrackInfoFallback(this, item);
    }

    @Override
    protected Runnable createTrackInfoError() {
        return new TrackInfoErrorToast(this);
    }

    /**
     * A static nested class, so it holds the screen only through its activity field and adds no
     * hidden outer reference.
     */
    static final class StreamInfoCallback implements Callbacks.Callback {
        StreamInfoCallback(Audio354063 audio_354063, AudioItem audioitem)
        {
            super();
            activity = audio_354063;
            item = audioitem;
        }

        @Override
        public final void onError(String msg, int error)
        {
            // For -1 (reply without seven fields) and -3 (a number that does not parse), msg is
            // the reply text; for -2, a failed fetch, it is an exception message and is ignored.
            if(error == -3 || error == -1)
                    activity.errorMessage = msg;
        }

        @Override
        public final void onResult(ShoutcastInfo result)
        {
            // The item passed is the one fixed at construction, not whatever track is current when
            // the result arrives.
            Audio354063.showTrackInfo(activity, item, result);
        }

        final Audio354063 activity;
        final AudioItem item;
    }

    static final class TrackInfoReceiver implements TrackInfoListener {
        TrackInfoReceiver(Audio354063 audio_354063, AudioItem audioitem)
        {
            super();
            activity = audio_354063;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Removing the progress dialog and resetting the fields come first, so no value from
            // an earlier track survives.
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio354063.resetTrackInfo(activity);
            activity.infoTitle = item.title;
            // With no TrackInfo the dialog still shows, with artist, album and genre empty.
            if(info != null)
            {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoGenre = info.genre;
            } else
            {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            // The item's description goes into the dialog.
            activity.infoDescription = item.description;
            Audio354063.updateTrackInfoViews(activity);
            // trackInfoReady is true before prepareTrackInfoDialog runs, so that call finds every
            // field set.
            activity.trackInfoReady = true;
            Audio354063.prepareTrackInfoDialog(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio354063 activity;
        final AudioItem item;
    }

    static final class NoTrackInfoFallback implements Runnable {
        NoTrackInfoFallback(Audio354063 audio_354063, AudioItem audioitem)
        {
            super();
            activity = audio_354063;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio354063.resetTrackInfo(activity);
            // prepareTrackInfoDialog runs here straight after the reset, before any field is
            // filled and while trackInfoReady is not yet set true.
            Audio354063.prepareTrackInfoDialog(activity);
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoDescription = item.description;
            Audio354063.updateTrackInfoViews(activity);
            activity.trackInfoReady = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio354063 activity;
        final AudioItem item;
    }

    static final class TrackInfoErrorToast implements Runnable {
        TrackInfoErrorToast(Audio354063 audio_354063)
        {
            super();
            activity = audio_354063;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The duration 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }

        final Audio354063 activity;
    }
}
