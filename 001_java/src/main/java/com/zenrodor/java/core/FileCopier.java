/*
 * Copies a local file into a target folder under a given file name and tells whether it worked.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.file.LocalFile;

public interface FileCopier {

    boolean copyFile(LocalFile file, String targetFolderPath, String targetFileName);
}
