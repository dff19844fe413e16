package com.zenrodor.java.support;

import java.io.File;

/**
 * Resolves a MIME type from a file name and tests a File against an extension and MIME type;
 * FileHelper delegates both here.
 */
public interface MimeResolver {
	public String getMimeType(String fileName);
	public boolean checkFileType(File sourceFile, String fileExtension, String fileMimeType);
}
