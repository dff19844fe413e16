/*
 * Resolves a MIME type by passing the file name straight to PathUtils.resolveMimeType.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.core.MimeTypeResolver;

/**
 * implementation of the mime type resolver
 */
public class NameResolver implements MimeTypeResolver {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMimeType(final String fileName) {

        return PathUtils.resolveMimeType(fileName);
    }
}
