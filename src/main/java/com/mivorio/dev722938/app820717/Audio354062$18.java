/*
 * Shows dialog 2 for the item with only title and path filled and all other track-info fields
 * blank, after removing dialog 3.
 */
package com.mivorio.dev722938.app820717;

final class Audio354062$18 implements Runnable
{
    final Audio354062 audio;
    final AudioItem item;

    Audio354062$18(Audio354062 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Audio354062.access$5300(audio);
        // Unlike the info listener, access$5500 runs here before the fields are set.
        Audio354062.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoPath = item.path;
        Audio354062.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
