/*
 * Hands a download result and its item to the owner's showTrackInfo. On error, it keeps the
 * returned HTML in lastBadHtml only for error codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev722938.app820717;

final class TrackInfoCallback implements Downloader.ResultListener {
    final Audio348599 owner;
    final AudioItem item;

    TrackInfoCallback(final Audio348599 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        owner.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
