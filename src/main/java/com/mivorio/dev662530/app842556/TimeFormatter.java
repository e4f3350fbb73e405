package com.mivorio.dev662530.app842556;

import java.util.Locale;

/** Track times as the controls show them. */
public class TimeFormatter {
    /** 65000 ms gives "1:05", 3725000 ms gives "1:02:05"; a negative time gives "0:00". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
