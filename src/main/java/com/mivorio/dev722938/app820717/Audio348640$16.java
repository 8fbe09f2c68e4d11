package com.mivorio.dev722938.app820717;

final class Audio348640$16 implements com.mivorio.dev722938.app820717.Callbacks.Callback {

	final Audio348640 audio;
	final AudioItem item;

	Audio348640$16(Audio348640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio348640.showTrackInfo(audio, item, info);
	}

	@Override
	public final void onError(String msg, int code) {
		// Only codes -3 and -1 keep the message. Any other error code is ignored here.
		if (code == -3 || code == -1) {
			// Save error message
			audio.errorMessage = msg;
		}
	}

}
