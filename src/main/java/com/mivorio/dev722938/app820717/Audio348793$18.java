package com.mivorio.dev722938.app820717;

final class Audio348793$18
    implements Runnable
{

    final Audio348793 activity;
    final AudioItem item;

    Audio348793$18(Audio348793 audio_348793, AudioItem audioitem)
    {
        activity = audio_348793;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio348793.resetTrackInfo(activity);
        Audio348793.prepareTrackInfoDialog(activity);
        activity.infoItemTitle = item.title;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio348793.updateTrackInfoViews(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
