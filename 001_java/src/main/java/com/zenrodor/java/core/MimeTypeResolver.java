/*
 * Maps a file name to a MIME type string; MimeTypes treats a null result as unknown.
 */
package com.zenrodor.java.core;

public interface MimeTypeResolver {

    String getMimeType(String fileName);
}
