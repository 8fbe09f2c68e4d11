package com.mivorio.dev722938.app820717;

final class Audio348640$18 implements Runnable {

	final Audio348640 audio;
	final AudioItem item;
	
	Audio348640$18(Audio348640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
				
		// Here prepareTrackInfoDialog runs before the info fields are filled.
		Audio348640.resetTrackInfo(audio);
		Audio348640.prepareTrackInfoDialog(audio);

		// Fills the same fields as the track-info listener, with artist, album and genre left
		// blank.
		audio.infoTitle = item.title;	
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio348640.updateTrackInfoViews(audio);
		
		audio.trackInfoReady = true;

		audio.showDialog(2);
	}
	
}
