package com.mivorio.dev722938.app820717;

/**
 * Fills the info fields for one AudioItem once its track info arrives.
 */
final class Audio348658$17
    implements TrackInfoListener
{

    final Audio348658 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        Audio348658.resetTrackInfo(this$0);
        this$0.infoTitle = item.title;
        // A null TrackInfo leaves artist, album and genre empty rather than null.
        if (trackinfo != null)
        {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoGenre = trackinfo.genre;
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoGenre = "";
        }
        this$0.infoComment = "";
        this$0.infoLocation = item.uri;
        Audio348658.updateTrackInfoViews(this$0);
        // The ready flag is set before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audio348658.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }

    Audio348658$17(Audio348658 audio348658, AudioItem audioitem)
    {
        this$0 = audio348658;
        item = audioitem;
    }
}
