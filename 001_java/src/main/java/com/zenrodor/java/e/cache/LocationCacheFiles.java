/*
 * The files of the caches of 001's locations, under the program's cache directory:
 * <cache directory>/<cache type folder>/<hash of the location id>/<key>. A key may hold a
 * sub-folder (the presentation copies keep their display name inside one). Removing a file also
 * removes its folder once that is empty.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.mobile.MobileLocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class LocationCacheFiles {

    LocationCacheFiles() {
    }

    /**
     * Copies the file at source (a path or a file URI) into the cache under key; returns the
     * cached path.
     */
    String put(CacheType cacheType, MobileLocation mobileLocation, String key, String source) throws IOException {
        File destination = getFile(cacheType, mobileLocation, key);
        File folder = destination.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("could not create cache folder");
        }

        try (InputStream in = LocalFile.fromPath(source).openInputStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return destination.getPath();
    }

    /**
     * The cached path, null when nothing is cached under key.
     */
    String getPath(CacheType cacheType, MobileLocation mobileLocation, String key) {
        File file = getFile(cacheType, mobileLocation, key);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    void remove(CacheType cacheType, MobileLocation mobileLocation, String key) {
        File file = getFile(cacheType, mobileLocation, key);
        // a file in use is deleted when the program ends
        if (file.exists() && !FileUtils.deleteWithEmptyParentsByPath(file.getPath())) {
            file.deleteOnExit();
        }
    }

    void clear(CacheType cacheType) {
        FileUtils.deleteRecursivelyByPath(getFolder(cacheType).getPath());
    }

    private File getFolder(CacheType cacheType) {
        return new File(AppInfo.getCacheDirectory() + File.separator + cacheType.getCacheFolderName());
    }

    private File getFile(CacheType cacheType, MobileLocation mobileLocation, String key) {
        File folder = new File(getFolder(cacheType), Long.toString(mobileLocation.getId().hashCode()));
        File file = new File(folder, key);
        try {
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                throw new IllegalArgumentException("cache file is not located inside its cache folder");
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("cache file path cannot be resolved", e);
        }
        return file;
    }
}
