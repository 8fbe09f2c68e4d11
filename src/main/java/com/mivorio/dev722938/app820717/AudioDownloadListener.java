/*
 * Passes a stream-info result for one AudioItem to Audio354080.showTrackInfo; on error codes -3 or
 * -1 it stores the message in errorMessage and ignores other codes.
 */
package com.mivorio.dev722938.app820717;

final class AudioDownloadListener implements Callbacks.Callback {

	final Audio354080 audio;
	final AudioItem item;

	AudioDownloadListener(Audio354080 owner, AudioItem item) {
		this.audio = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio354080.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		}
	}

}
