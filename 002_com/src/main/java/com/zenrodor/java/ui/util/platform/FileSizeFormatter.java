/*
 * The MIME resolver that ComponentInitializer installs for 002 (support.FileHelper): MIME types
 * come from 001's NameResolver; checkFileType tells whether a file is of a given type; format
 * gives a file size as text for the browser's detail view.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.support.MimeResolver;
import com.zenrodor.java.ui.util.dialogs.NameResolver;

import java.io.File;
import java.util.Locale;

public class FileSizeFormatter extends NameResolver implements MimeResolver {

    /**
     * True when the file name ends with the extension (any case) or resolves to the MIME type.
     */
    @Override
    public boolean checkFileType(File sourceFile, String fileExtension, String fileMimeType) {
        String name = sourceFile.getName().toLowerCase(Locale.ROOT);
        if (fileExtension != null && name.endsWith("." + fileExtension.toLowerCase(Locale.ROOT))) {
            return true;
        }
        return fileMimeType != null && fileMimeType.equalsIgnoreCase(getMimeType(sourceFile.getName()));
    }

    /**
     * The size in bytes as text with its unit: in steps of 1000 (kB, MB, ...) when si is true,
     * else in steps of 1024 (KiB, MiB, ...).
     */
    public static String format(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
