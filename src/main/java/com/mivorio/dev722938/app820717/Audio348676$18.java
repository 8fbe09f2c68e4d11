package com.mivorio.dev722938.app820717;

final class Audio348676$18 implements Runnable {
	final Audio348676 audio;
	final AudioItem item;

	Audio348676$18(Audio348676 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio348676.resetTrackInfo(this.audio);
		Audio348676.prepareTrackInfoDialog(this.audio);
		this.audio.infoItemTitle = this.item.title;
		this.audio.infoTitle = "";
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		Audio348676.updateTrackInfoViews(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
