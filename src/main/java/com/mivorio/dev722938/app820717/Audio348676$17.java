package com.mivorio.dev722938.app820717;

final class Audio348676$17 implements TrackInfoListener {
	final Audio348676 audio;
	final AudioItem item;

	Audio348676$17(Audio348676 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio348676.resetTrackInfo(audio);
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
		audio.infoDescription = item.description;
		Audio348676.updateTrackInfoViews(audio);
		audio.trackInfoReady = true;
		Audio348676.prepareTrackInfoDialog(audio);
		// All info fields and trackInfoReady are set before showDialog(2), so the dialog shows
		// current values.
		audio.showDialog(2);
	}
}
