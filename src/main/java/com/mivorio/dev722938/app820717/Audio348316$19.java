/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class   Audio348316$19 implements  Runnable{
final Audio348316 outer ;
Audio348316$19(Audio348316 outer) {
	this .outer  = outer ;
}

@Override
public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer , R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
