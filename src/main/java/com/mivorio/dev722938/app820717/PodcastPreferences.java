/*
 * Reads the chosen PlayerType from the app's private shared preferences, falling back to STREAM
 * when none is stored.
 */
package com.mivorio.dev722938.app820717;

import android.content.Context;

/**
 * The player preferences of the app.
 */
final class PodcastPreferences {

    private static final String PREFS_NAME = "com.mivorio.dev722938.app820717.PodcastPreferences";

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        // A stored string that names no PlayerType makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name()));
    }
}
