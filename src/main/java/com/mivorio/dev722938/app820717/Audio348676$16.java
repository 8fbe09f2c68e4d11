package com.mivorio.dev722938.app820717;

final class Audio348676$16 implements Callbacks.Callback {
	final Audio348676 audio;
	final AudioItem item;

	Audio348676$16(Audio348676 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Audio348676.showTrackInfo(this.audio, this.item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the failing url. All other codes are ignored.
		if (code == -3 || code == -1)
			audio.errorMessage = url;
	}
}
