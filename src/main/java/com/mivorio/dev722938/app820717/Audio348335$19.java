/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348335$19 implements Runnable {
        final Audio348335 owner;

        Audio348335$19(Audio348335 audio348335) {
            owner = audio348335;
        }

    @Override
    public final void run() {
            owner.removeDialog(3);
            // Duration 1 equals Toast.LENGTH_LONG.
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
