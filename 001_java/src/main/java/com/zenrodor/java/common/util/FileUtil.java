/*
 * Deletes a file or folder tree where a failure does not matter (leftover temporary files).
 */
package com.zenrodor.java.common.util;

import com.zenrodor.java.support.FileHelper;

import java.io.File;

public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes the file, or the folder with everything below it; returns whether it is gone. A null
     * file or a failure to delete is ignored.
     */
    public static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        try {
            return FileHelper.deleteRecursively(file);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
