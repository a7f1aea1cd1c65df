/*
 * Turns milliseconds into clock text, with an hours field only from one hour up.
 */
package com.obmeren.badshahheartless;

import java.util.Locale;

/** Position and duration as text: "0:00", "3:07", "1:02:03". */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String formatTime(int ms) {
        // Negatives clamp to zero; 3723000 gives 1 hour, so "1:02:03".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
