package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.e.cache.CacheResult;
import com.zenrodor.java.e.cache.DownloadCache;
import com.zenrodor.java.e.cache.PresentationCache;
import com.zenrodor.java.e.cache.UploadCache;
import com.zenrodor.java.logging.Logger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MobileLocationItemCache {

    private MobileLocation mobileLocation;

    private MobileLocationItemDao itemDao;
    private UploadCache uploadCache;
    private DownloadCache downloadCache;
    private PresentationCache presentationCache;

    public MobileLocationItemCache(MobileLocation mobileLocation) {
        this.mobileLocation = mobileLocation;
        if (!this.initCaches()) {
            Logger.getMobileLocation().info("mobile-location-item-cache constructor | no caches available");
        }
    }

    private boolean initCaches() {
        try {
            this.itemDao = new MobileLocationItemDao();
            this.uploadCache = new UploadCache(this.mobileLocation);
            this.downloadCache = new DownloadCache(this.mobileLocation);
            this.presentationCache = new PresentationCache(this.mobileLocation);

            // Remove  incomplete items
            this.itemDao.removeIncomplete(this.mobileLocation);
            return true;
        } catch (SQLException e) {
            Logger.getMobileLocation().errorWithThrowable("mobile-location-item-cache init-caches", e);
            this.itemDao = null;
            this.uploadCache = null;
            this.downloadCache = null;
            this.presentationCache = null;
            return false;
        }
    }

    private boolean checkCaches() {
        boolean available = this.itemDao != null && this.downloadCache != null && this.uploadCache != null && this.presentationCache != null;
        if (!available) {
            if (!this.initCaches()) {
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
            MobileLocationItem item = this.itemDao.getByStorageId(this.mobileLocation, itemStorageId);
            if (item != null) {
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
        List<MobileLocationItem> items = new ArrayList<>();
        if (!this.checkCaches()) {
            return items;
        }

        try {
            items = this.itemDao.getChildren(this.mobileLocation, parentItem);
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

        if (item.isDirectory()) {
            List<MobileLocationItem> children = this.getChildren(item);
            for (MobileLocationItem child : children) {
                this.remove(child);
            }
        }

        try {
            this.uploadCache.removeFromCache(item);
            this.downloadCache.removeFromCache(item);
            this.presentationCache.removeFromCache(item);

            for (AbstractMobileLocationTask task : item.getRunningTasks()) {
                this.mobileLocation.removeTask(task);
            }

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
            if (source.isOfflineAvailable()) {
                CacheResult downloadCacheResult = this.downloadCache.replaceCachedFile(source, target);
                target.setDownloadCachePath(downloadCacheResult.getPath());
                target.setOfflineAvailable(true);

                for (MobileLocationItem item : downloadCacheResult.getItems()) {
                    item.setOfflineAvailable(false);
                    this.itemDao.createOrUpdate(item);
                }

                CacheResult presentationCacheResult = this.presentationCache.replaceCachedFile(source, target);
                target.setPresentationCachePath(presentationCacheResult.getPath());
            }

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
                String downloadCachePath = this.downloadCache.moveCachedFile(source, target);
                target.setDownloadCachePath(downloadCachePath);
                target.setOfflineAvailable(true);

                String presentationCachePath = this.presentationCache.moveCachedFile(source, target);
                target.setPresentationCachePath(presentationCachePath);
            }

            this.itemDao.createOrUpdate(target);

            for (AbstractMobileLocationTask task : source.getRunningTasks()) {
                this.mobileLocation.removeTask(task);
            }

            if (source.isDirectory()) {
                List<MobileLocationItem> children = this.getChildren(source);
                for (MobileLocationItem child : children) {
                    child.setParentId(target.getId());
                    this.itemDao.createOrUpdate(child);
                }
            }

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

        if (item.isDirectory()) {
            return true;
        }

        try {
            this.uploadCache.updateCacheLocation(item);
            this.downloadCache.updateCacheLocation(item);
            this.presentationCache.updateCacheLocation(item);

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
            item.setFileSystemPath(null);
            item.setOfflineAvailable(true);

            this.itemDao.createOrUpdate(item);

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
}
