package com.mivorio.dev722938.app820717;

/**
 * Download callback tied to one item; the result is passed with that item to showTrackInfo.
 */
final class Audio346109$16 implements Callbacks.Callback {
    final Audio346109 this$0;
    final AudioItem val$item;

    Audio346109$16(Audio346109 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        Audio346109.showTrackInfo(this$0, val$item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; any other code is dropped.
        if (code == -3 || code == -1) {
            this$0.errorMessage = message;
        }
    }
}
