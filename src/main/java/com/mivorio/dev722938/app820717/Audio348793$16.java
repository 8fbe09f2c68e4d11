package com.mivorio.dev722938.app820717;

final class Audio348793$16
    implements Callbacks.Callback
{

    final Audio348793 activity;
    final AudioItem item;

    Audio348793$16(Audio348793 audio_348793, AudioItem audioitem)
    {
        activity = audio_348793;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        Audio348793.showTrackInfo(activity, item, shoutcastinfo);
    }

    /**
     * Only status codes -3 and -1 record the message. Other codes leave errorMessage unchanged.
     */
    @Override
    public final void onError(String s, int i)
    {
        if(i == -3 || i == -1)
        {
            activity.errorMessage = s;
        }
    }
}
