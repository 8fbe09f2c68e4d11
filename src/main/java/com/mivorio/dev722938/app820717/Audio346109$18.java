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
        Audio346109.access$5300(this$0);
        // Unlike the listener, access$5500 runs here before the fields and trackInfoReady are set.
        Audio346109.access$5500(this$0);
        this$0.currentTitle = val$item.title;
        this$0.artist = "";
        this$0.album = "";
        this$0.genre = "";
        this$0.comment = "";
        this$0.itemExtra = val$item.extra;
        Audio346109.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
