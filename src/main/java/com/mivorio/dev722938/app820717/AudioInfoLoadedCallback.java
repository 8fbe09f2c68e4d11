package com.mivorio.dev722938.app820717;

final class AudioInfoLoadedCallback implements TrackInfoListener {

	final Audio354080 audio;
	final AudioItem item;

	AudioInfoLoadedCallback(Audio354080 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	/**
	 * When info is null, artist, album and image are set to empty so values from the previous
	 * track are not kept. Playback is reset only after trackLoaded is set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		Audio354080.clearTrackInfo(audio);
		audio.trackName = item.name;
		if (info != null) {
			audio.artist = info.artist;
			audio.album = info.album;
			audio.imageUrl = info.imageUrl;
		} else {
			audio.artist = "";
			audio.album = "";
			audio.imageUrl = "";
		}
		audio.extra = "";
		audio.url = item.url;
		Audio354080.updateViews(audio);
		audio.trackLoaded = true;
		Audio354080.resetPlayback(audio);
		audio.showDialog(2);
	}

}
