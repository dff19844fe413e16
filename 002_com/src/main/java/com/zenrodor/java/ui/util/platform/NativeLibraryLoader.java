/*
 * Copies a native library file into a natives folder under the application data directory and
 * loads the copy into the running JVM with System.load. Any earlier copy is replaced, and the new
 * copy is marked for deletion when the JVM exits.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.support.Platform2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeLibraryLoader {

    private NativeLibraryLoader() { }

    /**
     * Throws IllegalArgumentException when origin is missing, and FileNotFoundException when the
     * copy cannot be created or ends up empty.
     */
    public static void extractAndLoad(File origin) throws IOException {
        if (!origin.exists()) {
            throw new IllegalArgumentException("Library " + origin.getAbsolutePath() + " does not exist.");
        }

        // For example, origin libfoo.dylib gives <data>/natives/./libfoo.dylib. The dot names the
        // natives folder itself, so mkdirs below creates that folder.
        final File extractionTarget = new File(getNativesDirectory() + File.separator + origin.getName());

        if (!extractionTarget.getParentFile().exists()) {
            extractionTarget.getParentFile().mkdirs();
        }

        if (extractionTarget.exists()) {
            extractionTarget.delete();
        }

        extractionTarget.createNewFile();

        if (!extractionTarget.exists()) {
            throw new FileNotFoundException("File " + extractionTarget.getAbsolutePath() + " does not exist.");
        }

        extractionTarget.deleteOnExit();

        final byte[] buffer = new byte[1024];
        int readBytes;

        try (InputStream is = new FileInputStream(origin);
             OutputStream os = new FileOutputStream(extractionTarget, false)) {
            while ((readBytes = is.read(buffer)) != -1) {
                os.write(buffer, 0, readBytes);
            }
        }

        // A zero length also catches an empty origin file, so System.load is reached only with a
        // non-empty copy.
        if (!extractionTarget.exists() || extractionTarget.length() == 0) {
            throw new FileNotFoundException("Library file " + extractionTarget.getAbsolutePath() + " does not exist or is empty.");
        }
        else {
            System.load(extractionTarget.getAbsolutePath());
        }
    }

    public static String getNativesDirectory() {
        return Platform2.getDataDirectory() + File.separator + "natives" + File.separator + ".";
    }
}
