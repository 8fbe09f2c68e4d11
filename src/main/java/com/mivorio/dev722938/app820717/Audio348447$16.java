package com.mivorio.dev722938.app820717;

/**
 * Shows Shoutcast info for the item through its owner.
 */
final class Audio348447$16 implements Callbacks.Callback {
	
	final Audio348447 owner;
	final AudioItem item;
	
	Audio348447$16(Audio348447 owner, AudioItem item) { this.owner = owner; this.item = item; }

	@Override
	public final void onResult(ShoutcastInfo info) {
		Audio348447.showTrackInfo(this.owner, item, info);
	}

	/**
	 * Only codes -3 and -1 keep the HTML on the owner. Other codes are ignored.
	 */
	@Override
	public final void onError(String badHtml, int statusCode) {
		if(statusCode == -3 || statusCode == -1)
			owner.errorMessage = badHtml;
	}
}
