/*
 * Installs a native library by copying it into a natives folder under AppInfo.getInternalsDirectory() and
 * calling System.load on the copy. loadNativeLibrary validates the source, recreates the target as
 * an empty file and streams the bytes across. It checks that the copy is non-empty and only then
 * loads it; getNativesDirectory supplies the target folder.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.core.AppInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helper class to load native libraries.
 */
public class NativeLibraryLoader {

    /**
     * Copies the given native library into the natives directory and loads it from there to make the
     * corresponding functions available for java.
     *
     * @param libraryFile the file to be loaded
     * @throws IOException if library can't be loaded
     */
    public static void loadNativeLibrary(File libraryFile) throws IOException {
        // check that the native library exists
        if (!libraryFile.exists()) {
            throw new IllegalArgumentException("Library " + libraryFile.getAbsolutePath() + " does not exist.");
        }
        // The copy keeps the source file name, so two libraries with the same file name end up at
        // the same target path.
        File destLibraryFile = new File(getNativesDirectory() + File.separator + libraryFile.getName());

        // Create the directory for the native libraries
        if (!destLibraryFile.getParentFile().exists()) {
            destLibraryFile.getParentFile().mkdirs();
        }

        // Delete the existing file (and create empty)
        if (destLibraryFile.exists()) {
            // Any earlier copy is removed first, and the output stream below truncates the file,
            // so the loaded bytes always come from this call's source file.
            destLibraryFile.delete();
        }

        destLibraryFile.createNewFile();
        if (!destLibraryFile.exists()) {
            throw new FileNotFoundException("File " + destLibraryFile.getAbsolutePath() + " does not exist.");
        }
        // The deletion is registered before copying, so the copy is scheduled for removal at
        // normal JVM exit even if a later step throws.
        destLibraryFile.deleteOnExit();

        // Copy the sources to the destination file
        final byte[] buffer = new byte[1024];
        try (InputStream inputStream = new FileInputStream(libraryFile)) {
            try (OutputStream outputStream = new FileOutputStream(destLibraryFile, false)) {
                int readCount;
                while ((readCount = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readCount);
                }
            }
        }

        // An empty source file also ends here, since its copy has length zero; passing the check
        // leads to System.load, which needs the absolute path used here.
        if (!destLibraryFile.exists() || destLibraryFile.length() == 0) {
            throw new FileNotFoundException("Library file " + destLibraryFile.getAbsolutePath() + " does not exist or is empty.");
        }

        // Import the library in the memory space
        System.load(destLibraryFile.getAbsolutePath());
    }

    /**
     * Provides the natives directory.
     * @return the natives directory
     */
    public static String getNativesDirectory() {
        // The path ends in a "." segment, so a file name appended after a separator lands directly
        // inside the natives folder.
        return AppInfo.getInternalsDirectory() + File.separator + "natives" + File.separator + ".";
    }
}
