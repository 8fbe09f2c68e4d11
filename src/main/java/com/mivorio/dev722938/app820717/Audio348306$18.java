package com.mivorio.dev722938.app820717;

/**
 * Shows dialog 2 with only the item's title and description. access$5500 is called before the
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
        Audio348306.access$5300(outer);
        Audio348306.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audio348306.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
