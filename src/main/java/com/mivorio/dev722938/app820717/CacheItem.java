package com.mivorio.dev722938.app820717;

/**
 * What the audio cache knows of one track: its state, the name of its file in the cache
 * directory, whether that file has been downloaded, and a size.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public String fileName = "";
    public boolean cached;
    public int size;

    /**
     * The one item that stands for a track the cache does not hold.
     */
    public static CacheItem getEmptyItem() {
        return EMPTY;
    }
}
