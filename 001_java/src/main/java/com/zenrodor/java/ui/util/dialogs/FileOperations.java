/*
 * Offers a FileCopier, plus a static helper that turns a byte
 * count into short text with one decimal place.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.core.FileCopier;

import de.greenrobot.common.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * implementation of various file operations
 */
public class FileOperations implements FileCopier {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean copyFile(final LocalFile localFile, final String path, final String encryptedKey) {

        try {

            // The file is copied to a target formed by joining path and encryptedKey with the
            // platform separator; the outcome of the copy is the whole result.
            FileUtils.copyFile(localFile.getPath(), path + File.separator + encryptedKey);

            return true;

        } catch (final IOException ex) {

            // Any IOException during the copy is reported as false instead of being thrown.
            return false;
        }
    }

    /**
     * Formats a file size as readable text
     * @param sizeInBytes the size to format
     * @param si if SI are used
     * @return the formatted string for the given parameters
     */
    public static String formatSize(final long sizeInBytes, final boolean si) {

        // set unit
        final int unit = si ? 1000 : 1024;

        // return only bytes, if size is smaller then a kilobyte
        if (sizeInBytes < unit) {

            // Counts below the unit, including zero and negative values, are shown as they are,
            // for example 999 B. Otherwise, 1536 with binary units gives exp 1, prefix Ki and 1.5
            // KiB.
            return sizeInBytes + " B";
        }

        // calculate amount of kilo, mega, giga, tera... etc bytes
        final int exp = (int) (Math.log(sizeInBytes) / Math.log(unit));

        // point at the prefix
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");

        // format the string
        return String.format(Locale.US, "%.1f %sB", sizeInBytes / Math.pow(unit, exp), pre);
    }
}
