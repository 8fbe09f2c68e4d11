package com.mivorio.dev722938.app820717;

/**
 * Receives a track's tags on the main thread; null when it has none.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
