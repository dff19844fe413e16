/*
 * The cache manager of 001's locations (com.zenrodor.java.mobile): it coordinates the settings
 * store, the entry database (CacheDatabase, CacheEntry) and the cached files (LocationCacheFiles).
 * Each public call first builds whichever of the three is missing. Size queries read the database;
 * clearing and eviction remove rows and their files together. Eviction takes presentation entries
 * before downloads, each least recently used first, and stops once the total size reaches the
 * goal; uploads are never evicted. (The package's CacheManager serves 002's locations.)
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocationItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocationCacheManager {

    CacheSettingsStore settings;
    CacheDatabase database;
    LocationCacheFiles fileCache;

    public long getMaxSize() throws SQLException {
        ensureInitialized();

        return settings.getSettings().getMaxSize();
    }

    /**
     * Saves the new limit, then evicts down to it; returns the items whose cached copies were
     * removed.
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
     * Restores the default settings and empties every cache type, uploads included.
     */
    public void reset() throws SQLException {
        ensureInitialized();

        settings.setSettings(new CacheSettings());
        clear(CacheType.PRESENTATION);
        clear(CacheType.UPLOAD);
        clear(CacheType.DOWNLOAD);
    }

    /**
     * Removes presentation, then download entries until the total is at most goalSize; the entry
     * ignored (may be null) stays in any case.
     */
    List<MobileLocationItem> evict(long goalSize, CacheEntry ignored) throws SQLException {
        List<MobileLocationItem> evictedItems = new ArrayList<>();
        List<CacheEntry> candidates = new ArrayList<>(database.listByLastAccessed(CacheType.PRESENTATION));
        candidates.addAll(database.listByLastAccessed(CacheType.DOWNLOAD));
        if (ignored != null) {
            candidates.remove(ignored);
        }

        for (CacheEntry entry : candidates) {
            if (database.getTotalSize() <= goalSize) {
                break;
            }

            database.delete(entry);
            fileCache.remove(entry.getCacheType(), entry.getMobileLocation(), entry.getHash());
            evictedItems.add(entry.getMobileLocationItem());
        }

        return evictedItems;
    }

    void ensureInitialized() throws SQLException {
        if (settings == null) {
            settings = new CacheSettingsStore();
        }
        if (database == null) {
            database = new CacheDatabase();
        }
        if (fileCache == null) {
            fileCache = new LocationCacheFiles();
        }
    }
}
