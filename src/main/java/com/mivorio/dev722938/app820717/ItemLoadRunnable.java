/*
 * Shows track info using only the held AudioItem: it removes dialog 3, resets the track-info
 * state, fills title and description from the item, refreshes the views, marks the info as showing
 * and opens dialog 2.
 */
package com.mivorio.dev722938.app820717;

final class ItemLoadRunnable implements Runnable
{
    final AudioItem item;
    final Audio348391 audio;

    ItemLoadRunnable(Audio348391 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio348391.clearTrackInfoState(audio);
        Audio348391.prepareTrackInfoDialog(audio);
        // Fields the item cannot supply are set to empty strings, so nothing from an earlier track
        // stays on screen.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio348391.refreshTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
