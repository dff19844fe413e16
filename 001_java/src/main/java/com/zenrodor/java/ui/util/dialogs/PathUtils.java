/*
 * MIME type lookup by file name for the desktop: the JDK's table of file name extensions (the
 * content-types table that URLConnection uses). A name whose extension the table does not know,
 * or a null name, gives null.
 */
package com.zenrodor.java.ui.util.dialogs;

import java.net.URLConnection;

public class PathUtils {

    public static String resolveMimeType(String fileName) {
        if (fileName == null) {
            return null;
        }
        return URLConnection.getFileNameMap().getContentTypeFor(fileName);
    }
}
