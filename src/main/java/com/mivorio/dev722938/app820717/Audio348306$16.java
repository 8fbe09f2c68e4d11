package com.mivorio.dev722938.app820717;

/**
 * Download callbacks tied to one item. Results go to showTrackInfo together with that item.
 */
final class Audio348306$16 implements Callbacks.Callback
{
    final Audio348306 outer;
    final AudioItem item;

    Audio348306$16(Audio348306 audio, AudioItem audioItem)
    {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        Audio348306.showTrackInfo(outer, item, result);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Keep the message only for the -3 and -1 codes
        if (i == -3 || i == -1)
        {
            // Other codes leave any earlier message in place.
            outer.errorMessage = s;
        }
    }
}
