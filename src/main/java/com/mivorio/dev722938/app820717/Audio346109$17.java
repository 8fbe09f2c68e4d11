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
        Audio346109.access$5300(this$0);
        this$0.currentTitle = val$item.title;
        if (trackInfo != null) {
            this$0.artist = trackInfo.artist;
            this$0.album = trackInfo.album;
            this$0.genre = trackInfo.genre;
        } else {
            this$0.artist = "";
            this$0.album = "";
            this$0.genre = "";
        }
        // Comment is always cleared, whether or not track info arrived.
        this$0.comment = "";
        this$0.itemExtra = val$item.extra;
        Audio346109.access$5100(this$0);
        // Set only after every field is filled, before access$5500 and showDialog(2) run.
        this$0.trackInfoReady = true;
        Audio346109.access$5500(this$0);
        this$0.showDialog(2);
    }
}
