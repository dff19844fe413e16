/*
 * Declares a yes-or-no validity check on a local file, given two content strings.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.file.LocalFile;

public interface FolderKeyValidator {

    boolean isValid(LocalFile file, String content1, String content2);
}
