package com.mivorio.dev722938.app820717;

final class Audio348676$17 implements TrackInfoListener {
	final Audio348676 audio;
	final AudioItem item;

	Audio348676$17(Audio348676 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackDetails(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio348676.access$5300(audio);
		audio.infoItemTitle = item.title;
		// A null trackInfo blanks title, artist and album rather than keeping the earlier values.
		if (trackInfo != null) {
			audio.infoTitle = trackInfo.title;
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
		} else {
			audio.infoTitle = "";
			audio.infoArtist = "";
			audio.infoAlbum = "";
		}
		audio.infoComment = "";
		audio.infoItemDescription = item.description;
		Audio348676.access$5100(audio);
		audio.updateInfoDialog = true;
		Audio348676.access$5500(audio);
		// All info fields and updateInfoDialog are set before showDialog(2), so the dialog shows
		// current values.
		audio.showDialog(2);
	}
}
