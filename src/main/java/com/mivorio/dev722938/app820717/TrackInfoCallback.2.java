/*
 * Turns a TrackInfoListener result into the track-info display on Audio348391: it removes dialog 3
 * and resets state, then takes the title and description from the item and artist, album and year
 * from the TrackInfo. It then refreshes the views and opens dialog 2.
 */
package com.mivorio.dev722938.app820717;

final class TrackInfoCallback implements TrackInfoListener
{
    final AudioItem item;
    final Audio348391 audio;

    TrackInfoCallback(Audio348391 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        audio.removeDialog(3);
        Audio348391.clearTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blank instead of
        // failing.
        if (track != null)
        {
            audio.trackInfoArtist = track.artist;
            audio.trackInfoAlbum = track.album;
            audio.trackInfoYear = track.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio348391.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio348391.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
