package com.allarel.utils;

import java.util.Locale;

/**
 * Byte counts as display text.
 */
public class TimeChange {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * Download sizes: megabytes above 1 MB, otherwise kilobytes, two decimals ("3.25MB", "512.00KB").
     */
    public static String bytes2kb(long bytes) {
        if (bytes >= MB) {
            return String.format(Locale.US, "%.2fMB", (double) bytes / MB);
        }
        return String.format(Locale.US, "%.2fKB", (double) bytes / KB);
    }

    /**
     * Copy sizes: the largest unit from B to GB that keeps the value at 1 or above ("1.50GB").
     */
    public static String getNetFileSizeDescription(long size) {
        if (size >= GB) {
            return String.format(Locale.US, "%.2fGB", (double) size / GB);
        } else if (size >= MB) {
            return String.format(Locale.US, "%.2fMB", (double) size / MB);
        } else if (size >= KB) {
            return String.format(Locale.US, "%.2fKB", (double) size / KB);
        }
        return size + "B";
    }
}
