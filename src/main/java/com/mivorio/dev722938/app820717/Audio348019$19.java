package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * Used when no track info is available: removes dialog 3 and shows a long toast instead of the
 * track-info dialog.
 */
final class Audio348019$19 implements Runnable {
   final Audio348019 outer;

	  Audio348019$19(Audio348019 audio348019) {
	    outer = audio348019;
	  }
	  @Override
	  public final void run() {
	    outer.removeDialog(3);
	    // Could not find track info for the selected track
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
	      .show();
	  }
	}
