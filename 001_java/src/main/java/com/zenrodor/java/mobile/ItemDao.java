/*
 * Stores and queries cached MobileLocationItem rows in one ORMLite table. Queries are scoped by
 * the owning location's id in the mobile_location_fk column, except clearAll, which empties the
 * whole table. Each table access runs inside one static lock, so check-then-write sequences cannot
 * interleave with other calls through this class, such as saveItem's conflict queries followed by
 * createOrUpdate. Read methods either return rows directly or filter them in memory with this
 * package's singleton predicates. Deletion removes an item plus any rows that share its storage id
 * or its parent and name; deleteFinishedItems combines findAll with deleteItem.
 */
package com.zenrodor.java.mobile;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.zenrodor.java.core.DatabaseManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access object for {@link MobileLocationItem}s
 */
public class ItemDao {

    /**
     * Static, so all ItemDao instances share it and their table operations are serialized with
     * each other.
     */
    private static final Object LOCK = new Object();

    private Dao<MobileLocationItem, String> dao;

    /**
     * The object cache is enabled, so ORMLite hands back the same instance for the same id while
     * it stays cached. The table is created here if it does not exist yet.
     */
    ItemDao() throws SQLException {
        ConnectionSource connectionSource = DatabaseManager.getConnectionSource();
        this.dao = DaoManager.createDao(connectionSource, MobileLocationItem.class);
        this.dao.setObjectCache(true);
        TableUtils.createTableIfNotExists(connectionSource, MobileLocationItem.class);
    }

    /**
     * Saves an item in the local database.
     *
     * @param item the item that should be saved
     * @throws SQLException if a conflicting item is already stored or there was a problem while executing a query.
     */
    public void saveItem(MobileLocationItem item) throws SQLException {
        synchronized (LOCK) {
            // Check one: no other row (different id) in the same location may already hold this
            // storage id. Excluding the item's own id lets an update of an already stored row
            // pass.
            if (item.getStorageId() != null) {
                PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                        .eq("mobile_location_fk", item.getMobileLocation().getId())
                        .and()
                        .eq("storage_id", item.getStorageId())
                        .and()
                        .not()
                        .eq("id", item.getId())
                        .prepare();
                MobileLocationItem dbLocation;
                if ((dbLocation = this.dao.queryForFirst(preparedQuery)) != null) {
                    throw new SQLException("Item conflicted 1: " + dbLocation.getStorageId() + " " + dbLocation.getDisplayName());
                }
            }

            // Check two: display names must be unique within one parent storage id. Saving id "a"
            // named "x" under parent "p" throws if row "b" already has parent "p" and name "x".
            if (item.getParentStorageId() != null) {
                PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                        .eq("mobile_location_fk", item.getMobileLocation().getId())
                        .and()
                        .eq("parent_storage_id", item.getParentStorageId())
                        .and()
                        .eq("display_name", item.getDisplayName())
                        .and()
                        .not()
                        .eq("id", item.getId())
                        .prepare();
                MobileLocationItem dbLocation;
                if ((dbLocation = this.dao.queryForFirst(preparedQuery)) != null) {
                    throw new SQLException("Item conflicted case 2: " + dbLocation.getParentStorageId() + " " + dbLocation.getDisplayName());
                }
            } else {
                // Root-level items without a parent storage id are matched with isNull, since an
                // SQL equality against NULL never matches.
                PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                        .eq("mobile_location_fk", item.getMobileLocation().getId())
                        .and()
                        .isNull("parent_storage_id")
                        .and()
                        .eq("display_name", item.getDisplayName())
                        .and()
                        .not()
                        .eq("id", item.getId())
                        .prepare();
                MobileLocationItem dbLocation;
                if ((dbLocation = this.dao.queryForFirst(preparedQuery)) != null) {
                    throw new SQLException("Item conflicted case 3: " + dbLocation.getDisplayName());
                }
            }

            // Reached only when no check found a conflict; inserts a new row or updates the row
            // with the same id.
            this.dao.createOrUpdate(item);
        }
    }

