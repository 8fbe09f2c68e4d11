package com.mivorio.dev722938.app820717;

/**
 * Listener tied to one item: finished downloads are handed to access$3300 together with that item.
 */
final class Audio348747$16
	implements Downloader.ResultListener {

	final Audio348747 outer;
	final AudioItem item;

	Audio348747$16(Audio348747 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(DownloadResult result) {
		Audio348747.access$3300(outer, item, result);
	}

	@Override
	public final void onDownloadStatus(String url, int result) {
		// Keep the URL for the failure codes -3 and -1
		if (result == -3 || result == -1) {
			// Other result codes leave pendingDownloadUrl unchanged.
			outer.pendingDownloadUrl = url;
		}
	}
}
