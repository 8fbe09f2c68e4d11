package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348793$19
    implements Runnable
{

    final Audio348793 activity;

    Audio348793$19(Audio348793 audio_348793)
    {
        activity = audio_348793;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
