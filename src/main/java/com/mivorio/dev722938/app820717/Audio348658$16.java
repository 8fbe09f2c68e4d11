package com.mivorio.dev722938.app820717;

/**
 * Download listener that is bound to a single AudioItem.
 */
final class Audio348658$16
    implements Callbacks.Callback
{

    final Audio348658 this$0;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo downloadresult)
    {
        // Passes the result on to the owning Audio348658 together with the item this listener was
        // made for.
        Audio348658.showTrackInfo(this$0, item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 set errorMessage. Other codes are ignored, and a later message
        // overwrites an earlier one.
        if (i == -3 || i == -1)
        {
            this$0.errorMessage = s;
        }
    }

    Audio348658$16(Audio348658 audio348658, AudioItem audioitem)
    {
        this$0 = audio348658;
        item = audioitem;
    }
}
