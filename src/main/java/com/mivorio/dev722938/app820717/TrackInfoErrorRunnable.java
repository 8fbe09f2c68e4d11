/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
			final Audio348016 owner;

			TrackInfoErrorRunnable(Audio348016 owner) {
				this.owner = owner;
			}

			@Override
			public final void run() {
				owner.removeDialog(3);
				Toast.makeText(owner, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
			}
		};
