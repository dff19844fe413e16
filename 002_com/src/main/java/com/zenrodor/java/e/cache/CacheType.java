package com.zenrodor.java.e.cache;

public enum CacheType {

	/**
	 * A cache for upload.
	 */
	UPLOAD,

	/**
	 * A cache for download.
	 */
	DOWNLOAD,

	/**
	 * A cache for the presentation to the user.
	 */
	PRESENTATION;

	/**
	 * Gets the cache folder name.
	 * 
	 * @return the cache folder name
	 */
	public final String getCacheFolderName() {
		switch (this) {
			case UPLOAD:
				return ".u";
			case DOWNLOAD:
				return ".d";
			case PRESENTATION:
				return ".p";
			default:
				return null;
		}
	}
}
