package com.mivorio.dev722938.app820717;

/**
 * Fills in the track title and URL with empty metadata. Unlike AudioInfoLoadedCallback, it runs
 * prepareTrackInfoDialog before the fields change.
 */
final class AudioShowDialogTask implements Runnable {

	final Audio354080 audio;
	final AudioItem item;

	AudioShowDialogTask(Audio354080 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Audio354080.resetTrackInfo(audio);
		Audio354080.prepareTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoLocation = item.uri;
		Audio354080.updateTrackInfoViews(audio);
		audio.trackInfoReady = true;
		audio.showDialog(AudioActivity.DIALOG_TRACK_INFO);
	}

}
