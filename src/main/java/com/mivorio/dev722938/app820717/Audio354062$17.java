/*
 * Fills the track-info fields of Audio354062 from the item and the returned stream info, then
 * swaps dialog 3 for dialog 2. Title and path come from the item, the comment is always blank, and
 * artist, album and year come from the info.
 */
package com.mivorio.dev722938.app820717;

/**
* Handles track stream info result.
*/
final class Audio354062$17 implements TrackInfoListener
{
    final Audio354062 audio;
    final AudioItem item;

    Audio354062$17(Audio354062 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        Audio354062.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // With null info, artist, album and year are set to empty strings instead of being left at
        // earlier values.
        if(info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        Audio354062.access$5100(audio);
        audio.trackInfoShown = true;
        Audio354062.access$5500(audio);
        audio.showDialog(2);
    }
}
