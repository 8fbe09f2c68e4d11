package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348640$19 implements Runnable {

	final Audio348640 audio;
	
	Audio348640$19(Audio348640 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		
		// Toast needs a thread with a Looper, so this runnable must run on one, such as the UI
		// thread.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
