package com.mivorio.dev722938.app820717;

final class Audio348640$17 implements TrackInfoListener {

	final Audio348640 audio;
	final AudioItem item;

	Audio348640$17(Audio348640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		
		Audio348640.resetTrackInfo(audio);
		audio.infoTitle = item.title;	
		// With no track info, artist, album and genre fall back to empty strings, while title and
		// description always come from the item.
		if (info != null) {
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;

		Audio348640.updateTrackInfoViews(audio);
		
		// Set before prepareTrackInfoDialog and showDialog(2) run.
		audio.trackInfoReady = true;

		Audio348640.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}

}
