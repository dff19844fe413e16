/*
 * Coordinates the settings store, the entry database and the files on disk. Each public call first
 * builds any of the three that is missing. Size queries read the database, while clearing and
 * trimming remove database rows and their matching files together. Eviction removes presentation
 * entries before downloads, taking each list in last-accessed order, and stops once the total size
 * reaches the goal. (001's copy, for 001's locations; the package's CacheManager serves 002's.)
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Central class for handling caching. Uses {@link CacheDatabase}, {@link LocationCacheFiles} and {@link CacheSettingsStore} internally.
 * {@link CacheType#UPLOAD} entries are never deleted during evictions.
 */
public class LocationCacheManager {
    CacheSettingsStore settings;
    CacheDatabase database;
    LocationCacheFiles fileCache;

    public long getMaxSize() throws SQLException {
        ensureInitialized();

        return settings.getSettings().getMaxSize();
    }

    /**
     * The new limit is saved before eviction starts, so getMaxSize reports it even when eviction
     * frees less than was asked. Returns the items whose cached copies were removed.
     */
    public List<MobileLocationItem> trimToSize(long newSize) throws SQLException {
        ensureInitialized();

        CacheSettings cacheSettings = settings.getSettings();
        cacheSettings.setMaxSize(newSize);
        settings.setSettings(cacheSettings);

        return evict(newSize, null);
    }

    public long getSize(CacheType type) throws SQLException {
        ensureInitialized();

        return database.getTotalSizeByType(type);
    }

    public void clear(CacheType type) throws SQLException {
        ensureInitialized();

        database.deleteByType(type);
        fileCache.clear(type);
    }

    /**
     * Restores default settings and empties every cache type, including uploads, which eviction
     * never touches.
     */
    public void reset() throws SQLException {
        ensureInitialized();

        settings.setSettings(new CacheSettings());
        clear(CacheType.PRESENTATION);
        clear(CacheType.UPLOAD);
        clear(CacheType.DOWNLOAD);
    }

    /**
     * Reads the fields directly, so ensureInitialized must already have run. ignoredDownload is
     * dropped from both lists, so it survives even when the goal cannot otherwise be met. The
     * total is read again before each deletion. With a goal of 100 and a total of 130, deleting a
     * 40-byte entry brings the total to 90, and the loop stops after one step.
     */
    List<MobileLocationItem> evict(long goalSize, CacheEntry ignoredDownload) throws SQLException {
        List<MobileLocationItem> evictedItems = new ArrayList<>();
        List<CacheEntry> presentations = database.listByLastAccessed(CacheType.PRESENTATION);
        List<CacheEntry> downloads = database.listByLastAccessed(CacheType.DOWNLOAD);

        if (ignoredDownload != null) {
            presentations.remove(ignoredDownload);
            downloads.remove(ignoredDownload);
        }

        // delete presentations
        for (CacheEntry entry : presentations) {
            if (database.getTotalSize() <= goalSize) {
                break;
            }

            database.delete(entry);
            fileCache.remove(entry.getCacheType(), entry.getMobileLocation(), entry.getHash());
            evictedItems.add(entry.getMobileLocationItem());
        }

        // delete downloads
        for (CacheEntry entry : downloads) {
            if (database.getTotalSize() <= goalSize) {
                break;
            }

            database.delete(entry);
            fileCache.remove(entry.getCacheType(), entry.getMobileLocation(), entry.getHash());
            evictedItems.add(entry.getMobileLocationItem());
        }

        return evictedItems;
    }

    /**
     * Builds each collaborator only when it is absent, so fields that were set beforehand are
     * kept.
     */
    void ensureInitialized() throws SQLException  {
        if(settings == null) {
            settings = new CacheSettingsStore();
        }

        if(database == null) {
            database = new CacheDatabase();
        }

        if(fileCache == null) {
            fileCache = new LocationCacheFiles();
        }
    }
}
