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
				
		// Here access$5500 runs before the info fields are filled.
		Audio348640.access$5300(audio);
		Audio348640.access$5500(audio);

		// Fills the same fields as the track-info listener, with artist, album and genre left
		// blank.
		audio.infoTitle = item.title;	
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio348640.access$5100(audio);
		
		audio.trackInfoLoaded = true;

		audio.showDialog(2);
	}
	
}
