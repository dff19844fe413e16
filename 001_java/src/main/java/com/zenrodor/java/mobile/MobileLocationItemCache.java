/*
 * Keeps one location's items in step across an in-memory list, a database store and three on-disk
 * caches (upload, download, presentation). Reads try memory first and fall back to the database.
 * An item loaded from the database has its cache paths refreshed by checkFileSystem, gets its
 * running tasks attached by the location, and is then put into memory. Writes save to the database
 * before touching memory. Every public method starts with checkCaches, which rebuilds all five
 * caches when any is null. SQL and IO failures are logged and become false, null or an empty list.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.Stream;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.e.cache.CopyResult;
import com.zenrodor.java.e.cache.DownloadCache;
import com.zenrodor.java.e.cache.CacheBase;
import com.zenrodor.java.e.cache.CacheType;
import com.zenrodor.java.e.cache.UploadCache;
import com.zenrodor.java.e.options.CacheSource;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * MobileLocationItemCache caches cloud items to a local in-memory or database storage.
 */
public class MobileLocationItemCache {

    /**
     * Location whose items this cache holds; every database query and each file cache is scoped to
     * it.
     */
    MobileLocation mobileLocation;

    /**
     * Consulted before the database; null whenever initialisation has failed.
     */
    MemoryItemCache memoryCache;

    /**
     * Persistent store used when memory has no answer; also the place every write goes first.
     */
    ItemDao databaseCache;

    /**
     * The three file caches are built from mobileLocation in initCaches and nulled together with
     * the other caches when any step there throws SQLException.
     */
    private UploadCache uploadCache;
    private DownloadCache downloadCache;
    private PresentationCache presentationCache;

    /**
     * Creates a new itemcache belonging to a location.
     *
     * @param mobileLocation location cache will be operating for.
     */
    public MobileLocationItemCache(MobileLocation mobileLocation) {
        // Must be assigned before initCaches, which hands it to each file cache and to the
        // database cleanup.
        this.mobileLocation = mobileLocation;

        // A failure here is only logged; the object stays usable and later calls retry
        // initialisation through checkCaches.
        if (!initCaches()) {
            Logger.getMobileLocation().info("mobile-location-item-cache constructor | no caches available");
        }
    }

    /**
     * Builds all five caches, then deletes this location's finished items from the database.
     * Returns true on success; on SQLException every field is set back to null, so checkCaches
     * only ever sees a complete set or none.
     */
    private boolean initCaches() {
        try {
            memoryCache = new MemoryItemCache();
            databaseCache = new ItemDao();
            uploadCache = new UploadCache(mobileLocation);
            downloadCache = new DownloadCache(mobileLocation);
            presentationCache = new PresentationCache(mobileLocation);
            // Runs after all caches exist, so a failure in this cleanup also clears the caches
            // built just before it.
            databaseCache.deleteFinishedItems(mobileLocation);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache init-caches", e);
            // Fields that were already built are reset as well, so no half-built set survives.
            memoryCache = null;
            databaseCache = null;
            uploadCache = null;
            downloadCache = null;
            presentationCache = null;
            return false;
        }
    }

    /**
     * Guard used by every public method. When any cache is null it calls initCaches again, so a
     * transient database error does not disable the object for good.
     */
    final boolean checkCaches() {
        boolean valid = memoryCache != null && databaseCache != null && downloadCache !=
                null && uploadCache != null && presentationCache != null;
        if (!valid) {
            valid = this.initCaches();
            if (!valid) {
                Logger.getMobileLocation().info("mobile-location-item-cache check-caches | no caches available");
            }
        }
        return valid;
    }

