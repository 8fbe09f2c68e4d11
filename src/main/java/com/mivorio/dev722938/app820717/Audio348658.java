/*
 * Configures one AudioActivity screen. The constructor passes the base class its title, row
 * layout, four track resource arrays, a playlist path, Audio348658_PlaylistManager and the prefix
 * from its getPrefix. Playlist get and set use the manager's static current-playlist methods, and
 * status comes from its getStatus with this activity. Each factory override returns a new helper
 * that holds this activity, and every helper except the error toast also holds one AudioItem; in
 * these helpers the constructors come after the other members. The listener and fallback fill
 * title, artist, album, genre, comment and the item's uri as location, set trackInfoReady and open
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * An audio screen: its playlist manager, tracks and title, and its own track-info helpers.
 */
public class Audio348658 extends AudioActivity {

    public Audio348658() {
        super(R.string.Audio348658_activity_title, R.layout.audio_list_row_audio348658,
                R.array.Audio348658_track_files, R.array.Audio348658_track_titles,
                R.array.Audio348658_track_descriptions, R.array.Audio348658_track_types,
                "Audio348658/playlist_13", Audio348658_PlaylistManager.class,
                Audio348658_PlaylistManager.getPrefix());
    }

    @Override
    protected Playlist getManagerPlaylist() {
        // A static no-argument getter, so the result cannot depend on which instance of this
        // screen calls it.
        return Audio348658_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio348658_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected PlaylistStatus getManagerStatus() {
        // Status is read through getStatus, which is given this activity as its context.
        return Audio348658_PlaylistManager.getStatus(this);
    }

    @Override
    protected Callbacks.Callback createStreamCallback(AudioItem item) {
        // A new callback per request keeps each result paired with the item that started it.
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

    static final class StreamInfoCallback
            implements Callbacks.Callback
            {

        final Audio348658 outer;
        final AudioItem item;

        @Override
        public final void onResult(ShoutcastInfo downloadresult)
        {
            // The result goes on to showTrackInfo with the item this callback was built for.
            Audio348658.showTrackInfo(outer, item, downloadresult);
        }

        @Override
        public final void onError(String s, int i)
        {
            // Only codes -3 and -1 set errorMessage. Other codes are ignored, and a later message
            // overwrites an earlier one.
            if (i == -3 || i == -1)
            {
                outer.errorMessage = s;
            }
        }

        StreamInfoCallback(Audio348658 audio348658, AudioItem audioitem)
        {
            outer = audio348658;
            item = audioitem;
        }
    }

    static final class TrackInfoReceiver
            implements TrackInfoListener
            {

        final Audio348658 outer;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // The progress dialog is removed before any field is written, whether or not trackinfo
            // is null.
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348658.resetTrackInfo(outer);
            outer.infoTitle = item.title;
            if (trackinfo != null)
            {
                // Values are copied without checks, so a null field in a non-null trackinfo stays
                // null, while a null trackinfo gives empty strings.
                outer.infoArtist = trackinfo.artist;
                outer.infoAlbum = trackinfo.album;
                outer.infoGenre = trackinfo.genre;
            } else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            // The location is the item's uri; infoDescription is not assigned here and keeps
            // whatever resetTrackInfo left.
            outer.infoLocation = item.uri;
            Audio348658.updateTrackInfoViews(outer);
            outer.trackInfoReady = true;
            Audio348658.prepareTrackInfoDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        TrackInfoReceiver(Audio348658 audio348658, AudioItem audioitem)
        {
            outer = audio348658;
            item = audioitem;
        }
    }

    static final class NoTrackInfoFallback
            implements Runnable
            {

        final Audio348658 outer;
        final AudioItem item;

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Audio348658.resetTrackInfo(outer);
            // Called after resetTrackInfo but before any field is written, so any field it reads
            // still holds the reset value, not this item's.
            Audio348658.prepareTrackInfoDialog(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoLocation = item.uri;
            Audio348658.updateTrackInfoViews(outer);
            // Set only after the views are refreshed and right before the dialog opens.
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        NoTrackInfoFallback(Audio348658 audio348658, AudioItem audioitem)
        {
            outer = audio348658;
            item = audioitem;
        }
    }

    static final class TrackInfoErrorToast
            implements Runnable
            {

        @Override
        public final void run()
        {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The 1 is Toast.LENGTH_LONG; no info field or flag changes on this path.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }

        /**
         * Declared after run but final and assigned in the constructor, so it is set before run
         * can be called.
         */
        final Audio348658 outer;

        TrackInfoErrorToast(Audio348658 audio348658)
        {
            outer = audio348658;
        }
    }
}
