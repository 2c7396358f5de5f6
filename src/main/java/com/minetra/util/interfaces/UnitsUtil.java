/*
 * Turns a byte count into a short text in binary units.
 */
package com.minetra.util.interfaces;

/**
 * Formats sizes in bytes for people to read.
 */
public final class UnitsUtil {

    /**
     * Each entry is 1024 times the one before, and the loop stops at the last, so very large
     * counts stay in EB.
     */
    private static final String[] UNITS = { "KB", "MB", "GB", "TB", "PB", "EB" };

    private UnitsUtil() {
    }

    /**
     * Formats a number of bytes: below 1024 as "n bytes", else in the largest binary unit that
     * keeps the value at 1 or more, with one decimal, for example 1536 gives "1.5 KB".
     */
    public static String bytesToHumanReadableString(long bytes) {
        long abs = Math.abs(bytes);
        if (abs < 1024) {
            return bytes + " bytes";
        }
        // Working on a double keeps the fraction: 5000000 gives 4882.8 after one division and 4.8
        // MB after two. The sign is kept, so -2048 gives -2.0 KB.
        double value = bytes;
        int unit = -1;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(java.util.Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