    /**
     * Creates or updates an item in cache.
     *
     * @param item item to update.
     * @return true if successful, false otherwise.
     */
    public boolean createOrUpdate(MobileLocationItem item) {
        // Database first, then memory: if saveItem throws, memory is left as it was and false is
        // returned.
        if (!this.checkCaches()) return false;

        try {
            databaseCache.saveItem(item);
            memoryCache.put(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache create-or-update", e);
            return false;
        }
    }

    /**
     * Gets an item with a given storage id.
     *
     * @param storageId storage id to look for.
     * @return the item if found, null otherwise.
     */
    public MobileLocationItem getWithStorageId(String storageId) {
        if (!this.checkCaches()) return null;

        try {
            // On a memory hit the item is returned at once, without checkFileSystem or task
            // attachment; those steps run only when the item comes from the database.
            MobileLocationItem item = memoryCache.getByStorageId(storageId);
            if (item != null) {
                return item;
            }

            item = databaseCache.findByStorageId(mobileLocation, storageId);
            if (item != null) {
                // Paths and the offline flag are corrected from disk before the item becomes
                // visible in memory; addRunningTasks then links the location's tasks to it.
                this.checkFileSystem(item);
                mobileLocation.addRunningTasks(item);
                // Later lookups then hit memory, although MemoryItemCache.put may skip the item
                // when it collides with another cached item.
                memoryCache.put(item);
            }
            return item;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache get-with-storage-id", e);
            return null;
        }
    }

    /**
     * Gets an item with a given id.
     *
     * @param id id to look for.
     * @return the item if found, null otherwise.
     */
    public MobileLocationItem get(String id) {
        if (!this.checkCaches()) return null;

        try {
            // Same memory-then-database path as getWithStorageId, keyed by id instead of storage
            // id.
            MobileLocationItem item = memoryCache.getById(id);
            if (item != null) {
                return item;
            }

            item = databaseCache.findById(mobileLocation, id);
            if (item != null) {
                this.checkFileSystem(item);
                mobileLocation.addRunningTasks(item);
                memoryCache.put(item);
            }
            return item;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache get", e);
            return null;
        }
    }

    /**
     * Observes all child items of an item.
     *
     * @param item   item to get children from.
     * @param source source to read items from.
     * @return observable.
     */
    public Observable<List<MobileLocationItem>> observeChildren(MobileLocationItem item, CacheSource source) {
        // MEMORY and DATABASE read only that source; any other value tries memory and switches to
        // the database on any error.
        switch (source) {
            case MEMORY:
                return this.observeFromMemory(item);
            case DATABASE:
                return this.observeFromDatabase(item);
            default:
                // Example: memory holds no children of item, so observeFromMemory emits
                // NoSuchElementException and onErrorResumeNext subscribes to the database
                // observable. That observable is built here, but its body runs only on
                // subscription, so the database is not read when memory succeeds.
                return this.observeFromMemory(item).onErrorResumeNext(this.observeFromDatabase(item));
        }
    }

    /**
     * Emits the cached children once and completes. Emits SQLException when the caches are
     * unavailable, and NoSuchElementException when memory returns null (for a non-empty parent, no
     * child is cached).
     */
    private Observable<List<MobileLocationItem>> observeFromMemory(MobileLocationItem item) {
        return Observable.create(emitter -> {
            if (!MobileLocationItemCache.this.checkCaches()) {
                emitter.onError(new SQLException());
                return;
            }

            List<MobileLocationItem> items = memoryCache.getChildren(item);
            if (items != null) {
                emitter.onNext(items);
                emitter.onComplete();
            } else {
                emitter.onError(new NoSuchElementException());
            }
        });
    }

    /**
     * Loads the children from the database, puts each into memory and emits the list. Unlike
     * getChildren, it does not run checkFileSystem or attach running tasks. An exception thrown by
     * findChildren reaches subscribers as onError through Observable.create.
     */
    private Observable<List<MobileLocationItem>> observeFromDatabase(MobileLocationItem item) {
        return Observable.create(emitter -> {
            if (!MobileLocationItemCache.this.checkCaches()) {
                emitter.onError(new SQLException());
                return;
            }

            List<MobileLocationItem> items = databaseCache.findChildren(mobileLocation, item);
            if (items != null) {
                Stream.of(items).forEach(i -> memoryCache.put(i));
                emitter.onNext(items);
                emitter.onComplete();
            } else {
                emitter.onError(new NoSuchElementException());
            }
        });
    }

    /**
     * Gets all child items of an item.
     *
     * @param item item to get children from.
     * @return list of child items.
     */
    public List<MobileLocationItem> getChildren(MobileLocationItem item) {
        // Failure cases return an empty list rather than null, so callers can iterate the result
        // directly.
        if (!this.checkCaches()) return new ArrayList<>();

        try {
            // Memory returns null both for a null parent and for a parent with no cached children,
            // so both fall through to the database. The empty list that memory returns for an
            // empty parent is passed back unchanged.
            List<MobileLocationItem> items = memoryCache.getChildren(item);
            if (items != null) {
                return items;
            }

            items = databaseCache.findChildren(mobileLocation, item);
            // A null result from the database becomes an empty list, so the loop and callers never
            // see null.
            if (items == null) {
                items = new ArrayList<>();
            }

            // Each child loaded from the database gets the same refresh, task attachment and
            // memory insert as a single item in get.
            for (MobileLocationItem currentItem : items) {
                this.checkFileSystem(currentItem);
                mobileLocation.addRunningTasks(currentItem);
                memoryCache.put(currentItem);
            }
            return items;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache get-children", e);
            return new ArrayList<>();
        }
    }

    /**
     * Gets all visible items of a folder.
     *
     * @param parent parent item of children.
     * @return list of visible items.
     */
    public List<MobileLocationItem> getFavoriteChildren(MobileLocationItem parent) {
        if (!this.checkCaches()) return new ArrayList<>();

        try {
            // Same memory-then-database flow as getChildren, but the database side uses
            // findVisibleChildren.
            List<MobileLocationItem> items = memoryCache.getFavoriteChildren(parent);
            if (items != null) {
                return items;
            }

            items = databaseCache.findVisibleChildren(mobileLocation, parent);
            for (MobileLocationItem currentItem : items) {
                this.checkFileSystem(currentItem);
                mobileLocation.addRunningTasks(currentItem);
                memoryCache.put(currentItem);
            }
            return items;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache get-favorites", e);
            return new ArrayList<>();
        }
    }

    /**
     * Gets all visible items regardless of a parent folder.
     *
     * @return list of visible items.
     */
    public List<MobileLocationItem> getFavoriteItems() {
        if (!this.checkCaches()) return new ArrayList<>();

        try {
            // Memory answers with every cached favourite; only when none is cached does the
            // database supply its filtered items for this location.
            List<MobileLocationItem> items = memoryCache.getFavoriteItems();
            if (items != null) {
                return items;
            }

            items = databaseCache.findFilteredItems(mobileLocation);
            for (MobileLocationItem currentItem : items) {
                this.checkFileSystem(currentItem);
                mobileLocation.addRunningTasks(currentItem);
                memoryCache.put(currentItem);
            }
            return items;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache get-favorites", e);
            return new ArrayList<>();
        }
    }

    /**
     * Removes an item from cache recursively.
     *
     * @param item        item to remove.
     * @param removeTasks true to also remove the running tasks of the item.
     * @return true if successful, false otherwise.
     */
    public boolean remove(MobileLocationItem item, boolean removeTasks) {
        // Recursive. For a directory, each child, fetched through getChildren (which may first
        // load the children into memory), is removed before the parent, so the deepest levels go
        // first. Results of the child calls are ignored, so the return value reflects only this
        // item.
        if (!this.checkCaches()) return false;

        if (item.isDirectory()) {
            List<MobileLocationItem> children = this.getChildren(item);
            for (MobileLocationItem child : children) {
                this.remove(child, removeTasks);
            }
        }

        try {
            // Memory and the file caches are cleared before the database row. If deleteItem
            // throws, the item is already gone from memory and the disk caches but remains in the
            // database.
            memoryCache.remove(item);
            uploadCache.remove(item);
            downloadCache.remove(item);
            presentationCache.remove(item);
            // Uses the item's own task list, which addRunningTasks filled when the item was
            // loaded.
            if (removeTasks) {
                for (Task task : item.getRunningTasks()) {
                    mobileLocation.removeTask(task);
                }
            }
            databaseCache.deleteItem(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache remove", e);
            return false;
        }
    }

    /**
     * Copies an item in caches to a new location, and performs the underlying changes in the database.
     *
     * @param source source item to copy.
     * @param target target item of the operation.
     * @return true if successful, false otherwise.
     */
    public boolean copy(MobileLocationItem source, MobileLocationItem target) {
        if (!this.checkCaches()) return false;

        try {
            // File data is copied only for offline items; in every case the target is saved and
            // cached afterwards.
            if (source.isOfflineAvailable()) {
                CopyResult copyResult = downloadCache.copy(source, target);
                target.setDownloadCachePath(copyResult.getPath());
                target.setOfflineAvailable(true);
                // Extra items reported by the download copy are stored as not offline; only target
                // is marked offline available.
                for (MobileLocationItem copy : copyResult.getItems()) {
                    MobileLocationItem copyItem = copy;
                    copyItem.setOfflineAvailable(false);
                    databaseCache.saveItem(copyItem);
                    memoryCache.put(copyItem);
                }

                // The presentation copy runs after the download copy, so an IOException here
                // leaves the download copy and its extra items already saved.
                target.setPresentationCachePath(presentationCache.copy(source, target).getPath());
            }

            databaseCache.saveItem(target);
            memoryCache.put(target);
            return true;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache copy", e);
            return false;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache copy", e);
            return false;
        }
    }

    /**
     * Gets all cache items for a location. Use getChildren to get children of folder items.
     *
     * @return list of cache items.
     */
    public List<MobileLocationItem> getAll() {
        if (!this.checkCaches()) return new ArrayList<>();

        try {
            // Database results are returned without being put into memory, so while memory is
            // empty each call queries the database again.
            List<MobileLocationItem> items = memoryCache.getAll();
            if (items != null) {
                return items;
            }

            return databaseCache.findAll(mobileLocation);
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache get-all", e);
            return new ArrayList<>();
        }
    }

    /**
     * Moves an item from source to target in all caches and database.
     *
     * @param source source item to move.
     * @param target target item of the operation.
     * @return true if successful, false otherwise.
     */
    public boolean move(MobileLocationItem source, MobileLocationItem target) {
        if (!this.checkCaches()) return false;

        try {
            // download and presentation move return the new paths directly, whereas copy returns a
            // CopyResult.
            if (source.isOfflineAvailable()) {
                target.setDownloadCachePath(downloadCache.move(source, target));
                target.setOfflineAvailable(true);
                target.setPresentationCachePath(presentationCache.move(source, target));
            }

            // Order: target saved, source's tasks removed, children re-parented, source deleted
            // last. An exception midway therefore leaves both source and target rows in the
            // database.
            databaseCache.saveItem(target);
            memoryCache.put(target);
            for (Task task : source.getRunningTasks()) {
                mobileLocation.removeTask(task);
            }
            if (source.isDirectory()) {
                // Only direct children are re-parented to target's id. Deeper descendants keep
                // their parent ids, which still point at children whose ids do not change.
                List<MobileLocationItem> children = this.getChildren(source);
                for (MobileLocationItem child : children) {
                    child.setParentId(target.getId());
                    databaseCache.saveItem(child);
                    memoryCache.put(child);
                }
            }

            databaseCache.deleteItem(source);
            memoryCache.remove(source);
            return true;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache move", e);
            return false;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache move", e);
            return false;
        }
    }

    /**
     * Assigns all caches new file system paths, correcting file system data to reflect the latest cache
     * state on disk.
     *
     * @param item item to check and correct.
     * @return true if successful, false otherwise.
     */
    public boolean checkFileSystem(MobileLocationItem item) {
        if (!this.checkCaches()) return false;

        // Directories have no cached files and are accepted as they are.
        if (item.isDirectory()) {
            return true;
        }

        try {
            // Each file cache sets the item's path for its own cache; the check below reads the
            // result of the download cache step.
            uploadCache.assignPath(item);
            downloadCache.assignPath(item);
            presentationCache.assignPath(item);

            // An item still marked offline but left without a download path is turned non-offline
            // and persisted, so the flag never stays set without a download file path.
            if (item.isOfflineAvailable() && item.getDownloadCachePath() == null) {
                item.setOfflineAvailable(false);
                databaseCache.saveItem(item);
                memoryCache.put(item);
            }
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache check-file-system", e);
            return false;
        }
    }

    /**
     * Adds an item for upload. Assigns a cache path.
     *
     * @param item      MobileLocationItem to be marked for upload.
     * @param overwrite true if this item overwrites an existing item, false otherwise.
     * @return true if successful, false otherwise.
     */
    public boolean addUpload(MobileLocationItem item, boolean overwrite) {
        if (!this.checkCaches()) return false;

        try {
            // The upload path comes from uploadCache.prepare; the file-system path is cleared only
            // when overwriting.
            item.setUploadCachePath(uploadCache.prepare(item, overwrite).getPath());
            if (overwrite) {
                item.setFileSystemPath(null);
            }
            databaseCache.saveItem(item);
            memoryCache.put(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache add-upload", e);
            return false;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache add-upload", e);
            return false;
        }
    }

    /**
     * Removes an item from upload cache.
     *
     * @param item item to remove.
     * @return true if successful, false otherwise.
     */
    public boolean removeUpload(MobileLocationItem item) {
        if (!this.checkCaches()) return false;

        try {
            // The file is removed first, then the path is cleared and the change persisted; a
            // database failure leaves the item in memory with its path already null.
            uploadCache.remove(item);
            item.setUploadCachePath(null);
            databaseCache.saveItem(item);
            memoryCache.put(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache remove-upload", e);
            return false;
        }
    }

    /**
     * Adds an item for download. Assigns a cache path.
     *
     * @param item      MobileLocationItem to be marked for download.
     * @param overwrite true if this item overwrites an existing item, false otherwise.
     * @return true if successful, false otherwise.
     */
    public boolean addDownload(MobileLocationItem item, boolean overwrite) {
        if (!this.checkCaches()) return false;

        try {
            // The cache path and the list of extra items both come from prepare.
            CopyResult copyResult = downloadCache.prepare(item, overwrite);
            item.setDownloadCachePath(copyResult.getPath());
            // Unlike addUpload, the file-system path is cleared whatever overwrite is, and the
            // item becomes offline available.
            item.setFileSystemPath(null);
            item.setOfflineAvailable(true);
            databaseCache.saveItem(item);
            memoryCache.put(item);

            // Extra items from prepare are saved as not offline, after the item itself has been
            // stored.
            for (MobileLocationItem copy : copyResult.getItems()) {
                MobileLocationItem copyItem = copy;
                copyItem.setOfflineAvailable(false);
                databaseCache.saveItem(copyItem);
                memoryCache.put(copyItem);
            }
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache add-download", e);
            return false;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache add-download", e);
            return false;
        }
    }

    /**
     * Adds an item for presentation. Assigns a cache path.
     *
     * @param item      MobileLocationItem to be marked for presentation.
     * @param overwrite true if this item overwrites an existing item, false otherwise.
     * @return true if successful, false otherwise.
     */
    public boolean addPresentation(MobileLocationItem item, boolean overwrite) {
        if (!this.checkCaches()) return false;

        try {
            // Like addDownload, the file-system path is cleared regardless of overwrite, but the
            // offline flag is left unchanged.
            item.setPresentationCachePath(presentationCache.prepare(item, overwrite).getPath());
            item.setFileSystemPath(null);
            databaseCache.saveItem(item);
            memoryCache.put(item);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache add-presentation", e);
            return false;
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache add-presentation", e);
            return false;
        }
    }

    /**
     * Clears all data from cache.
     */
    public boolean clear() {
        if (!this.checkCaches()) return false;

        try {
            // Memory is cleared first, then this location's database rows, then the three file
            // caches. A database failure returns false with memory already empty and the files
            // untouched.
            memoryCache.clear();
            databaseCache.deleteByMobileLocation(mobileLocation);
            this.downloadCache.reset();
            this.presentationCache.reset();
            this.uploadCache.reset();
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithException("mobile-location-item-cache clear", e);
            return false;
        }
    }

    // The names the tasks call the methods above by.

    public boolean save(MobileLocationItem item) {
        return createOrUpdate(item);
    }

    public boolean saveItem(MobileLocationItem item) {
        return createOrUpdate(item);
    }

    public boolean storeItem(MobileLocationItem item) {
        return createOrUpdate(item);
    }

    public boolean registerItem(MobileLocationItem item) {
        return createOrUpdate(item);
    }

    public boolean add(MobileLocationItem item) {
        return createOrUpdate(item);
    }

    public boolean addItem(MobileLocationItem item) {
        return createOrUpdate(item);
    }

    /**
     * The children loader's name for getWithStorageId: it looks a listed storage entry up by the
     * entry's id, which is the item's storage id.
     */
    public MobileLocationItem findById(String storageId) {
        return getWithStorageId(storageId);
    }

    public boolean delete(MobileLocationItem item, boolean removeTasks) {
        return remove(item, removeTasks);
    }

    public Observable<List<MobileLocationItem>> loadChildren(MobileLocationItem item, CacheSource source) {
        return observeChildren(item, source);
    }

    public MobileLocationItem getItem(String id) {
        return get(id);
    }

    public MobileLocationItem getItemById(String id) {
        return get(id);
    }

    public boolean remove(MobileLocationItem item) {
        return remove(item, true);
    }

    public boolean removeItem(MobileLocationItem item, boolean removeTasks) {
        return remove(item, removeTasks);
    }

    public boolean moveItem(MobileLocationItem source, MobileLocationItem target) {
        return move(source, target);
    }

    public boolean copyCacheEntry(MobileLocationItem source, MobileLocationItem target) {
        return copy(source, target);
    }

    public boolean refreshItem(MobileLocationItem item) {
        return checkFileSystem(item);
    }

    public boolean addToCache(MobileLocationItem item, boolean overwrite) {
        return addDownload(item, overwrite);
    }

    public boolean addToUploadCache(MobileLocationItem item, boolean overwrite) {
        return addUpload(item, overwrite);
    }

    public boolean addToPresentationCache(MobileLocationItem item, boolean overwrite) {
        return addPresentation(item, overwrite);
    }

    public boolean removeFromUploadCache(MobileLocationItem item) {
        return removeUpload(item);
    }

    /**
     * Marks the item as busy with a transfer, as 002's cache does (lock/unlock); each transfer
     * task unlocks the item in the finally of its run. No call waits on it.
     */
    private final java.util.Set<String> lockedItemIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public void lockItem(MobileLocationItem item) {
        lockedItemIds.add(item.getId());
    }

    public void unlockItem(MobileLocationItem item) {
        lockedItemIds.remove(item.getId());
    }

    /**
     * The presentation cache of a 001 location: the decrypted copies that are opened for the user.
     * (The package's e.cache.PresentationCache is the 002 one, bound to 002's locations.) The key
     * keeps the display name as the file name, so the opened copy carries the item's own name and
     * extension; the folder before it changes with the item's parent, id, stored name, size and
     * last change.
     */
    static class PresentationCache extends CacheBase {

        PresentationCache(MobileLocation mobileLocation) {
            super(CacheType.PRESENTATION, mobileLocation);
        }

        @Override
        protected String computeKey(MobileLocationItem item) {
            String key = item.getParentId() + item.getId() + item.getFileName() + item.getFileSize() + item.getLastModified();
            return String.valueOf(key.hashCode()) + File.separator + item.getDisplayName();
        }
    }
}
