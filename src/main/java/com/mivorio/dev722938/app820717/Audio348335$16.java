/*
 * Callback tied to one AudioItem that passes received Shoutcast info to the owner's showTrackInfo
 * and keeps the error text only for two codes.
 */
package com.mivorio.dev722938.app820717;

final class Audio348335$16 implements Callbacks.Callback {
    final Audio348335 owner;
    final AudioItem item;

    Audio348335$16(Audio348335 audio348335, AudioItem audioitem) {
        owner = audio348335;
        item = audioitem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 store the text as lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
