package com.zenrodor.java.e.cache;

import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.mobilelocation.MobileLocation;
import de.greenrobot.common.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class CacheFiles {

	CacheFiles() {
	}

	/**
	 * Copies a source file to a cached location.
	 * 
	 * @param cacheType      the cache type
	 * @param mobileLocation the mobile location
	 * @param hash           the entry hash
	 * @param sourcePath     the source path
	 * @return the newly cached file path
	 * @throws IOException if the file could not be created or copied
	 */
	String copyToCache(CacheType cacheType, MobileLocation mobileLocation, String hash, String sourcePath) throws IOException {
		File source = new File(sourcePath);
		File destination = this.getCacheFile(cacheType, mobileLocation, hash);

		if (FileHelper.createFile(destination)) {
			FileUtils.copyFile(source, destination);
		} else {
			throw new IOException("could not create new file");
		}

		return destination.getPath();
	}

	/**
	 * Gets a cached path. Returns {@code null} if no path exists.
	 * 
	 * @param cacheType      the cache type
	 * @param mobileLocation the mobile location
	 * @param hash           the entry hash
	 * @return the cached path (if exists)
	 */
	String getCachedPath(CacheType cacheType, MobileLocation mobileLocation, String hash) {
		File file = this.getCacheFile(cacheType, mobileLocation, hash);

		if (file.exists()) {
			return file.getAbsolutePath();
		}

		return null;
	}

	/**
	 * Removes the cached file and its parent directory if empty.
	 * 
	 * @param cacheType      the cache type
	 * @param mobileLocation the mobile location
	 * @param hash           the entry hash
	 */
	void removeCachedFile(CacheType cacheType, MobileLocation mobileLocation, String hash) {
		File cachedItem = this.getCacheFile(cacheType, mobileLocation, hash);

		// delete on exit if the file could not be deleted now
		if (!FileHelper.deleteFileAndParentIfEmpty(cachedItem)) {
			cachedItem.deleteOnExit();
		}
	}

	/**
	 * Clears (recursively removes) the entire given cache folder.
	 * 
	 * @param cacheType the cache type
	 */
	void clearCacheFolder(CacheType cacheType) {
		FileHelper.deleteRecursively(this.getCacheFolder(cacheType));
	}

	File getCacheFolder(CacheType cacheType) {
		return new File(Platform2.getCachePath() + File.separator + cacheType.getCacheFolderName());
	}

	/**
	 * Gets the cache file for the given cache type, mobile location and hash.
	 * 
	 * @param cacheType      the cache type
	 * @param mobileLocation the mobile location
	 * @param hash           the entry hash
	 * @return the cache file
	 */
	File getCacheFile(CacheType cacheType, MobileLocation mobileLocation, String hash) {
		File folder = new File(Platform2.getCachePath() + File.separator + cacheType.getCacheFolderName() + File.separator
				+ Long.toString(mobileLocation.getId().hashCode()));
		File file = new File(folder.getPath() + File.separator + hash);

		if (!isInsideFolder(folder, file)) {
			throw new IllegalArgumentException("cache file is not located inside its cache folder");
		}

		return file;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
