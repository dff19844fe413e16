/*
 * The MIME resolver that ComponentInitializer installs for 002 (support.FileHelper): MIME types
 * come from 001's NameResolver; checkFileType tells whether a file is of a given type.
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
}
