/*
 * When track info arrives for one AudioItem, fills the owner's track-info fields and swaps dialog
 * 3 for dialog 2. Title and description always come from the item, and artist, album and year come
 * from the result or are blank when it is null. The Shoutcast field is always cleared.
 */
package com.mivorio.dev722938.app820717;

final class Audio348335$17 implements TrackInfoListener {
        final Audio348335 owner;
        final AudioItem item;

        Audio348335$17(Audio348335 audio348335, AudioItem audioitem) {
            owner = audio348335;
            item = audioitem;
        }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackinfo) {
            owner.removeDialog(3);
            owner.clearPendingTrackInfo();
            owner.trackInfoTitle = item.title;
            if (trackinfo != null) {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            // Fields are refreshed before the dialog is updated and shown, so it displays the new
            // values.
            owner.refreshTrackInfoFields();
            owner.showingTrackInfo = true;
            owner.updateTrackInfoDialog();
            owner.showDialog(2);
    }
}
