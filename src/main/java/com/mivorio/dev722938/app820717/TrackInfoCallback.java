/*
 * Clears dialog 3 and the owner's track info, fills the fields from the received track info and
 * the audio item, then shows dialog 2.
 */
package com.mivorio.dev722938.app820717;

final class TrackInfoCallback implements TrackInfoListener {
			final Audio348016 owner;
			final AudioItem item;

			TrackInfoCallback(Audio348016 owner, AudioItem item) {
				this.owner = owner;
				this.item = item;
			}

			@Override
			public final void onTrackInfo(TrackInfo trackInfo) {
				owner.removeDialog(3);
				owner.resetTrackInfo();
				owner.trackInfoTitle = item.title;
				// A null result still shows the dialog, with artist, album and year left empty.
				if (trackInfo != null) {
					owner.trackInfoArtist = trackInfo.artist;
					owner.trackInfoAlbum = trackInfo.album;
					owner.trackInfoYear = trackInfo.year;
				} else {
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
				}
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
				owner.updateTrackInfoDisplay();
				owner.showingTrackInfo = true;
				owner.prepareTrackInfoDialog();
				owner.showDialog(2);
			}
		}
