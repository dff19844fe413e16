/*
 * File helpers for temporary paths, copying, creating and deleting files through LocalFile.
 * Temporary paths put a millisecond-timestamp folder under the app temp directory. copyToTemp
 * creates an empty target there, which also makes the folder, then hands the copy to the shared
 * fileCopier. The deletion helpers treat nothing to delete as success, except
 * deleteRecursivelyByPath, which returns false for a null or empty path.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

public class FileUtils {

    /**
     * Must be assigned before copyFile or copyToTemp is used, since both call it directly.
     */
    public static FileCopier fileCopier;

    public static String tempFilePath(String name) {
        // With name "a.txt" at 1234 ms this gives temp/1234/a.txt; names used in the same
        // millisecond share one folder.
        return AppInfo.getTempDirectory() + File.separator + new Date().getTime() + File.separator + name;
    }

    public static String hashedTempFilePath(String name) {
        // The name's hashCode replaces the name, so "a" becomes temp/<ms>/97; the value can be
        // negative, and two names can share one hash.
        return AppInfo.getTempDirectory() + File.separator + new Date().getTime() + File.separator + name.hashCode();
    }

    public static boolean copyFile(LocalFile sourceFile, String destFolderPath, String destFileName) {
        return fileCopier.copyFile(sourceFile, destFolderPath, destFileName);
    }

    public static String copyToTemp(String sourcePath) throws IOException {
        LocalFile sourceFile = LocalFile.fromPath(sourcePath);
        String targetPath = tempFilePath(sourceFile.getName());
        LocalFile targetFile = LocalFile.fromPath(targetPath);
        // Creating the empty file first also creates the timestamp folder that the copier writes
        // into.
        if (!createEmptyFile(targetFile)) {
            throw new IOException("Could not create temporary file " + targetPath);
        }

        if (!copyFile(sourceFile, targetFile.getParent(), targetFile.getName())) {
            throw new IOException("Could not copy " + sourcePath + " to " + targetPath);
        }
        return targetPath;
    }

    public static boolean deleteWithEmptyParentsByPath(String path) {
        if (path == null || path.length() <= 0 || path.equals("")) {
            return true;
        }
        return deleteWithEmptyParents(LocalFile.fromPath(path));
    }

    public static boolean deleteWithEmptyParents(LocalFile file) {
        if (file == null) {
            return true;
        }

        // Only the direct parent is checked; grandparent folders stay even if they become empty.
        LocalFile parentFolder = LocalFile.fromPath(file.getParent());
        if (parentFolder.exists()) {
            LocalFile[] files = parentFolder.listFiles();
            // A parent with a null or empty listing, or whose only entry equals this file, is
            // removed whole, together with the file.
            if (files == null || files.length == 0 || (files.length == 1 && files[0].equals(file))) {
                return deleteRecursively(parentFolder);
            }
        }

        // A file that is already gone counts as deleted.
        if (file.exists() && !file.delete()) {
            return false;
        }

        return true;
    }

    public static boolean deleteRecursively(LocalFile file) {
        if (file == null || !file.exists()) {
            return true;
        }

        if (file.isDirectory() && file.listFiles() != null) {
            for (LocalFile child : file.listFiles()) {
                // Results for children are ignored; the value returned reflects only the delete of
                // file itself.
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteRecursivelyByPath(String path) {
        if (path == null || path.length() <= 0 || path.equals("")) {
            return false;
        }
        return deleteRecursively(LocalFile.fromPath(path));
    }

    public static boolean createEmptyFile(LocalFile file) {
        if (file == null) {
            return false;
        }

        // An existing file is removed first, so the file is recreated empty instead of kept with
        // its content.
        if (file.exists()) {
            if (!file.delete()) {
                return false;
            }
        }

        LocalFile parent = LocalFile.fromPath(file.getParent());
        if (!parent.exists()) {
            boolean success = parent.mkdirs();
            // Another thread may have made the folder since the check above (two temporary files
            // named in the same millisecond share it): a folder that exists is no failure.
            if (!success && !parent.isDirectory()) {
                return false;
            }
        }

        try {
            return file.createNewFile();
        } catch (SecurityException e) {
            Logger.getCommon().errorWithException("file-helper create-new-file", e);
        }
        return false;
    }

    public static boolean createEmptyFileByPath(String path) {
        if (path == null || path.length() <= 0 || path.equals("")) {
            return false;
        }
        return createEmptyFile(LocalFile.fromPath(path));

    }

    public static String formatSize(long size) {
        // Sizes below 1024, zero and negatives included, print as whole bytes, with only 1 in the
        // singular.
        if (size == 1) {
            return size + " Byte";
        } else if (size < 1024) {
            return size + " Bytes";
        }
        // For 1536 bytes, log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is K and the
        // text is "1.50 KB"; the default locale decides the decimal separator.
        int exp = (int) (Math.log(size) / Math.log(1024));
        char pre = "KMGTPE".charAt(exp - 1);
        return String.format(Locale.getDefault(), "%.2f %sB", size / Math.pow(1024, exp), pre);
    }

    /**
     * Names other files use: getTempPath for tempFilePath, delete for deleteRecursively.
     */
    public static String getTempPath(String name) {
        return tempFilePath(name);
    }

    public static boolean delete(LocalFile file) {
        return deleteRecursively(file);
    }
}
