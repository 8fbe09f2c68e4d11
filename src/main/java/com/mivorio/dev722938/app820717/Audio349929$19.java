/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio349929$19 implements Runnable {
    final Audio349929 audio;
    
    Audio349929$19(Audio349929 audio) {
	    super();
	    this.audio = audio;
    }
    
	@Override
	public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
