package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348447$19 implements Runnable {
	
	final Audio348447 owner;
	
	Audio348447$19(Audio348447 owner) {
		this.owner = owner;
	}
	
	/**
	 * Removes dialog 3 and shows a long error toast instead of track info.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
