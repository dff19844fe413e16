/*
 * Runs every cache-entry query through a single ORMLite Dao on the shared connection source,
 * creating the entry table on first use. CacheBase calls it to create, find, touch and delete rows
 * by cache type, location and hash. The size totals and the oldest-first listing read the same
 * table. All methods are package-private and report database failures as SQLException.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * Cache results query builder.
 * Only one dao is needed to run statements on the cache database
 */
public class CacheDatabase {

    private Dao<CacheEntry, String> dao;

    /**
     * Creating the table only if it is missing lets the constructor run on both a fresh and an
     * existing database; a failure propagates to the caller.
     */
    CacheDatabase() throws SQLException {
        ConnectionSource connectionSource = DatabaseManager.getConnectionSource();

        // initialize settings entries
        dao = DaoManager.createDao(connectionSource, CacheEntry.class);
        TableUtils.createTableIfNotExists(connectionSource, CacheEntry.class);
    }

    /**
     * Gets the total size of overall cache items in the database
     *
     * @return total size of overall cache items in the database
     * @throws SQLException
     */
    long getTotalSize() throws SQLException {
        // Passing null skips the type filter, so this sums across all cache types.
        return this.getTotalSizeByType(null);
    }

    /**
     * Gets the total size of items in the database by cache type
     *
     * @param cacheType
     * @return total size of items in the database by cache type
     * @throws SQLException
     */
    long getTotalSizeByType(CacheType cacheType) throws SQLException {
        QueryBuilder<CacheEntry, String> alikeEntriesQueryBuilder = this.dao.queryBuilder();
        // Selects only SUM(file_size), so the query returns a single value. The sizes summed are
        // those recorded when each row was created, not the files' current sizes.
        alikeEntriesQueryBuilder.selectRaw("SUM(" + CacheEntry.FILE_SIZE_COLUMN + ")");

        if (cacheType != null) {
            alikeEntriesQueryBuilder.where().eq(CacheEntry.CACHE_TYPE_COLUMN, cacheType);
        }

        // The query is turned into SQL text and run as a raw value query, which yields the sum as
        // a long.
        return this.dao.queryRawValue(alikeEntriesQueryBuilder.prepareStatementString());
    }

    /**
     * Creates an entry in the database
     *
     * @param cacheType          associates the entry with the cache type
     * @param mobileLocation     storage provider location
     * @param mobileLocationItem associated location item
     * @param hash               used for identification inside the cache
     * @return the created database entry
     * @throws SQLException if creation fails.
     */
    CacheEntry createEntry(CacheType cacheType, MobileLocation mobileLocation, MobileLocationItem mobileLocationItem, String hash) throws SQLException {
        // The item's file size is copied into the row at this moment; later changes to the item
        // are not reflected.
        CacheEntry entry = new CacheEntry(cacheType, mobileLocation, mobileLocationItem, hash, mobileLocationItem.getFileSize());
        // Because each new entry has a random id, this inserts; calling it twice for the same item
        // leaves two rows with the same hash.
        this.dao.createOrUpdate(entry);
        return entry;
    }

    /**
     * Gets a database entry by unique properties
     *
     * @param cacheType          associated cache type
     * @param mobileLocation     location of item
     * @param hash               of item
     * @return the first matching entry or null
     * @throws SQLException
     */
    CacheEntry findEntry(CacheType cacheType, MobileLocation mobileLocation, String hash) throws SQLException {
        // All three conditions must match, and the location is compared by id, matching how the
        // foreign column is stored.
        PreparedQuery<CacheEntry> itemQuery = this.dao.queryBuilder()
                .where()
                .eq(CacheEntry.CACHE_TYPE_COLUMN, cacheType)
                .and()
                .eq(CacheEntry.MOBILE_LOCATION_COLUMN, mobileLocation.getId())
                .and()
                .eq(CacheEntry.HASH_COLUMN, hash)
                .prepare();

        // Returns null when nothing matches, and only the first row when several do.
        return this.dao.queryForFirst(itemQuery);
    }


    /**
     * Lists all cache entries for a given type, oldest first
     *
     * @param cacheType associated cache type
     * @return list of entries ordered by lastAccessed column. Ascending, Oldest -> Latest
     * @throws SQLException
     */
    List<CacheEntry> listByLastAccessed(CacheType cacheType) throws SQLException {
        // Sorts by last_accessed ascending and filters by type, so the least recently used entry
        // comes first.
        PreparedQuery<CacheEntry> alikeEntriesQuery = this.dao.queryBuilder()
                .orderBy(CacheEntry.LAST_ACCESSED_COLUMN, true)
                .where()
                .eq(CacheEntry.CACHE_TYPE_COLUMN, cacheType)
                .prepare();

        return this.dao.query(alikeEntriesQuery);
    }

    /**
     * Updates a database entry
     *
     * @param entry the entry to update
     * @throws SQLException if update fails.
     */
    void update(CacheEntry entry) throws SQLException {
        // Writes all fields of the entry by its id; assignPath uses this to save a refreshed
        // lastAccessed.
        this.dao.update(entry);
    }

    /**
     * Deletes a database entry
     *
     * @param entry the entry to delete
     * @throws SQLException if deletion fails.
     */
    void delete(CacheEntry entry) throws SQLException {
        this.dao.delete(entry);
    }

    /**
     * Deletes an entry by unique identifier
     *
     * @param cacheType      cache type this entry belongs to
     * @param mobileLocation storage provider
     * @param hash           used key inside the provider to uniquely identify the element
     * @throws SQLException
     */
    void deleteEntry(CacheType cacheType, MobileLocation mobileLocation, String hash) throws SQLException {
        // Removes every matching row, including duplicates that findEntry would reduce to one.
        DeleteBuilder<CacheEntry, String> deleteOperation = this.dao.deleteBuilder();
        deleteOperation.where()
                .eq(CacheEntry.CACHE_TYPE_COLUMN, cacheType)
                .and()
                .eq(CacheEntry.MOBILE_LOCATION_COLUMN, mobileLocation.getId())
                .and()
                .eq(CacheEntry.HASH_COLUMN, hash);
        this.dao.delete(deleteOperation.prepare());
    }


    /**
     * Deletes all database entries of a given cache type
     *
     * @throws SQLException if deletion fails.
     */
    void deleteByType(CacheType cacheType) throws SQLException {
        // Clears only the given type; other cache types keep their rows.
        DeleteBuilder<CacheEntry, String> deleteOperation = this.dao.deleteBuilder();
        deleteOperation.where()
                .eq(CacheEntry.CACHE_TYPE_COLUMN, cacheType);
        this.dao.delete(deleteOperation.prepare());
    }

}
