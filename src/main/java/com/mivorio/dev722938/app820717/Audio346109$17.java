package com.mivorio.dev722938.app820717;

/**
 * Fills the current-track fields from the item and its track info, then shows dialog 2.
 */
final class Audio346109$17 implements TrackInfoListener {
    final Audio346109 this$0;
    final AudioItem val$item;

    Audio346109$17(Audio346109 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio346109.resetTrackInfo(this$0);
        this$0.infoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoGenre = trackInfo.genre;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        // Comment is always cleared, whether or not track info arrived.
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio346109.updateTrackInfoViews(this$0);
        // Set only after every field is filled, before prepareTrackInfoDialog and showDialog(2) run.
        this$0.trackInfoReady = true;
        Audio346109.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
