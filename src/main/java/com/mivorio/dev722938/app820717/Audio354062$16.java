/*
 * Listens for a track download: it passes the result to Audio354062 with its item and keeps the
 * ETag reported for status codes -3 and -1.
 */
package com.mivorio.dev722938.app820717;

/**
 * Handles track download result.
 */
final class Audio354062$16 implements Downloader.ResultListener {
    final Audio354062 audio;
    final AudioItem item;

    Audio354062$16(Audio354062 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        Audio354062.access$3300(audio, item, result);
    }

    @Override
    public void onStatus(String eTag, int statusCode) {
        // The ETag is kept only for these two codes; for any other code lastETag is left
        // unchanged.
        if (statusCode == -3
                || statusCode == -1)
            audio.lastETag = eTag;
    }
}
