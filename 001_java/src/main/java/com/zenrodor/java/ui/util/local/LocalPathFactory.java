/*
 * Builds LocalFile objects backed by LocalFileImpl from a full path or from a parent and a name.
 * Null input yields null rather than an exception.
 */
package com.zenrodor.java.ui.util.local;

import com.zenrodor.java.file.FileFactory;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.common.file.LocalFileImpl;

import java.io.File;

public class LocalPathFactory implements FileFactory {

	/**
	 * From path
	 *
	 * @param path {@link java.lang.String}
	 *
	 * @return {@link LocalFile}
	 * @see FileFactory#fromPath(String)
	 */
	@Override
	public LocalFile fromPath(String path) {
		// A null path gives a null result instead of a LocalFile, so callers must check before
		// use.
		if (path == null) {
			return null;
		}

		return new LocalFileImpl(path);
	}

	/**
	 * From parent and name
	 *
	 * @param parent {@link java.lang.String}
	 * @param name   {@link java.lang.String}
	 *
	 * @return {@link LocalFile}
	 * @see FileFactory#fromParentAndName(String, String)
	 */
	@Override
	public LocalFile fromParentAndName(String parent, String name) {
		// If either part is null, the result is null, so no path is built from a partial input.
		if (parent == null || name == null) {
			return null;
		}

		// Joins the parts with the platform separator and no further checks; parent "a/" and name
		// "b" on a system using "/" gives "a//b".
		return new LocalFileImpl(parent + File.separator + name);
	}
}
