/*
 * Runnable that clears and resets the owner's track-info state, takes the title and description
 * from the item and blanks the artist, album, year and Shoutcast fields. It then refreshes the
 * views, marks track info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev722938.app820717;

final class MetadataFallback implements Runnable {
    final Audio348599 owner;
    final AudioItem item;

    MetadataFallback(final Audio348599 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.c;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
