/*
 * Fills the owner's track-info fields from the item, and from the received info when it is not
 * null (otherwise artist, album and year are set empty). It then refreshes the views and replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev722938.app820717;

final class MetadataCallback implements TrackInfoListener {
    final Audio348599 owner;
    final AudioItem item;

    MetadataCallback(Audio348599 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.c;
        if (info != null) {
            owner.trackInfoArtist = info.c;
            owner.trackInfoAlbum = info.d;
            owner.trackInfoYear = info.e;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.d;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // resetTrackInfoState runs here after the fields are set, while MetadataFallback runs it
        // before setting them.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
