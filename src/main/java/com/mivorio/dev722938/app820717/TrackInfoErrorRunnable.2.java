/*
 * Removes dialog 3 from the held Audio348391 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio348391 audio;

    TrackInfoErrorRunnable(Audio348391 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
