/*
 * Runnable that removes the owner's dialog 3 and shows the unable_to_get_track_info string in a
 * long toast, with the owner passed as the Toast's Context.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
    final Audio348599 owner;

    TrackInfoFailure(final Audio348599 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
