/*
 * Closes the getting-track-info dialog on its owner and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio354080 audio;

	TrackInfoErrorTask(Audio354080 owner) {
		this.audio = owner;
	}

	@Override
	public final void run() {
		audio.removeDialog(AudioActivity.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
