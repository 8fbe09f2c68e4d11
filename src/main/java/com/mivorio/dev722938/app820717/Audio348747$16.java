package com.mivorio.dev722938.app820717;

/**
 * Listener tied to one item: finished downloads are handed to showTrackInfo together with that item.
 */
final class Audio348747$16
	implements Callbacks.Callback {

	final Audio348747 outer;
	final AudioItem item;

	Audio348747$16(Audio348747 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		Audio348747.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String url, int result) {
		// Keep the URL for the failure codes -3 and -1
		if (result == -3 || result == -1) {
			// Other result codes leave errorMessage unchanged.
			outer.errorMessage = url;
		}
	}
}
