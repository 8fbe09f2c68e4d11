package com.mivorio.dev722938.app820717;

/**
 * A live stream's status, as its server's status page gives it.
 */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The one instance that stands for "no info"; callers compare it by reference.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }
}
