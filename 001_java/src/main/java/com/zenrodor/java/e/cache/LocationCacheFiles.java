/*
 * Maps a cache type, storage location and key to a path under the program's cache directory,
 * then creates, finds or deletes the file there. The path is rebuilt from the same inputs on every
 * call, so callers only need to keep the key. (001's copy, for 001's locations.)
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.mobile.MobileLocation;

import java.io.File;
import java.io.IOException;

public class LocationCacheFiles {
    LocationCacheFiles() {}

    /**
     * Nothing is copied unless the empty target file can be created first; otherwise IOException
     * is thrown. On success the returned value is the path of the copy.
     */
    String put(CacheType type, MobileLocation location, String key, String sourcePath) throws IOException {
        LocalFile file = LocalFile.fromPath(sourcePath);
        File dest = getCacheFile(type, location, key);

        if(FileUtils.createEmptyFileByPath(dest.getPath())) {
            FileUtils.copyFile(file, dest.getParent(), dest.getName());
            return dest.getPath();
        } else {
            throw new IOException("could not create new file");
        }
    }

    String getPath(CacheType type, MobileLocation location, String key) {
        File file = getCacheFile(type, location, key);

        if(file.exists()) {
            return file.getAbsolutePath();
        }

        return null;
    }

    void remove(CacheType type, MobileLocation location, String key) {
        File cacheFile = getCacheFile(type, location, key);

        // If deletion fails, the file is left for the JVM to remove at exit rather than raising an
        // error.
        if(!FileUtils.deleteWithEmptyParentsByPath(cacheFile.getPath())) {
            cacheFile.deleteOnExit();
        }
    }

    void clear(CacheType type) {
        FileUtils.deleteRecursivelyByPath(getCacheFolder(type).getPath());
    }

    File getCacheFolder(CacheType type) {
        return new File(AppInfo.getTempDirectory() + File.separator + type.getCacheFolderName());
    }

    /**
     * The location id is stored by its hashCode, so a folder name may be negative, such as "-42".
     * A key that contains a separator adds more directory levels.
     */
    File getCacheFile(CacheType type, MobileLocation location, String key) {
        return new File(AppInfo.getTempDirectory() + File.separator + type.getCacheFolderName() + File.separator + location.getId().hashCode() + File.separator + key);
    }
}
