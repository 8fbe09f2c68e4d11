package com.mivorio.dev722938.app820717;

/**
 * Shows dialog 2 with only the item's title and description. prepareTrackInfoDialog is called before the
 * fields are set.
 */
final class Audio348306$18 implements Runnable
{
    final Audio348306 outer;
    final AudioItem item;

    Audio348306$18(Audio348306 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio348306.resetTrackInfo(outer);
        Audio348306.prepareTrackInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio348306.updateTrackInfoViews(outer);
        outer.trackInfoReady = true;
        outer.showDialog(2);
    }
}
