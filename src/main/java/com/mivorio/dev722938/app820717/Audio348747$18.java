package com.mivorio.dev722938.app820717;

final class Audio348747$18
	implements Runnable {

	final Audio348747 outer;
	final AudioItem item;

	Audio348747$18(Audio348747 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Same fields as in Audio348747$17, but here prepareTrackInfoDialog runs before trackInfoReady is
		// set true.
		Audio348747.resetTrackInfo(outer);
		Audio348747.prepareTrackInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.uri;
		Audio348747.updateTrackInfoViews(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
