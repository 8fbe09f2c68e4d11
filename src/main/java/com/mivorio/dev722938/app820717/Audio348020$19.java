package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio348020$19 implements Runnable
{
    final Audio348020 outer_p;
    
    Audio348020$19(final Audio348020 outer) {
        super();
        this.outer_p = outer;
    }
    
    @Override
    public final void run() {
        this.outer_p.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG; dialog 3 is closed first.
        Toast.makeText(this.outer_p, R.string.unable_to_get_track_info, 1).show();
    }
}
