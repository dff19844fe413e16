/*
 * Implements the cache operations shared by every cache type: storing a local file under a key,
 * looking up an item's cached path, copying or moving an entry to another item, and removing it.
 * Each operation calls ensureInitialized and derives the key with the subclass's computeKey. It
 * then keeps a database row and a fileCache file in step, both addressed by cache type, location
 * and key.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class CacheBase extends LocationCacheManager {

    private CacheType cacheType;
    private MobileLocation mobileLocation;

    protected CacheBase(CacheType cacheType, MobileLocation mobileLocation) {
        this.cacheType = cacheType;
        this.mobileLocation = mobileLocation;
    }

    /**
     * Prepares caching and provides a in-file-system path. Use this method to store files into the cache
     *
     * @param item
     * @param decrypted
     * @return
     * @throws IOException
     */
    public CopyResult prepare(MobileLocationItem item, boolean decrypted) throws IOException, SQLException {
        ensureInitialized();

        String hash = this.computeKey(item);

        LocalFile file = LocalFile.fromPath(item.getFileSystemPath());
        long size = item.getFileSize();

        // Asks evict for room using the budget left after this item. For example, a 524288000-byte
        // maximum and a 10485760-byte file give 513802240. Null is passed where copy passes the
        // source entry.
        List entries = this.evict(settings.getSettings().getMaxSize() - size, null);
        this.database.createEntry(cacheType, this.mobileLocation, item, hash);
        String locationPath = this.fileCache.put(cacheType, this.mobileLocation, hash, file.getUri());

        // Deletion must come after put, which was given this file's URI to store.
        if (decrypted) {
            // delete decrypted file
            FileUtils.deleteWithEmptyParents(file);

            // reset local file-path on the item
            item.setFileSystemPath(null);
        }

        return new CopyResult(this, locationPath, entries);
    }

    /**
     * Assign the cached path to an item
     *
     * @param item
     * @throws SQLException
     */
    public void assignPath(MobileLocationItem item) throws SQLException {
        ensureInitialized();

        String hash = this.computeKey(item);
        String cachePath = null;

        // retrieve existing path from cache
        CacheEntry existingEntry = this.database.findEntry(cacheType, this.mobileLocation, hash);
        // A row with no file on disk is stale, so it is deleted and the item gets a null path. A
        // row with a file gets lastAccessed set to now, which moves it to the end of
        // listByLastAccessed's oldest-first order.
        if (existingEntry != null) {
            cachePath = this.fileCache.getPath(cacheType, this.mobileLocation, hash);
            if (cachePath != null) {
                existingEntry.setLastAccessed(new Date());
                this.database.update(existingEntry);
            } else {
                this.database.delete(existingEntry);
            }
        }

        // A null cachePath clears this cache type's path on the item; a cache type not listed here
        // leaves the item untouched.
        switch (cacheType) {
            case UPLOAD:
                item.setUploadCachePath(cachePath);
                break;
            case DOWNLOAD:
                item.setDownloadCachePath(cachePath);
                break;
            case PRESENTATION:
                item.setPresentationCachePath(cachePath);
                break;
        }
    }

    public CopyResult copy(MobileLocationItem source, MobileLocationItem target) throws IOException, SQLException {
        ensureInitialized();

        String cachePath = null;
        List<MobileLocationItem> evicted = new ArrayList();

        String sourceHash = this.computeKey(source);
        String targetHash = this.computeKey(target);

        // the source entry has to be retrieved, since it may not be cached at all
        CacheEntry sourceEntry = this.database.findEntry(cacheType, this.mobileLocation, sourceHash);
        // If the source has no row or its file is gone, nothing is stored and the result carries a
        // null path and an empty eviction list.
        if (sourceEntry != null) {

            // retrieve source path to be copied
            String sourcePath = this.fileCache.getPath(cacheType, this.mobileLocation, sourceHash);
            LocalFile sourceFile = LocalFile.fromPath(sourcePath);
            if (sourceFile.exists()) {

                // free up space, then copy the cached data
                evicted = this.evict(settings.getSettings().getMaxSize() - target.getFileSize(), this.database.findEntry(cacheType, this.mobileLocation, sourceHash));
                this.database.createEntry(cacheType, this.mobileLocation, target, targetHash);
                // The target is stored under its own key from the source's cached file path; the
                // source row is kept.
                cachePath = this.fileCache.put(cacheType, this.mobileLocation, targetHash, sourcePath);
            }
        }

        return new CopyResult(this, cachePath, evicted);
    }

    public String move(MobileLocationItem source, MobileLocationItem target) throws IOException, SQLException {
        ensureInitialized();

        String cachePath = null;

        String sourceHash = this.computeKey(source);
        String targetHash = this.computeKey(target);

        // the source entry has to be retrieved, since it may not be cached at all
        CacheEntry sourceEntry = this.database.findEntry(cacheType, this.mobileLocation, sourceHash);
        if (sourceEntry != null) {

            // retrieve source path to be copied
            String sourcePath = this.fileCache.getPath(cacheType, this.mobileLocation, sourceHash);
            LocalFile sourceFile = LocalFile.fromPath(sourcePath);
            if (sourceFile.exists()) {

                // copy the cached data to the target entry
                this.database.createEntry(cacheType, this.mobileLocation, target, targetHash);
                cachePath = this.fileCache.put(cacheType, this.mobileLocation, targetHash, sourcePath);
            }
        }

        // delete the source entry for a true move
        this.remove(source);

        return cachePath;
    }

    /**
     * Removes a cache entry from all stores.
     *
     * @param item
     * @throws SQLException
     */
    public void remove(MobileLocationItem item) throws SQLException {
        ensureInitialized();

        String hash = this.computeKey(item);
        // Removes every row matching type, location and key, then removes the file-cache entry for
        // that key.
        this.database.deleteEntry(cacheType, this.mobileLocation, hash);
        this.fileCache.remove(cacheType, this.mobileLocation, hash);
    }

    /**
     * The key must stay stable for an item, because prepare, assignPath, copy, move and remove
     * find entries only through it.
     */
    protected abstract String computeKey(MobileLocationItem item);
}
