/*
 * Forwards Shoutcast lookup results to the owner for display, and on error types -3 or -1 keeps
 * the data that failed in the owner's lastBadHtml.
 */
package com.mivorio.dev722938.app820717;

final class ShoutcastResultCallback implements Callbacks.Callback {
	final Audio348016 owner;
	final AudioItem item;
	ShoutcastResultCallback(Audio348016 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
		
	}

	@Override
	public final void onError(String baddata, int errorType) {
		if (errorType == -3
				|| errorType == -1) {
			// Remember the data that caused the failure.
			owner.lastBadHtml = baddata;
		}
	}
}
