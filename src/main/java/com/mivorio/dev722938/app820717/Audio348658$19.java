package com.mivorio.dev722938.app820717;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class Audio348658$19
    implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio348658 this$0;

    Audio348658$19(Audio348658 audio348658)
    {
        this$0 = audio348658;
    }
}
