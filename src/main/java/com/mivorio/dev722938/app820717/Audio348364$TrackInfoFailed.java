/*
 * Runnable that removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348364$TrackInfoFailed
	implements Runnable
{

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio348364 audio;

	Audio348364$TrackInfoFailed(Audio348364 audio1)
	{
		super();
		audio = audio1;
	}
}
