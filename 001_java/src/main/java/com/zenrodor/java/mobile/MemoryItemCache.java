/*
 * Holds the items loaded so far in one list, guarded by a lock shared by all instances. put
 * refuses an item that collides with a cached item of a different id, either by storage id or by
 * display name within the same parent storage id (or among items without one). Otherwise it
 * replaces an equal entry or appends the item. The getters filter the list, and several return
 * null rather than an empty list to mean nothing is cached, which MobileLocationItemCache treats
 * as a cue to read the database.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * MemoryItemCache caches cloud items in memory.
 */
public class MemoryItemCache {

    /**
     * Static, so every instance, whatever its location, serialises on this single monitor.
     */
    private static final Object LOCK = new Object();

    /**
     * Kept in insertion order; lookups return the first match.
     */
    private List<MobileLocationItem> items;

    MemoryItemCache() {
        items = new ArrayList<>();
    }

    /**
     * Creates or updates an item in cache.
     *
     * @param item item to update.
     */
    public void put(MobileLocationItem item) {
        // Checks run in order: storage id clash, then name clash, then isValid. Any hit returns
        // without storing anything.
        synchronized (LOCK) {
            // Example: cached item A has storage id s and id 1. Putting B with storage id s and id
            // 2 is dropped, while putting A again passes because the ids match.
            if (item.getStorageId() != null && Stream.of(this.items).filter(MemoryItemCache.storageIdPredicate(item))
                    .findFirst().isPresent()) {
                return;
            }

            // Items with a parent storage id clash on the same parent storage id plus the same
            // display name; items without one clash with other such items of the same display
            // name.
            if (item.getParentStorageId() != null) {
                if (Stream.of(this.items).filter(MemoryItemCache.nameAndStorageIdPredicate(item)).findFirst().isPresent()) {
                    return;
                }
            } else {
                if (Stream.of(this.items).filter(MemoryItemCache.nameMatchPredicate(item)).findFirst().isPresent()) {
                    return;
                }
            }

            if (item.isValid()) {
                return;
            }

            // indexOf uses MobileLocationItem.equals, so an item equal to a cached one replaces it
            // in place instead of adding a second entry.
            int index = this.items.indexOf(item);
            if (index >= 0) {
                this.items.set(index, item);
            } else {
                this.items.add(item);
            }
        }
    }

    /**
     * Gets an item with a given storage id.
     *
     * @param storageId storage id to look for.
     */
    public MobileLocationItem getByStorageId(String storageId) {
        synchronized (LOCK) {
            Optional<MobileLocationItem> item =
                    Stream.of(this.items).filter(i -> {
                        if (i.getStorageId() != null && i.getStorageId().equals(storageId)) {
                            return true;
                        }
                        return false;
                    }).findFirst();
            if (item.isPresent()) {
                return item.get();
            }

            return null;
        }
    }

    /**
     * Gets an item with a given id.
     *
     * @param id id to look for.
     */
    public MobileLocationItem getById(String id) {
        synchronized (LOCK) {
            Optional<MobileLocationItem> item =
                    Stream.of(this.items).filter(i -> i.getId().equals(id)).findFirst();
            if (item.isPresent()) {
                return item.get();
            }

            return null;
        }
    }

    /**
     * Gets all child items of an item.
     *
     * @param parent item to get children from.
     */
    public List<MobileLocationItem> getChildren(MobileLocationItem parent) {
        // Returns null for a null parent or when no cached item names the parent's id as its
        // parent id. Returns an empty list when parent.isEmpty() is true, so callers can tell a
        // known-empty parent from an uncached one.
        synchronized (LOCK) {
            if (parent == null) {
                return null;
            }

            if (parent.isEmpty()) {
                return new ArrayList<>();
            }

            List<MobileLocationItem> childrenInCache =
                    Stream.of(this.items).filter(i -> {
                        if (i.getParentId() != null && i.getParentId().equals(parent.getId())) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());

            if (!childrenInCache.isEmpty()) {
                return childrenInCache;
            }

            return null;
        }
    }

    /**
     * Gets all visible items of a folder.
     *
     * @param parent item to get children from.
     */
    public List<MobileLocationItem> getFavoriteChildren(MobileLocationItem parent) {
        synchronized (LOCK) {
            if (parent.isEmpty()) {
                return new ArrayList<>();
            }

            // Keeps direct children of parent for which isFavorite is true and isCacheOnly is
            // false; returns null when none match.
            List<MobileLocationItem> childrenInCache =
                    Stream.of(this.items).filter(i -> {
                        if (i.getParentId() != null && i.getParentId().equals(parent.getId())) {
                            return true;
                        }
                        return false;
                    }).filter(i -> i.isFavorite()).filterNot(i -> i.isCacheOnly()).collect(Collectors.toList());

            if (!childrenInCache.isEmpty()) {
                return childrenInCache;
            }

            return null;
        }
    }

    /**
     * Gets all visible items regardless of a parent folder.
     *
     * @return list of visible items.
     */
    public List<MobileLocationItem> getFavoriteItems() {
        synchronized (LOCK) {
            // Scans every cached item, not one folder; returns null when none is a favourite.
            List<MobileLocationItem> items = Stream.of(this.items).filter(MobileLocationItem::isFavorite).collect(Collectors.toList());

            if (!items.isEmpty()) {
                return items;
            }

            return null;
        }
    }

    /**
     * Removes an item from cache.
     *
     * @param item item to remove.
     */
    public void remove(MobileLocationItem item) {
        synchronized (LOCK) {
            this.items.remove(item);
        }
    }

    /**
     * Clears all data from cache.
     */
    public void clear() {
        synchronized (LOCK) {
            this.items.clear();
        }
    }

    /**
     * Gets all cache items. Use getChildren to get children of folder items.
     *
     * @return list of cache items.
     */
    public List<MobileLocationItem> getAll() {
        synchronized (LOCK) {
            // Returns null when empty; otherwise a new list, so callers may change it without
            // changing the cache, though the item objects are shared.
            if (this.items.isEmpty()) {
                return null;
            }

            return new ArrayList<>(this.items);
        }
    }

    /**
     * Matches a different item (other id) that has the same non-null storage id.
     */
    private static Predicate<MobileLocationItem> storageIdPredicate(MobileLocationItem item) {
        return i -> {
            if (i.getStorageId() != null && i.getStorageId().equals(item.getStorageId()) &&
                    !i.getId().equals(item.getId())) {
                return true;
            }
            return false;
        };
    }

    /**
     * Matches a different item under the same non-null parent storage id with an equal display
     * name.
     */
    private static Predicate<MobileLocationItem> nameAndStorageIdPredicate(MobileLocationItem item) {
        return i -> {
            if (i.getParentStorageId() != null && i.getParentStorageId().equals(item.getParentStorageId()) && i.getDisplayName()
                    .equals(item.getDisplayName()) && !i.getId().equals(item.getId())) {
                return true;
            }
            return false;
        };
    }

    /**
     * Matches a different item that has no parent storage id and an equal display name.
     */
    private static Predicate<MobileLocationItem> nameMatchPredicate(MobileLocationItem item) {
        return i -> {
            if (i.getParentStorageId() == null && i.getDisplayName().equals(item.getDisplayName()) &&
                    !i.getId().equals(item.getId())) {
                return true;
            }
            return false;
        };
    }

}
