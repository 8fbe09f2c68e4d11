package com.mivorio.dev722938.app820717;

final class AudioInfoLoadedCallback implements TrackInfoListener {

	final Audio354080 audio;
	final AudioItem item;

	AudioInfoLoadedCallback(Audio354080 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	/**
	 * When info is null, artist, album and genre are set to empty so values from the previous
	 * track are not kept. prepareTrackInfoDialog runs only after trackInfoReady is set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Audio354080.resetTrackInfo(audio);
		audio.infoTitle = item.title;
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
		audio.infoLocation = item.uri;
		Audio354080.updateTrackInfoViews(audio);
		audio.trackInfoReady = true;
		Audio354080.prepareTrackInfoDialog(audio);
		audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}

}
