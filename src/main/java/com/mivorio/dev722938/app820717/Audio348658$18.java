package com.mivorio.dev722938.app820717;

/**
 * Shows the info dialog with only the item's title and URL, as onTrackInfo does for a null
 * TrackInfo.
 */
final class Audio348658$18
    implements Runnable
{

    final Audio348658 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio348658.resetTrackInfo(this$0);
        Audio348658.prepareTrackInfoDialog(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoLocation = item.uri;
        Audio348658.updateTrackInfoViews(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audio348658$18(Audio348658 audio348658, AudioItem audioitem)
    {
        this$0 = audio348658;
        item = audioitem;
    }
}
