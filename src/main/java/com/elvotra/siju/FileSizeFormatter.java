/*
 * Formats a byte count as a one-decimal KB, MB or GB label, or as raw bytes up to 1024, truncating
 * through integer division rather than rounding.
 */
package com.elvotra.siju;

import android.content.Context;

public class FileSizeFormatter {

    public static String formatSize(Context context, long size) {
        String suffix = null;

        if (size > 1024000000L) {
            size=size/(102400000L);
            suffix = "GB";
            return  (((float)size)/10)+suffix;
        } else if (size > 1024000) {
            size=size/(102400L);
            suffix = "MB";
            return  (((float)size)/10)+suffix;
        } else if (size > 1024) {
            // For 2,048 bytes: 2048 / 102 = 20, shown as 2.0KB.
            size/=102;
            suffix = "KB";
            return  (((float)size)/10)+suffix;
        } else {
            suffix = "bytes";
            return  size+suffix;
        }
    }
}
