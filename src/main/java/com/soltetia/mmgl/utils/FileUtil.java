package com.soltetia.mmgl.utils;

import java.io.File;

public class FileUtil {

    /**
     * Deletes a file, or a directory with everything below it.
     */
    public static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result is ignored, so a failed delete leaves the entry silently.
        file.delete();
    }
}
