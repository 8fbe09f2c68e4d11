package com.mivorio.dev722938.app820717;

/**
 * Fills in the track name and URL with empty metadata. Unlike AudioInfoLoadedCallback, it resets
 * playback before the fields change.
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
		audio.removeDialog(3);
		Audio354080.clearTrackInfo(audio);
		Audio354080.resetPlayback(audio);
		audio.trackName = item.name;
		audio.artist = "";
		audio.album = "";
		audio.imageUrl = "";
		audio.extra = "";
		audio.url = item.url;
		Audio354080.updateViews(audio);
		audio.trackLoaded = true;
		audio.showDialog(2);
	}

}
