/*
 * Turns milliseconds into clock text. Negative input counts as zero and partial seconds are
 * dropped, so 1999 gives "0:01" and 3725000 gives "1:02:05".
 */
package com.callevio.abdolhamidkichksdfgh;

import java.util.Locale;

/**
 * Formats playback times given in milliseconds.
 */
public final class TimeFormatter {
    /**
     * m:ss below an hour, h:mm:ss from an hour up: 75000 gives "1:15".
     */
    public static String format(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
