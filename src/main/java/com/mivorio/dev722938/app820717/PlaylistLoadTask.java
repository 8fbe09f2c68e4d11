package com.mivorio.dev722938.app820717;

/**
 * Implemented by the audio cache service; its listener hears each change of a cached track.
 */
public interface PlaylistLoadTask {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
