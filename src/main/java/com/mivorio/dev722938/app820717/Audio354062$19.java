/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio354062$19 implements Runnable
{

    Audio354062$19(Audio354062 audio)
    {
        this.audio = audio;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio354062 audio;
}
