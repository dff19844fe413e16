/*
 * Fronts the item table and three file caches (upload, download, presentation) of one mobile
 * location, keeping rows and cached files in step. Each public operation except lock, unlock and
 * isLocked first calls checkCaches, which retries initCaches after a failed init. If the caches
 * are still missing, the operation returns false, null or an empty list, and caught SQL or IO
 * errors are logged and turned into the same results. Single-item and list reads pass each item
 * through checkFileSystem and MobileLocation.attachRunningTasks before returning it. A separate
 * in-memory set of item ids marks items busy with a transfer.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.e.cache.CacheResult;
import com.zenrodor.java.e.cache.PresentationCache;
import com.zenrodor.java.e.cache.CacheStrategy;
import com.zenrodor.java.e.cache.CacheType;
import com.zenrodor.java.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MobileLocationItemCache {

    /**
     * Every DAO call passes this location, so the cache sees only this location's rows.
     */
    private MobileLocation mobileLocation;

    private MobileLocationItemDao itemDao;
    private CacheStrategy uploadCache;
    private CacheStrategy downloadCache;
    private PresentationCache presentationCache;

    /**
     * A concurrent key set, so ids can be added and removed from several threads. It holds ids,
     * not items, and is never persisted.
     */
    private final Set<String> lockedItemIds = ConcurrentHashMap.newKeySet();

    public MobileLocationItemCache(MobileLocation mobileLocation) {
        this.mobileLocation = mobileLocation;
        // A failed init does not throw here, and every later operation retries it through
        // checkCaches.
        if (!this.initCaches()) {
            Logger.getMobileLocation().info("mobile-location-item-cache constructor | no caches available");
        }
    }

    private boolean initCaches() {
        try {
            // Only SQLException is caught below. Any other exception from building the caches
            // propagates out of the constructor or out of checkCaches.
            this.itemDao = new MobileLocationItemDao();
            this.uploadCache = newUploadCache(this.mobileLocation);
            this.downloadCache = newDownloadCache(this.mobileLocation);
            this.presentationCache = new PresentationCache(this.mobileLocation);

            // Remove  incomplete items
            this.itemDao.removeIncomplete(this.mobileLocation);
            // Reached only if the cleanup above succeeded. A failure there also discards the
            // caches just built.
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache init-caches", e);
            // All four are nulled together so that checkCaches sees the cache as unavailable and
            // never works with a half-built set.
            this.itemDao = null;
            this.uploadCache = null;
            this.downloadCache = null;
            this.presentationCache = null;
            return false;
        }
    }

    /*
     * The upload and download caches of a 002 location. (e.cache.UploadCache/DownloadCache stand
     * for 001's locations; these are their 002 cache keys.)
     */
    private static CacheStrategy newUploadCache(MobileLocation mobileLocation) {
        // The key groups files by parent and display name. For example, parent "p1" and display
        // name "a.txt" give a folder named after the int hash of "p1a.txt", which is widened to
        // long and may carry a minus sign, followed by the separator and the stored file name.
        return new CacheStrategy(CacheType.UPLOAD, mobileLocation) {
            @Override
            protected String getCacheKey(MobileLocationItem item) {
                // one folder per parent and display name, holding the stored file name
                return Long.toString((item.getParentId() + item.getDisplayName()).hashCode()) + File.separator + item.getFileName();
            }
        };
    }

    private static CacheStrategy newDownloadCache(MobileLocation mobileLocation) {
        // Because size and last-modified time are part of the key, an item whose size or
        // modification time changes maps to a different key. A null field adds "null", and the
        // Date enters through its toString.
        return new CacheStrategy(CacheType.DOWNLOAD, mobileLocation) {
            @Override
            protected String getCacheKey(MobileLocationItem item) {
                // built from parent id, item id, file name, file size and last modified
                return Long.toString((item.getParentId() + item.getId() + item.getFileName() + item.getFileSize()
                        + item.getLastModified()).hashCode());
            }
        };
    }

    private boolean checkCaches() {
        // All four parts must be present. One missing part is enough to trigger a full re-init.
        boolean available = this.itemDao != null && this.downloadCache != null && this.uploadCache != null && this.presentationCache != null;
        if (!available) {
            available = this.initCaches();
            if (!available) {
                Logger.getMobileLocation().info("mobile-location-item-cache check-caches | no caches available");
            }
        }
        return available;
    }

    public boolean createOrUpdate(MobileLocationItem item) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            this.itemDao.createOrUpdate(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache create-or-update", e);
            return false;
        }
    }

    public MobileLocationItem getByStorageId(String itemStorageId) {
        if (!this.checkCaches()) {
            return null;
        }

        try {
            // An item is null when no row matches. It then skips the file check and task
            // attachment and is returned as null.
            MobileLocationItem item = this.itemDao.getByStorageId(this.mobileLocation, itemStorageId);
            if (item != null) {
                // checkFileSystem may also clear the Offline flag and save the row before the item
                // is returned.
                this.checkFileSystem(item);
                this.mobileLocation.attachRunningTasks(item);
            }
            return item;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache get-with-storage-id", e);
            return null;
        }
    }

    public MobileLocationItem getById(String itemId) {
        if (!this.checkCaches()) {
            return null;
        }

        try {
            MobileLocationItem item = this.itemDao.getById(this.mobileLocation, itemId);
            if (item != null) {
                this.checkFileSystem(item);
                this.mobileLocation.attachRunningTasks(item);
            }
            return item;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache get", e);
            return null;
        }
    }

    public List<MobileLocationItem> getChildren(MobileLocationItem parentItem) {
        // This list is returned as-is when the caches are missing or the query fails.
        List<MobileLocationItem> items = new ArrayList<>();
        if (!this.checkCaches()) {
            return items;
        }

        try {
            items = this.itemDao.getChildren(this.mobileLocation, parentItem);
            // Each child gets the same file check and task attachment as a single read.
            for (MobileLocationItem item :  items) {
                this.checkFileSystem(item);
                this.mobileLocation.attachRunningTasks(item);
            }
            return items;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache get-children", e);
            return items;
        }
    }

    public List<MobileLocationItem> getFavorites() {
        List<MobileLocationItem> items = new ArrayList<>();
        if (!this.checkCaches()) {
            return items;
        }

        try {
            // The DAO filters favorites in memory from all of the location's rows.
            items =this.itemDao.getFavorites(this.mobileLocation);
            for (MobileLocationItem item : items) {
                this.checkFileSystem(item);
                this.mobileLocation.attachRunningTasks(item);
            }
            return items;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache get-favorites", e);
            return items;
        }
    }

    public boolean remove(MobileLocationItem item) {
        if (!this.checkCaches()) {
            return false;
        }

        // Children are removed first, each through this same method, so a folder tree is removed
        // from the bottom up before the folder's own row goes.
        if (item.isDirectory()) {
            List<MobileLocationItem> children = this.getChildren(item);
            for (MobileLocationItem child : children) {
                this.remove(child);
            }
        }

        try {
            // Cached files are removed from all three caches before the row is deleted.
            this.uploadCache.removeFromCache(item);
            this.downloadCache.removeFromCache(item);
            this.presentationCache.removeFromCache(item);

            // The item's attached tasks are handed to the location for removal.
            for (AbstractMobileLocationTask task : item.getRunningTasks()) {
                this.mobileLocation.removeTask(task);
            }

            // The row is deleted last, after its files and tasks.
            this.itemDao.delete(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache remove", e);
            return false;
        }
    }

    public boolean copy(MobileLocationItem source, MobileLocationItem target) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            // Only an offline-available source has cached files to carry over. Otherwise only the
            // target row is saved.
            if (source.isOfflineAvailable()) {
                CacheResult downloadCacheResult = this.downloadCache.replaceCachedFile(source, target);
                target.setDownloadCachePath(downloadCacheResult.getPath());
                target.setOfflineAvailable(true);

                // Each item the download cache result lists is marked not offline available and
                // saved.
                for (MobileLocationItem item : downloadCacheResult.getItems()) {
                    item.setOfflineAvailable(false);
                    this.itemDao.createOrUpdate(item);
                }

                CacheResult presentationCacheResult = this.presentationCache.replaceCachedFile(source, target);
                target.setPresentationCachePath(presentationCacheResult.getPath());
            }

            // The source row is left untouched. Copying only writes the target.
            this.itemDao.createOrUpdate(target);
            return true;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache copy", e);
            return false;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache copy", e);
            return false;
        }
    }

    public List<MobileLocationItem> getAll() {
        List<MobileLocationItem> items = new ArrayList<>();
        if (!this.checkCaches()) {
            return items;
        }

        try {
            // Unlike the other reads, these items are returned without checkFileSystem or
            // attachRunningTasks.
            items = this.itemDao.getAll(this.mobileLocation);
            return items;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache get-all", e);
            return items;
        }
    }

    public boolean move(MobileLocationItem source, MobileLocationItem target) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            if (source.isOfflineAvailable()) {
                // Cached files follow the item only when the source is offline available.
                String downloadCachePath = this.downloadCache.moveCachedFile(source, target);
                target.setDownloadCachePath(downloadCachePath);
                target.setOfflineAvailable(true);

                String presentationCachePath = this.presentationCache.moveCachedFile(source, target);
                target.setPresentationCachePath(presentationCachePath);
            }

            // The target is saved before children are re-pointed and the source is deleted. An
            // error after this line leaves both rows in the table.
            this.itemDao.createOrUpdate(target);

            for (AbstractMobileLocationTask task : source.getRunningTasks()) {
                this.mobileLocation.removeTask(task);
            }

            if (source.isDirectory()) {
                // Only direct children are re-pointed to the target's id. Grandchildren keep their
                // parentId, which still names an existing child.
                List<MobileLocationItem> children = this.getChildren(source);
                for (MobileLocationItem child : children) {
                    child.setParentId(target.getId());
                    this.itemDao.createOrUpdate(child);
                }
            }

            // The source row is deleted only after every earlier step succeeded.
            this.itemDao.delete(source);

            return true;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache move", e);
            return false;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache move", e);
            return false;
        }
    }

    public boolean checkFileSystem(MobileLocationItem item) {
        if (!this.checkCaches()) {
            return false;
        }

        // Folders have no cached files, so they count as checked without touching the caches.
        if (item.isDirectory()) {
            return true;
        }

        try {
            // Refreshes the in-memory cache paths, which have no column and so are empty on
            // freshly loaded rows.
            this.uploadCache.updateCacheLocation(item);
            this.downloadCache.updateCacheLocation(item);
            this.presentationCache.updateCacheLocation(item);

            // An item marked offline with no download path left loses the flag, and the corrected
            // row is saved.
            if (item.isOfflineAvailable() && item.getDownloadCachePath() == null) {
                item.setOfflineAvailable(false);
                this.itemDao.createOrUpdate(item);
            }

            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache check-file-system", e);
            return false;
        }
    }

    public boolean addUpload(MobileLocationItem item, boolean moveFile) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            String uploadCachePath = this.uploadCache.cacheFile(item, moveFile).getPath();

            item.setUploadCachePath(uploadCachePath);
            // When the file was moved into the cache, the original path no longer holds it and is
            // cleared. A copy keeps it.
            if (moveFile) {
                item.setFileSystemPath(null);
            }

            this.itemDao.createOrUpdate(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache add-upload", e);
            return false;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache add-upload", e);
            return false;
        }
    }

    public boolean removeUpload(MobileLocationItem item) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            // The file leaves the cache first, then the path is cleared and the row saved.
            this.uploadCache.removeFromCache(item);
            item.setUploadCachePath(null);

            this.itemDao.createOrUpdate(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache remove-upload", e);
            return false;
        }
    }

    public boolean addDownload(MobileLocationItem item, boolean moveFile) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            CacheResult cacheResult = this.downloadCache.cacheFile(item, moveFile);
            item.setDownloadCachePath(cacheResult.getPath());
            // The local path is cleared even when moveFile is false.
            item.setFileSystemPath(null);
            item.setOfflineAvailable(true);

            this.itemDao.createOrUpdate(item);

            // Each item the cache result lists is marked not offline available and saved
            // separately.
            for (MobileLocationItem parentItem : cacheResult.getItems()) {
                parentItem.setOfflineAvailable(false);
                this.itemDao.createOrUpdate(parentItem);
            }

            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache add-download", e);
            return false;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache add-download", e);
            return false;
        }
    }

    public boolean addPresentation(MobileLocationItem item, boolean moveFile) {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            String presentationCachePath = this.presentationCache.cacheFile(item, moveFile).getPath();

            item.setPresentationCachePath(presentationCachePath);
            // As with downloads, the local path is cleared whatever moveFile is.
            item.setFileSystemPath(null);

            this.itemDao.createOrUpdate(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache add-presentation", e);
            return false;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache add-presentation", e);
            return false;
        }
    }

    public boolean clear() {
        if (!this.checkCaches()) {
            return false;
        }

        try {
            // Rows are deleted first. The three cache resets run only if that delete succeeded.
            this.itemDao.deleteAll(this.mobileLocation);
            this.downloadCache.reset();
            this.presentationCache.reset();
            this.uploadCache.reset();
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache clear", e);
            return false;
        }
    }

    /*
     * Names the tasks use for the members above.
     */

    public boolean save(MobileLocationItem item) {
        // save, saveItem, updateItem and addItem all do the same createOrUpdate.
        return this.createOrUpdate(item);
    }

    public boolean saveItem(MobileLocationItem item) {
        return this.createOrUpdate(item);
    }

    public boolean updateItem(MobileLocationItem item) {
        return this.createOrUpdate(item);
    }

    public boolean addItem(MobileLocationItem item) {
        return this.createOrUpdate(item);
    }

    public MobileLocationItem getItemById(String itemId) {
        return this.getById(itemId);
    }

    public MobileLocationItem findItem(String itemStorageId) {
        return this.getByStorageId(itemStorageId);
    }

    public List<MobileLocationItem> getCachedChildren(MobileLocationItem parentItem) {
        return this.getChildren(parentItem);
    }

    public boolean deleteItem(MobileLocationItem item) {
        return this.remove(item);
    }

    /** Puts the item's file (its file system path) into the download cache. */
    public boolean addToCache(MobileLocationItem item, boolean moveFile) {
        return this.addDownload(item, moveFile);
    }

    public boolean addToPresentationCache(MobileLocationItem item, boolean moveFile) {
        return this.addPresentation(item, moveFile);
    }

    /** Ends a transfer of the item: the item is no longer busy and is saved as it is now. */
    public boolean finishItem(MobileLocationItem item) {
        // The item is unlocked before the save, so it ends unlocked even when the save fails.
        this.unlock(item);
        return this.createOrUpdate(item);
    }

    /** Marks the item as busy with a transfer. */
    public void lock(MobileLocationItem item) {
        // Keyed by the item id, so locking twice equals locking once. Nothing in this class
        // refuses work on a locked item; only isLocked reports the mark.
        this.lockedItemIds.add(item.getId());
    }

    public void unlock(MobileLocationItem item) {
        this.lockedItemIds.remove(item.getId());
    }

    public boolean isLocked(MobileLocationItem item) {
        return this.lockedItemIds.contains(item.getId());
    }
}
