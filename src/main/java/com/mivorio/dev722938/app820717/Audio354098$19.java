/*
 * Runnable that removes dialog 3 and shows the unable-to-get-track-info message; the duration
 * argument 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio354098$19
  implements Runnable
{
  final Audio354098 outer;

  Audio354098$19(Audio354098 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
