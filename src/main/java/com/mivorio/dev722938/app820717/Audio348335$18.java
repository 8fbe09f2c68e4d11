/*
 * Closes dialog 3, then shows dialog 2 for one AudioItem with only its title and description; the
 * artist, album, year and Shoutcast fields are blanked.
 */
package com.mivorio.dev722938.app820717;

final class Audio348335$18 implements Runnable {
        final Audio348335 owner;
        final AudioItem item;

        Audio348335$18(Audio348335 audio348335, AudioItem audioitem) {
            owner = audio348335;
            item = audioitem;
        }

    @Override
    public final void run() {
            owner.removeDialog(3);
            owner.clearPendingTrackInfo();
            owner.updateTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoFields();
            // The flag is set just before showDialog(2), so the owner knows track info is on
            // screen.
            owner.showingTrackInfo = true;
            owner.showDialog(2);
    }
}
