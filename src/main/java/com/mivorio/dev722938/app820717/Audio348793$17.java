package com.mivorio.dev722938.app820717;

final class Audio348793$17
    implements TrackInfoListener
{

    final Audio348793 activity;
    final AudioItem item;

    Audio348793$17(Audio348793 audio_348793, AudioItem audioitem)
    {
        activity = audio_348793;
        item = audioitem;
    }

    /**
     * Fills the track fields before updateTrackInfoViews reads them. A null result gives blank
     * title, artist and album, and the comment is always blank. trackInfoReady is set before
     * prepareTrackInfoDialog and showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio348793.resetTrackInfo(activity);
        activity.infoItemTitle = item.title;
        if(trackinfo != null)
        {
            activity.infoTitle = trackinfo.title;
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
        } else
        {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        Audio348793.updateTrackInfoViews(activity);
        activity.trackInfoReady = true;
        Audio348793.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
