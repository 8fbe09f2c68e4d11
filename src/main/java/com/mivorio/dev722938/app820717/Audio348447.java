/*
 * An audio screen: the superclass constructor receives its title, row layout, track arrays,
 * playlist path, manager class and action prefix. The overrides delegate playlist and status to
 * static methods of Audio348447_PlaylistManager. The factory methods build helpers, each bound to
 * this activity and, where given, one item. StreamInfoCallback forwards a download result to
 * showTrackInfo, or keeps the error text. TrackInfoReceiver and NoTrackInfoFallback remove
 * DIALOG_GETTING_TRACK_INFO, fill the info fields and show DIALOG_TRACK_INFO. TrackInfoErrorToast
 * removes the same dialog and shows a toast instead.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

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

    /**
     * The playlist is read from and written to the manager class, not kept in this activity.
     */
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

    /**
     * Each call returns a new callback that keeps the item passed here, not whatever is selected
     * when the result arrives.
     */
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
     * Shows Shoutcast info for the item through its owner.
     */
    static final class StreamInfoCallback implements Callbacks.Callback {

        final Audio348447 owner;
        final AudioItem item;

        StreamInfoCallback(Audio348447 owner, AudioItem item) { this.owner = owner; this.item = item; }

        @Override
        public final void onResult(ShoutcastInfo info) {
            // Uses the item captured at construction, so a late result is still shown for the
            // track that was requested.
            Audio348447.showTrackInfo(this.owner, item, info);
        }

        /**
         * Only codes -3 and -1 keep the HTML on the owner. Other codes are ignored.
         */
        @Override
        public final void onError(String badHtml, int statusCode) {
            if(statusCode == -3 || statusCode == -1)
                    owner.errorMessage = badHtml;
        }
    }

    static final class TrackInfoReceiver implements TrackInfoListener {

        final Audio348447 owner;
        final AudioItem item;

        TrackInfoReceiver(Audio348447 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Artist, album and year are blanked when ti is null. The views are updated before dialog 2 is
         * shown, after dialog 3 is removed.
         */
        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // The progress dialog is removed first, so it never stays open behind
            // DIALOG_TRACK_INFO.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);

            Audio348447.resetTrackInfo(owner);
            owner.infoTitle = item.title;
            if(ti != null) {
                owner.infoArtist = ti.artist;
                owner.infoAlbum = ti.album;
                owner.infoYear = ti.year;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            // The comment is emptied whether or not ti arrived.
            owner.infoComment = "";
            owner.infoDescription = item.description;
            // Views are updated after every field is assigned.
            Audio348447.updateTrackInfoViews(owner);

            // Here the flag is true before prepareTrackInfoDialog runs. In NoTrackInfoFallback the
            // prepare step runs before this class sets the flag.
            owner.trackInfoReady = true;
            Audio348447.prepareTrackInfoDialog(owner);
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTrackInfoFallback implements Runnable {

        final Audio348447 owner;
        final AudioItem item;

        NoTrackInfoFallback(Audio348447 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Like the null-info case of Audio348447$17, except prepareTrackInfoDialog runs before the
         * fields are set.
         */
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);

            Audio348447.resetTrackInfo(owner);
            // At this point the prepare step sees the fields as resetTrackInfo left them, not the
            // item's title and description.
            Audio348447.prepareTrackInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            Audio348447.updateTrackInfoViews(owner);

            // Set only after the views show the item's values, just before the dialog opens.
            owner.trackInfoReady = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorToast implements Runnable {

        final Audio348447 owner;

        TrackInfoErrorToast(Audio348447 owner) {
            this.owner = owner;
        }

        /**
         * Removes dialog 3 and shows a long error toast instead of track info.
         */
        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The toast replaces the track-info dialog, so DIALOG_TRACK_INFO is not shown on this
            // path.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
