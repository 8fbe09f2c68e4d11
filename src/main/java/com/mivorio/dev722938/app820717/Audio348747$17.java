package com.mivorio.dev722938.app820717;

final class Audio348747$17
	implements TrackInfoListener {

	final Audio348747 outer;
	final AudioItem item;

	Audio348747$17(Audio348747 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
		outer.removeDialog(3);
		Audio348747.resetTrackInfo(outer);
		outer.infoTitle = item.title;
		// A null result still opens dialog 2, with blank artist, album and genre. The comment is
		// always cleared.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}

		outer.infoComment = "";
		outer.infoLocation = item.uri;
		Audio348747.updateTrackInfoViews(outer);
		outer.trackInfoReady = true;
		Audio348747.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
