package com.mivorio.dev722938.app820717;

import java.util.Locale;

/**
 * Formats a track time for the controls: "m:ss", or "h:mm:ss" from an hour up.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int milliseconds) {
        int seconds = milliseconds / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
