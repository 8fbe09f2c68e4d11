/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * year and Shoutcast fields blank; unlike TrackInfoCallback it prepares the dialog before filling
 * the fields.
 */
package com.mivorio.dev722938.app820717;

final class TrackInfoFallback implements Runnable {
			final Audio348016 owner;
			final AudioItem item;
			TrackInfoFallback(Audio348016 owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
			}
			@Override
			public final void run() {
				owner.removeDialog(3);
				owner.resetTrackInfo();
				owner.prepareTrackInfoDialog();
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				owner.updateTrackInfoDisplay();
				owner.showingTrackInfo = true;
				owner.showDialog(2);
			}
		};