    /**
     * Finds a {@link MobileLocationItem} by its storage id, see {@link MobileLocationItem#getStorageId()}.
     * <p>
     * The {@link MobileLocationItem}s are queried by their {@link MobileLocation#getId()}.
     *
     * @param mobileLocation the mobile location to search in
     * @param storageId      the storage id
     * @return the corresponding item or null if not found
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public MobileLocationItem findByStorageId(MobileLocation mobileLocation, String storageId) throws SQLException {
        synchronized (LOCK) {
            // queryForFirst returns the first matching row or null; if several rows shared the
            // storage id, the query does not fix which one comes back.
            PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .and()
                    .eq("storage_id", storageId)
                    .prepare();
            return this.dao.queryForFirst(preparedQuery);
        }
    }

    /**
     * Finds a {@link MobileLocationItem} by its id, see {@link MobileLocationItem#getId()}.
     * <p>
     * The {@link MobileLocationItem}s are queried by their {@link MobileLocation#getId()}.
     *
     * @param mobileLocation the mobile location to search in
     * @param id             the id
     * @return the corresponding item or null if not found
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public MobileLocationItem findById(MobileLocation mobileLocation, String id) throws SQLException {
        synchronized (LOCK) {
            // Besides the id, the row must belong to the given location, so an id stored under
            // another location yields null.
            PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .and()
                    .idEq(id)
                    .prepare();
            return this.dao.queryForFirst(preparedQuery);
        }
    }

    /**
     * Finds the children of an {@link MobileLocationItem}
     * <p>
     * The {@link MobileLocationItem}s are queried by their {@link MobileLocation#getId()}.
     * <p>
     * There is a distinction between the {@link MobileLocationItem}s children being empty and not to be found.
     *
     * @param mobileLocation the mobile location to search in
     * @param parent         the item
     * @return the list of the items children, an empty list if the stored item is empty,
     * null if the item is not stored or no children are stored
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public List<MobileLocationItem> findChildren(MobileLocation mobileLocation, MobileLocationItem parent) throws SQLException {
        synchronized (LOCK) {
            // Step one looks up the parent itself; null here means the parent is not cached at
            // all.
            PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .and()
                    .idEq(parent.getId())
                    .prepare();
            MobileLocationItem dbItem;
            if ((dbItem = this.dao.queryForFirst(preparedQuery)) == null) {
                return null;
            }
            // A parent marked empty answers with an empty list without querying for children.
            if (dbItem.isEmpty()) {
                return new ArrayList<>();
            }

            preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .and()
                    .eq("parent_id", parent.getId())
                    .prepare();
            List<MobileLocationItem> result;
            // A non-empty parent with no stored children also returns null, the same result as an
            // unknown parent, so callers cannot tell these two cases apart from the return value.
            if ((result = this.dao.query(preparedQuery)).isEmpty()) {
                return null;
            }
            return result;
        }
    }

    /**
     * Finds the stored children of the given {@link MobileLocationItem}, keeping only those
     * accepted by {@link IsFavoritePredicate} and rejected by {@link IsCacheOnlyPredicate}.
     * <p>
     * The {@link MobileLocationItem}s are queried by their {@link MobileLocation#getId()}.
     *
     * @param mobileLocation the mobile location to search in
     * @param parent         the item
     * @return the list of the matching items or an empty list
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public List<MobileLocationItem> findVisibleChildren(MobileLocation mobileLocation, MobileLocationItem parent) throws SQLException {
        synchronized (LOCK) {
            PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .and()
                    .eq("parent_id", new SelectArg(parent.getId()))
                    .prepare();

            // Filtering happens in memory after the query. filter keeps rows whose isFavorite
            // is true, then filterNot drops the cache-only ones. The raw Predicate type leaves the
            // collected result untyped, hence the cast.
            return (List<MobileLocationItem>) Stream.of(this.dao.query(preparedQuery))
                    .filter(IsFavoritePredicate.getInstance())
                    .filterNot(IsCacheOnlyPredicate.getInstance())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Finds all {@link MobileLocationItem} stored in the local cache that are accepted by the {@link IsFavoritePredicate}
     * <p>
     * The {@link MobileLocationItem}s are queried by their {@link MobileLocation#getId()}.
     *
     * @param mobileLocation the mobile location to search in
     * @return the list of the matching items stored in the cache
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public List<MobileLocationItem> findFilteredItems(MobileLocation mobileLocation) throws SQLException {
        synchronized (LOCK) {
            PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .prepare();

            // Loads every item of the location and then keeps only favorites in memory; the query
            // itself has no favorite condition.
            return (List<MobileLocationItem>) Stream.of(this.dao.query(preparedQuery))
                    .filter(IsFavoritePredicate.getInstance())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Deletes an item from the local cache.
     *
     * @param item the item that should be deleted
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public void deleteItem(MobileLocationItem item) throws SQLException {
        synchronized (LOCK) {
            // First removes the row matching this item's id.
            this.dao.delete(item);

            // Next removes every row in the location that shares its storage id, including rows
            // stored under a different id.
            if (item.getStorageId() != null) {
                DeleteBuilder<MobileLocationItem, String> idDeleteBuilder = this.dao.deleteBuilder();

                idDeleteBuilder.where()
                        .eq("mobile_location_fk", item.getMobileLocation().getId())
                        .and()
                        .eq("storage_id", item.getStorageId());

                this.dao.delete(idDeleteBuilder.prepare());
            }

            DeleteBuilder<MobileLocationItem, String> relationDeleteBuilder = this.dao.deleteBuilder();

            // Last, removes rows with the same parent id and display name, with root items matched
            // by isNull. Deleting "x" under parent "p" also removes any other "x" row whose
            // parent_id is "p". These deletes use parent_id, while saveItem's name check uses
            // parent_storage_id.
            if (item.getParentId() != null) {
                relationDeleteBuilder.where().eq("mobile_location_fk", item.getMobileLocation().getId())
                        .and()
                        .eq("parent_id", item.getParentId())
                        .and()
                        .eq("display_name", item.getDisplayName());
            } else {
                relationDeleteBuilder.where().eq("mobile_location_fk", item.getMobileLocation().getId())
                        .and()
                        .isNull("parent_id")
                        .and()
                        .eq("display_name", item.getDisplayName());
            }

            this.dao.delete(relationDeleteBuilder.prepare());
        }
    }

    /**
     * Deletes the items corresponding to the provided {@link MobileLocation} from the local cache.
     *
     * @param mobileLocation the mobile location which items should be deleted
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public void deleteByMobileLocation(MobileLocation mobileLocation) throws SQLException {
        synchronized (LOCK) {
            DeleteBuilder<MobileLocationItem, String> builder = this.dao.deleteBuilder();
            builder.where().eq("mobile_location_fk", mobileLocation.getId());

            this.dao.delete(builder.prepare());
        }
    }

    /**
     * Deletes all {@link MobileLocationItem}s from the cache
     *
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public void clearAll() throws SQLException {
        synchronized (LOCK) {
            // Empties the table for every location, not just one.
            TableUtils.clearTable(DatabaseManager.getConnectionSource(), MobileLocationItem.class);
        }
    }

    /**
     * Finds all {@link MobileLocationItem}s for the given {@link MobileLocation}
     *
     * @param mobileLocation the mobile location which items should be loaded
     * @return the list of all items related to the provided {@link MobileLocation}
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public List<MobileLocationItem> findAll(MobileLocation mobileLocation) throws SQLException {
        synchronized (LOCK) {
            PreparedQuery<MobileLocationItem> preparedQuery = this.dao.queryBuilder().where()
                    .eq("mobile_location_fk", mobileLocation.getId())
                    .prepare();

            // Copies the query result into a new ArrayList that the caller owns.
            return new ArrayList<>(this.dao.query(preparedQuery));
        }
    }

    /**
     * Deletes all {@link MobileLocationItem}s related to the provided {@link MobileLocation}
     * for which {@link MobileLocationItem#isValid()} holds
     *
     * @param mobileLocation the mobile location which matching items should be deleted
     * @throws SQLException if there was an odd problem while executing a query.
     */
    public void deleteFinishedItems(MobileLocation mobileLocation) throws SQLException {
        // Not synchronized as a whole: findAll and each deleteItem take the lock separately, so
        // other calls may run between them. One deleteItem can also remove rows further down this
        // list through its storage-id and name deletes.
        for (MobileLocationItem item : findAll(mobileLocation)) {
            MobileLocationItem validItem;
            if ((validItem = item).isValid()) {
                deleteItem(validItem);
            }
        }
    }
}
