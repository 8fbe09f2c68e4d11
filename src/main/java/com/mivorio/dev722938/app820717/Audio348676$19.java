package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348676$19 implements Runnable {
	final Audio348676 audio;

	Audio348676$19(Audio348676 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
