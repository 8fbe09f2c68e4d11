package com.mivorio.dev722938.app820717;

final class Audio354063$18 implements Runnable {
    Audio354063$18(Audio354063 audio_354063, AudioItem audioitem)
    {
        super();
        activity = audio_354063;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // This path fills in only the item's title and description. All other track fields are
        // cleared.
        activity.removeDialog(3);
        Audio354063.resetTrackInfo(activity);
        Audio354063.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio354063.updateTrackInfoViews(activity);
        activity.trackInfoReady = true;
        // trackInfoReady is set before dialog 2 is shown, as it is when track info arrives.
        activity.showDialog(2);
    }

    final Audio354063 activity;
    final AudioItem item;
}
