/*
 * Maps attachment names to files in one subdirectory of the app's external cache directory.
 * getOrCreateFile prepares that directory first, creating it or deleting files last modified more
 * than twelve hours ago, then returns a path. getCachedFile only builds the path, so it neither
 * creates the directory nor prunes it. Neither method creates the file itself.
 */
package com.elvotra.siju;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Manages a single directory where attachment files are placed. Files older than twelve hours
 * are removed when the directory is prepared for writing.
 */
public class AttachmentStore {
    private static String directoryName = "attachments";
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static long maxAgeMillis = 12 /* hours */ * 60 * 60 * 1000;

    public static File getOrCreateFile(Context context, String name) throws IOException {
        File filesDir = ensureCacheDir(context);
        String filename = name;
        filename = FileUtils.toSafeFileName(filename);
        return new File(filesDir, filename);
    }

    private static File ensureCacheDir(Context context) throws IOException {
        File cacheDir = getCacheDir(context);
        if (cacheDir.exists()) {
            deleteOldFiles(cacheDir);
        } else {
            // mkdir makes only the last path level, so it fails and raises IOException when the
            // external cache directory itself is absent.
            if (!cacheDir.mkdir()) {
                throw new IOException("Couldn't create temporary attachment store: " + cacheDir.getAbsolutePath());
            }
        }

        return cacheDir;
    }


    public static File getCachedFile(Context context, String name) {
        File filesDir = getCacheDir(context);
        String filename =name;
        filename = FileUtils.toSafeFileName(filename);
        return new File(filesDir, filename);
    }

    private static void deleteOldFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null on an I/O error or when the path is not a directory, and then
        // nothing is pruned.
        if (files == null) {
            return;
        }

        long expired = System.currentTimeMillis() - maxAgeMillis;
        for (File f : files) {
            // A failed delete is ignored, and that file is tried again on the next prepare.
            if (f.lastModified() < expired) {
                f.delete();
            }
        }
    }

    private static File getCacheDir(Context context) {
        return new File(context.getExternalCacheDir(), directoryName);
    }
}
