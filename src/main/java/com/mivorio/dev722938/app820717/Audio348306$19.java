package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348306$19 implements Runnable
{
    final Audio348306 outer;

    Audio348306$19(Audio348306 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
