package com.mivorio.dev722938.app820717;

/**
 * Same fill as the track-info listener but with no track info, so all metadata is blank.
 */
final class Audio346109$18 implements Runnable {
    final Audio346109 this$0;
    final AudioItem val$item;

    Audio346109$18(Audio346109 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio346109.resetTrackInfo(this$0);
        // Unlike the listener, prepareTrackInfoDialog runs here before the fields and trackInfoReady are set.
        Audio346109.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = val$item.description;
        Audio346109.updateTrackInfoViews(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
