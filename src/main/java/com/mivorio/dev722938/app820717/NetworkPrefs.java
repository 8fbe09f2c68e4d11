package com.mivorio.dev722938.app820717;

import android.os.Environment;

/**
 * Where the audio cache may work. The app has no settings screen: offline playback and queued
 * downloads are always allowed.
 */
public final class NetworkPrefs {

    private NetworkPrefs() {
    }

    /**
     * The cache lives on external storage, so it can only be used while that is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isOfflinePlaybackAllowed() {
        return true;
    }

    public static boolean isQueuedDownloadAllowed() {
        return true;
    }
}
