package com.elvotra.siju;

import java.io.File;
import java.util.regex.Pattern;

/**
 * File name helpers for saved and cached attachments. (Byte copies use commons-io's FileUtils.)
 */
public class FileUtils {

    /** Characters that cannot appear in a file name on the device's file systems. */
    private static final Pattern INVALID_FILENAME_CHARS = Pattern.compile("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]");

    /**
     * The name with every character a file system rejects (path separators, control characters,
     * : * ? " < > |) replaced by '_'. A null or empty name gives "noname".
     */
    public static String sanitizeFilename(String filename) {
        if (filename == null || filename.trim().isEmpty()) {
            return "noname";
        }
        return INVALID_FILENAME_CHARS.matcher(filename).replaceAll("_");
    }

    /** Same as {@link #sanitizeFilename(String)}; the attachment cache uses this name. */
    public static String toSafeFileName(String filename) {
        return sanitizeFilename(filename);
    }

    /**
     * A file in directory named filename, or, when that exists already, "name-1.ext",
     * "name-2.ext" ... the first that does not exist.
     */
    public static File createUniqueFile(File directory, String filename) {
        File file = new File(directory, filename);
        if (!file.exists()) {
            return file;
        }
        int dot = filename.lastIndexOf('.');
        String name = dot > 0 ? filename.substring(0, dot) : filename;
        String extension = dot > 0 ? filename.substring(dot) : "";
        for (int i = 1; ; i++) {
            file = new File(directory, name + "-" + i + extension);
            if (!file.exists()) {
                return file;
            }
        }
    }
}
