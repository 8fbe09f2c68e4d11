/*
 * Sets up one AudioActivity screen by handing its title string, row layout, four track arrays, a
 * playlist path, Audio348793_PlaylistManager and that manager's action prefix to the superclass
 * constructor. The playlist get and set overrides delegate to the manager's cached-playlist
 * methods, and the status override delegates to its readStatus. The four factory overrides give
 * the base class helpers bound to this activity. StreamInfoCallback forwards a download result to
 * showTrackInfo or stores an error message. TrackInfoReceiver and NoTrackInfoFallback remove
 * DIALOG_GETTING_TRACK_INFO, refill the shared info fields and show DIALOG_TRACK_INFO, while
 * TrackInfoErrorToast removes DIALOG_GETTING_TRACK_INFO and shows a toast.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348793 extends AudioActivity {

    /**
     * Every resource id, the playlist path and the manager class are fixed here, and no argument
     * comes from the caller.
     */
    public Audio348793() {
        super(R.string.Audio348793_activity_title, R.layout.audio_list_row_audio348793,
                R.array.Audio348793_track_files, R.array.Audio348793_track_titles,
                R.array.Audio348793_track_descriptions, R.array.Audio348793_track_types,
                "Audio348793/playlist_16", Audio348793_PlaylistManager.class,
                Audio348793_PlaylistManager.getActionPrefix());
    }

    /**
     * These three overrides forward playlist reads, writes and status lookups to static methods of
     * Audio348793_PlaylistManager. readStatus gets this activity as its argument.
     */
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
     * Pairs one AudioItem with the activity, so a ShoutcastInfo result reaches showTrackInfo with
     * the item that was asked for.
     */
    static final class StreamInfoCallback
            implements Callbacks.Callback
            {

        final Audio348793 activity;
        final AudioItem item;

        StreamInfoCallback(Audio348793 audio_348793, AudioItem audioitem)
        {
            activity = audio_348793;
            item = audioitem;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastinfo)
        {
            Audio348793.showTrackInfo(activity, item, shoutcastinfo);
        }

        /**
         * Only status codes -3 and -1 record the message. Other codes leave errorMessage unchanged.
         */
        @Override
        public final void onError(String s, int i)
        {
            if(i == -3 || i == -1)
            {
                activity.errorMessage = s;
            }
        }
    }

    static final class TrackInfoReceiver
            implements TrackInfoListener
            {

        final Audio348793 activity;
        final AudioItem item;

        TrackInfoReceiver(Audio348793 audio_348793, AudioItem audioitem)
        {
            activity = audio_348793;
            item = audioitem;
        }

        /**
         * Fills the track fields before updateTrackInfoViews reads them. A null result gives blank
         * title, artist and album, and the comment is always blank. trackInfoReady is set before
         * prepareTrackInfoDialog and showDialog(2).
         */
        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348793.resetTrackInfo(activity);
            // infoItemTitle is taken from the item and infoTitle from trackinfo below, so the
            // item's name and the track's own title are kept apart.
            activity.infoItemTitle = item.title;
            if(trackinfo != null)
            {
                activity.infoTitle = trackinfo.title;
                activity.infoArtist = trackinfo.artist;
                activity.infoAlbum = trackinfo.album;
            } else
            {
                activity.infoTitle = "";
                activity.infoArtist = "";
                activity.infoAlbum = "";
            }
            activity.infoComment = "";
            activity.infoDescription = item.description;
            Audio348793.updateTrackInfoViews(activity);
            activity.trackInfoReady = true;
            Audio348793.prepareTrackInfoDialog(activity);
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Sets the same values as onTrackInfo given null, except that prepareTrackInfoDialog is called
     * before any field is filled and before trackInfoReady becomes true.
     */
    static final class NoTrackInfoFallback
            implements Runnable
            {

        final Audio348793 activity;
        final AudioItem item;

        NoTrackInfoFallback(Audio348793 audio_348793, AudioItem audioitem)
        {
            activity = audio_348793;
            item = audioitem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348793.resetTrackInfo(activity);
            Audio348793.prepareTrackInfoDialog(activity);
            activity.infoItemTitle = item.title;
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
            // The description still comes from the item, as it does when track info arrives.
            activity.infoDescription = item.description;
            Audio348793.updateTrackInfoViews(activity);
            activity.trackInfoReady = true;
            activity.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Only DIALOG_GETTING_TRACK_INFO is removed and a toast shown; the info fields and
     * trackInfoReady keep their earlier values.
     */
    static final class TrackInfoErrorToast
            implements Runnable
            {

        final Audio348793 activity;

        TrackInfoErrorToast(Audio348793 audio_348793)
        {
            activity = audio_348793;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
