/*
 * Relays one track-info request for an AudioItem back to Audio348391: a ShoutcastInfo result goes
 * to showTrackInfoLater, and an error keeps its reason in lastBadHtml only for response codes -1
 * and -3, ignoring others.
 */
package com.mivorio.dev722938.app820717;

final class AudioItemCallback implements Callbacks.Callback
{
    final AudioItem item;
    final Audio348391 audio;

    AudioItemCallback(Audio348391 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result)
    {
        audio.showTrackInfoLater(item, result);
    }

    @Override
    public final void onError(String reason, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = reason;
        }
    }
}
