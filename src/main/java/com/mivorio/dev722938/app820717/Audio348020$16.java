package com.mivorio.dev722938.app820717;

/**
 * Passes a download result for item_p on to its outer object.
 */
final class Audio348020$16 implements Callbacks.Callback
{
    final Audio348020 outer_p;
    final AudioItem item_p;
    
    Audio348020$16(final Audio348020 outer, final AudioItem item_p) {
        super();
        this.outer_p = outer;
        this.item_p = item_p;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo result) {
        Audio348020.showTrackInfo(this.outer_p, this.item_p, result);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep their message; any other error is dropped here.
        if (code == -3 || code == -1) {
            this.outer_p.errorMessage = message;
        }
    }
}
