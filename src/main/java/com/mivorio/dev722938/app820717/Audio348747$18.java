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
		// Same fields as in Audio348747$17, but here access$5500 runs before showingTrackInfo is
		// set true.
		Audio348747.access$5300(outer);
		Audio348747.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = item.location;
		Audio348747.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
