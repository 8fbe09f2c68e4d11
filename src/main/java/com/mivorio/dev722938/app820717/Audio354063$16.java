package com.mivorio.dev722938.app820717;

final class Audio354063$16 implements Callbacks.Callback {
    Audio354063$16(Audio354063 audio_354063, AudioItem audioitem)
    {
        super();
        activity = audio_354063;
        item = audioitem;
    }

    @Override
    public final void onError(String msg, int error)
    {
        // Only these two error codes keep their message. Every other error is ignored.
        if(error == -3 || error == -1)
            activity.errorMessage = msg;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        // The result is handed back together with the item this listener was built for.
        Audio354063.showTrackInfo(activity, item, result);
    }

    final Audio354063 activity;
    final AudioItem item;
}
