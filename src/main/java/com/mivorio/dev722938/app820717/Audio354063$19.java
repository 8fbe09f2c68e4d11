package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio354063$19 implements Runnable {
    Audio354063$19(Audio354063 audio_354063)
    {
        super();
        activity = audio_354063;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio354063 activity;
}
