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
     * Fills the track fields before updateTrackInfoDialog reads them. A null result gives blank
     * title, artist and album, and the comment is always blank. trackInfoReady is set before
     * refreshTrackInfo and showDialog(2).
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        Audio348793.stopTrackInfoRequest(activity);
        activity.trackInfoItemTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoTitle = trackinfo.title;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
        } else
        {
            activity.trackInfoTitle = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoItemDescription = item.description;
        Audio348793.updateTrackInfoDialog(activity);
        activity.trackInfoReady = true;
        Audio348793.refreshTrackInfo(activity);
        activity.showDialog(2);
    }
}
