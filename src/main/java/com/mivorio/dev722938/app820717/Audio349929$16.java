/*
 * Forwards Shoutcast info for one audio item to Audio349929 for display; for error codes -3 or -1
 * it keeps the response text in audio.lastBadHtml.
 */
package com.mivorio.dev722938.app820717;

final class Audio349929$16 implements Callbacks.Callback {
    final Audio349929 audio;
    final AudioItem audioItem;
    
    Audio349929$16(Audio349929 audio, AudioItem audioItem) {
	    super();
	    this.audio = audio;
	    this.audioItem = audioItem;
    }
    
	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
    	audio.showTrackInfo(audioItem, shoutcastInfo);
	}

	@Override
	public final void onError(String response, int errorCode) {
    	if (errorCode == -3 || errorCode == -1) {
        	audio.lastBadHtml = response;
    	}
	}
	
}
