/*
 * Turns byte counts into short readable strings using binary units, where 1 KB is 1024 bytes, 1 MB
 * is 1048576 and 1 GB is 1073741824. Values below 1024 stay whole bytes. Larger values are divided
 * by their unit and shown with at most one decimal digit. getSizeUnit picks the unit on its own,
 * so callers can show the number and the unit separately.
 */
package com.gn.codebase.util;

import java.text.DecimalFormat;

public final class SizeFormatter {
    /**
     * Formats a content size to be in the form of bytes, KB, MB, or GB
     * @param size
     *            Size to be formatted
     *
     * @return A formatted string representing the size in bytes, KB, MB, or GB
     */
    public static String formatSize(long size) {
        // Zero returns a bare "0" with no unit; negative sizes also land here and print as bytes,
        // e.g. -5 gives "-5 B".
        if (size < 1024) {
            if (size == 0)
                return "0";
            return size + " B";
        }

        // "#.#" keeps at most one fraction digit and drops a trailing zero, e.g. 1536 gives "1.5"
        // and 2048 gives "2".
        DecimalFormat decimalFormatter = new DecimalFormat("#.#");
        String suffix;
        float newSize;

        if (size >= 1024 && size < 1048576) {
            newSize = size / 1024.0f;
            suffix = " KB";
        } else if (size >= 1048576 && size < 1073741824) {
            // E.g. 5242880 / 1048576 = 5.0, formatted as "5 MB".
            newSize = size / 1048576.0f;
            suffix = " MB";
        } else if (size >= 1073741824) {
            newSize = size / 1073741824.0f;
            suffix = " GB";
        } else {
            return "";
        }

        StringBuilder resultBuffer = new StringBuilder(decimalFormatter.format(newSize));
        resultBuffer.append(suffix);

        return resultBuffer.toString();
    }

    /**
     * Uses the same thresholds as formatSize, with no space before the unit, and leaves the unit
     * off when formatUnits is false, e.g. 1536 gives "1.5KB" or "1.5".
     */
    public static String formatSizeShort(long size, boolean formatUnits) {
        if (size < 1024) {
            if (size == 0)
                return "0";
            return formatUnits ? size + "B" : String.valueOf(size);
        }

        DecimalFormat decimalFormatter = new DecimalFormat("#.#");
        String suffix;
        float newSize;

        if (size >= 1024 && size < 1048576) {
            newSize = size / 1024.0f;
            suffix = "KB";
        } else if (size >= 1048576 && size < 1073741824) {
            newSize = size / 1048576.0f;
            suffix = "MB";
        } else if (size >= 1073741824) {
            newSize = size / 1073741824.0f;
            suffix = "GB";
        } else {
            return "";
        }

        StringBuilder resultBuffer = new StringBuilder(decimalFormatter.format(newSize));

        if (formatUnits)
            resultBuffer.append(suffix);

        return resultBuffer.toString();
    }

    /**
     * Returns the unit matching formatSizeShort's thresholds, including "B" for zero, so a number
     * formatted without units can be paired with it.
     */
    public static String getSizeUnit(long size) {
        String suffix = "";

        if (size == 0)
            return "B";

        if (size < 1024)
            return "B";
        else if (size >= 1024 && size < 1048576)
            suffix = "KB";
        else if (size >= 1048576 && size < 1073741824)
            suffix = "MB";
        else if (size >= 1073741824)
            suffix = "GB";

        return suffix;
    }
}
