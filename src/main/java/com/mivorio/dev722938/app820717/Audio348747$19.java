package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348747$19
	implements Runnable {

	final Audio348747 outer;

	Audio348747$19(Audio348747 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed and only a long toast is shown; the info fields stay unchanged.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
