package com.mivorio.dev722938.app820717;

final class Audio348306$17 implements TrackInfoListener
{
    final Audio348306 outer;
    final AudioItem item;

    Audio348306$17(Audio348306 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the new fields.
        outer.removeDialog(3);
        Audio348306.resetTrackInfo(outer);
        outer.infoTitle = item.title;
        if (trackInfo != null)
        {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else
        {
            // Null track info clears these fields so values from a previous item do not show.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // Comment is always cleared; description always comes from the item.
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio348306.updateTrackInfoViews(outer);
        outer.trackInfoReady = true;
        Audio348306.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
