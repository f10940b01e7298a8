/*
 * Formats a millisecond playback time as minutes and two-digit seconds.
 */
package net.mivorio.dev260045.app804495;

import java.util.Locale;

/**
 * Playback times as m:ss.
 */
public final class TimeFormatter {

    public static String format(int ms) {
        int seconds = ms / 1000;
        // For example, 61999 ms truncates to 61 s and shows as "1:01".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
