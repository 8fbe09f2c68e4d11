package com.mivorio.dev722938.app820717;

import android.widget.Toast;

final class Audio346109$19 implements Runnable {
    final Audio346109 this$0;

    Audio346109$19(Audio346109 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
