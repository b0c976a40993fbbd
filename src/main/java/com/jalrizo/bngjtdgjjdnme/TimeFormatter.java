package com.jalrizo.bngjtdgjjdnme;

import java.util.Locale;

/**
 * Formats a track position or duration, in milliseconds as the audio service and the seek bar
 * count them, for the current and total time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour ("0:00", "1:30", "59:59") and "h:mm:ss" from an hour on ("1:00:00").
     * Parts of a second are dropped; a negative time shows as "0:00".
     */
    public static String format(long millis) {
        long totalSeconds = millis > 0 ? millis / 1000 : 0;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
