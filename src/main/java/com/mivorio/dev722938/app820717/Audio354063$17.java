package com.mivorio.dev722938.app820717;

final class Audio354063$17 implements TrackInfoListener {
    Audio354063$17(Audio354063 audio_354063, AudioItem audioitem)
    {
        super();
        activity = audio_354063;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio354063.resetTrackInfo(activity);
        activity.infoTitle = item.title;
        // A null info clears artist, album and genre, so values from an earlier track are never
        // shown. Title and description always come from the item.
        if(info != null)
        {
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
            activity.infoGenre = info.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio354063.updateTrackInfoViews(activity);
        // Set before dialog 2 is shown.
        activity.trackInfoReady = true;
        Audio354063.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final Audio354063 activity;
    final AudioItem item;
}
