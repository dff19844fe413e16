/*
 * Keeps the stored mobile locations in an in-memory map keyed by id and mirrors each change into a
 * database table through an ORMLite DAO. The constructor loads and initializes all rows once.
 * After that, saveItem, remove and moveItem update the map first and then the table, so the map
 * still works when the DAO could not be created. Each location carries an order index: getAll
 * sorts by it, and remove and moveItem shift the neighbouring locations to close or open the gap.
 * The cache-management methods at the end hand size limits and presentation-cache clearing to a
 * new CacheManager on each call.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.storage.DatabaseHelper;
import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.e.cache.CacheManager;
import com.zenrodor.java.e.cache.CacheType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileLocationCache {

    /**
     * Reads are served from here. It is keyed by MobileLocation.getId(), so saving an item with an
     * existing id replaces that entry.
     */
    private Map<String, MobileLocation> itemsById;

    /**
     * Stays null if the constructor's database setup throws; every write then changes the map
     * only.
     */
    private Dao<MobileLocation, String> dao;

    public MobileLocationCache(AccountLinker accountLinker) {
        this.itemsById = new HashMap<>();
        try {
            ConnectionSource cs = DatabaseHelper.getConnectionSource();
            this.dao = DaoManager.createDao(cs, MobileLocation.class);
            this.dao.setObjectCache(true);
            TableUtils.createTableIfNotExists(cs, MobileLocation.class);

            List<MobileLocation> items = dao.queryForAll();
            if(items!= null && !items.isEmpty()) {
                for(MobileLocation item : items) {
                    // Each row is initialized separately, so one failing row is logged and skipped
                    // instead of stopping the whole restore.
                    try {
                        item.initialize(accountLinker);
                        itemsById.put(item.getId(), item);
                    } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao | restore-from-database", e); }
                }
            }
        } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao constructor", e); }
    }

    public void saveItem(MobileLocation item) {
        itemsById.put(item.getId(), item);
        if(this.dao != null) {
            try {
                dao.createOrUpdate(item);
            } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao create-or-update", e); }
        }
    }

    @Deprecated
    public MobileLocation getById(String id) {
        return itemsById.get(id);
    }

    public List<MobileLocation> getAll() {
        List<MobileLocation> result = new ArrayList<>(itemsById.values());
        // Returns a new list sorted by ascending order index; changing that list does not change
        // the cache.
        Collections.sort(result, new PositionComparator(this));
        return result;
    }

    public MobileLocation getNewest() {
        // Collections.max throws on an empty collection, hence the early null.
        if(itemsById.isEmpty()) return null;
        return Collections.max(itemsById.values(), new LastUsedComparator(this));
    }

    public void remove(MobileLocation item) {
        itemsById.remove(item.getId());
        item.clear();
        if(this.dao != null) {
            try {
                dao.delete(item);
            } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao remove", e); }
        }
        // Every location after the removed one moves down by one and is saved; e.g. removing index
        // 2 from 0..4 turns 3 and 4 into 2 and 3.
        for(MobileLocation location : itemsById.values()) {
            if(location.getOrderIndex() > item.getOrderIndex()) shiftDown(location);
        }
    }

    public void clearAll() {
        // The first entry is fetched again on each round because remove changes the map, which
        // would break an iterator that was still running.
        while(this.itemsById.size() > 0) {
            Map.Entry<String,MobileLocation> entry = itemsById.entrySet().iterator().next();
            this.remove(entry.getValue());
        }
    }

    /**
     * Moves source to targetIndex and shifts the locations between the old and new slot one step
     * toward the gap. Example: moving 4 to 1 bumps 1, 2, 3 up to 2, 3, 4; moving 1 to 4 pulls 2,
     * 3, 4 down to 1, 2, 3.
     */
    public void moveItem(MobileLocation source, int targetIndex) {
        int sourceIndex = source.getOrderIndex();
        if(sourceIndex == targetIndex) return;
        else {
            source.setOrderIndex(targetIndex);
            saveItem(source);
            if (sourceIndex > targetIndex) {
                for (MobileLocation location : itemsById.values()) {
                    // The source already holds targetIndex at this point, so it has to be excluded
                    // here or it would be shifted as well.
                    if ((location.getOrderIndex() >= targetIndex) && (location.getOrderIndex() < sourceIndex) && !location.equals(source)) {
                        shiftUp(location);
                    }
                }
            } else {
                for (MobileLocation location : itemsById.values()) {
                    if ((location.getOrderIndex() > sourceIndex) && (location.getOrderIndex() <= targetIndex) && !location.equals(source)) {
                        shiftDown(location);
                    }
                }
            }
        }
    }

    private void shiftUp(MobileLocation toBeShifted) {
        toBeShifted.setOrderIndex(toBeShifted.getOrderIndex() + 1);
        saveItem(toBeShifted);
    }

    private void shiftDown(MobileLocation toBeShifted) {
        toBeShifted.setOrderIndex(toBeShifted.getOrderIndex() - 1);
        saveItem(toBeShifted);
    }

    /*
    CACHE MANAGEMENT
    */

    //falls back to 500 MB if the max-size cannot be read
    public long getMaxCacheSize() {
        long defaultSize = 1024l*500*1024;
        try {
            return new CacheManager().getMaxSize();
        } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao get-current-cache-max-size", e); }
        return defaultSize;
    }

    public boolean updateFileCacheMaxSize(long maxsize) {
        try {
            MobileLocationItemDao siblingDao = new MobileLocationItemDao();

            //reflect the result of trimming instantly to the dao:
            for(MobileLocationItem dropItem : new CacheManager().setMaxSizeAndTrim(maxsize)) {
                // Returns true only when the trim and every item update succeed; any SQLException
                // ends the loop and yields false.
                dropItem.setOfflineAvailable(false);
                siblingDao.createOrUpdate(dropItem);
            }
            return true;
        } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao update-file-cache-max-size", e); }
        return false;
    }

    public long getPresentationCacheSize() {
        try {
            return new CacheManager().getTotalSize(CacheType.PRESENTATION);
        } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao get-current-presentation-cache-size", e); }
        // A failed size query reports zero instead of throwing.
        return 0L;
    }

    public boolean invalidatePresentationCache() {
        try {
            new CacheManager().clearCache(CacheType.PRESENTATION);
            return true;
        } catch (SQLException e) { Logger.getMobileLocation().errorWithThrowable("mobile-location-dao invalidate-presentation-cache", e); }
        return false;
    }
}
