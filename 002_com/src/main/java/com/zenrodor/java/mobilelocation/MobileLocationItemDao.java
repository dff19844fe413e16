/*
 * Wraps an ORMLite Dao for MobileLocationItem rows keyed by their string id. All read queries and
 * deleteAll filter on the mobile-location foreign key column, so one table holds the items of
 * every location and each such call sees only those of the given one. createOrUpdate and delete
 * act on a single row by its id, and clearAll empties the table for all locations.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.support.DatabaseLocator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MobileLocationItemDao {

    private Dao<MobileLocationItem, String> dao;

    public MobileLocationItemDao() throws SQLException {
        ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();
        this.dao = DaoManager.createDao(connectionSource, MobileLocationItem.class);

        // With ORMLite's object cache on, reads of an id still held in the cache can return the
        // same Java instance. In-memory fields such as running tasks and cache paths can then be
        // seen by later reads.
        this.dao.setObjectCache(true);

        // Creates the table on first use and leaves an existing table as it is.
        TableUtils.createTableIfNotExists(connectionSource, MobileLocationItem.class);
    }

    public void createOrUpdate(MobileLocationItem item) throws SQLException {
        // Inserts or updates by id, so saving the same item twice keeps one row.
        this.dao.createOrUpdate(item);
    }

    public MobileLocationItem getByStorageId(MobileLocation mobileLocation, String itemStorageId) throws SQLException {
        PreparedQuery<MobileLocationItem> getWithStorageId = this.dao.queryBuilder()
                .where().eq(MobileLocationItem.MOBILE_LOCATION_FK_COLUMN, mobileLocation.getId())
                .and().eq(MobileLocationItem.STORAGE_ID_COLUMN, itemStorageId)
                .prepare();
        // queryForFirst returns null when nothing matches, and only the first row when several
        // share the storage id.
        return this.dao.queryForFirst(getWithStorageId);
    }

    public MobileLocationItem getById(MobileLocation mobileLocation, String itemId) throws SQLException {
        PreparedQuery<MobileLocationItem> get = this.dao.queryBuilder()
                .where().eq(MobileLocationItem.MOBILE_LOCATION_FK_COLUMN, mobileLocation.getId())
                .and().idEq(itemId)
                .prepare();
        // The location check means an id belonging to another location returns null.
        return this.dao.queryForFirst(get);
    }

    public List<MobileLocationItem> getChildren(MobileLocation mobileLocation, MobileLocationItem parentItem) throws SQLException {
        PreparedQuery<MobileLocationItem> getChildren = this.dao.queryBuilder()
                .where().eq(MobileLocationItem.MOBILE_LOCATION_FK_COLUMN, mobileLocation.getId())
                .and().eq(MobileLocationItem.PARENT_ID_COLUMN, parentItem.getId())
                .prepare();
        // The result is copied into a fresh ArrayList, so callers may change the list.
        return new ArrayList<>(this.dao.query(getChildren));
    }

    public List<MobileLocationItem> getFavorites(MobileLocation mobileLocation) throws SQLException {
        ArrayList<MobileLocationItem> favorites = new ArrayList<>();

        // Filtered in memory because Favorite is one bit inside the attributes column, so every
        // item of the location is loaded.
        for (MobileLocationItem item : this.getAll(mobileLocation)) {
            if (item.isFavorite()) {
                favorites.add(item);
            }
        }

        return favorites;
    }

    public void delete(MobileLocationItem item) throws SQLException {
        this.dao.delete(item);
    }

    public void deleteAll(MobileLocation mobileLocation) throws SQLException {
        DeleteBuilder<MobileLocationItem, String> deleteBuilder = this.dao.deleteBuilder();
        deleteBuilder.where().eq(MobileLocationItem.MOBILE_LOCATION_FK_COLUMN, mobileLocation.getId());
        // Deletes only this location's rows, unlike clearAll below.
        this.dao.delete(deleteBuilder.prepare());
    }

    /**
     * Remove all items of all stored locations.
     *
     * @throws SQLException
     */
    public void clearAll() throws SQLException {
        ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();
        TableUtils.clearTable(connectionSource, MobileLocationItem.class);
    }

    public List<MobileLocationItem> getAll(MobileLocation mobileLocation) throws SQLException {
        PreparedQuery<MobileLocationItem> getAll =  this.dao.queryBuilder()
                .where().eq(MobileLocationItem.MOBILE_LOCATION_FK_COLUMN, mobileLocation.getId())
                .prepare();
        return new ArrayList<>(this.dao.query(getAll));
    }

    /**
     * Removes not complete items.
     *
     * @throws SQLException
     */
    public void removeIncomplete(MobileLocation mobileLocation) throws SQLException {

        for (MobileLocationItem item : this.getAll(mobileLocation)) {
            // Deletes each item for which isCompleted returns true, meaning a required value is
            // missing. For example, an item with the Placeholder flag off and no storageId is
            // deleted.
            if (item.isCompleted()) {
                this.delete(item);
            }
        }
    }
}
