/*
 * Maps one cached object to a row of the File_Cache_Entries table through ORMLite annotations.
 * Rows are keyed by a random id but looked up by cache type, location and hash. CacheDatabase
 * builds its queries from the column-name constants, so renaming a constant changes both the
 * schema and the queries. fileSize and lastAccessed feed the size totals and the oldest-first
 * listing.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.persist.ColumnPersister;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.UUID;

/**
 * Holds metadata information for an object which was stored in the cache
 */
@DatabaseTable(tableName = "File_Cache_Entries")
public class CacheEntry {

    // ORM MAPPING
    protected static final String ID_COLUMN = "id";
    protected static final String CACHE_TYPE_COLUMN = "cache_type";
    /**
     * A foreign field stores the referenced object's id in its column, which is why CacheDatabase
     * compares this column with mobileLocation.getId().
     */
    protected static final String MOBILE_LOCATION_COLUMN = "mobile_location_fk";
    protected static final String MOBILE_LOCATION_ITEM_COLUMN = "mobile_location_item_fk";
    /**
     * The hash is written through ColumnPersister instead of the default string mapping.
     */
    protected static final String HASH_COLUMN = "hash";
    protected static final String FILE_SIZE_COLUMN = "file_size";
    protected static final String LAST_ACCESSED_COLUMN = "last_accessed";

    /**
     * Unique cache identifier
     */
    @DatabaseField(id = true, columnName = ID_COLUMN)
    private String id;

    /**
     * Holds information about the context of where the cache entry belongs to
     */
    @DatabaseField(columnName = CACHE_TYPE_COLUMN)
    private CacheType cacheType;

    /**
     * Points to a mobile location
     */
    @DatabaseField(foreign = true, columnName = MOBILE_LOCATION_COLUMN)
    private MobileLocation mobileLocation;

    /**
     * Points to a mobile location item
     */
    @DatabaseField(foreign = true, columnName = MOBILE_LOCATION_ITEM_COLUMN)
    private MobileLocationItem mobileLocationItem;

    /**
     * Hash identifying the cached item
     */
    @DatabaseField(columnName = HASH_COLUMN, persisterClass = ColumnPersister.class)
    private String hash;

    /**
     * Filesize information to quickly estimate the cache stats
     */
    @DatabaseField(columnName = FILE_SIZE_COLUMN)
    private long fileSize;

    /**
     * Tells when the cache entry was lately accessed.
     * This information is used for the eviction/deletion policy
     */
    @DatabaseField(dataType = DataType.DATE_STRING, columnName = LAST_ACCESSED_COLUMN)
    private Date lastAccessed;

    /**
     * Empty constructor to satisfy ORM
     */
    private CacheEntry() {
    }

    /**
     * Every new instance gets a fresh random id, so persisting it with createOrUpdate adds a row
     * rather than replacing an earlier row with the same type, location and hash.
     */
    CacheEntry(CacheType cacheType, MobileLocation mobileLocation, MobileLocationItem mobileLocationItem, String hash, long fileSize) {
        this.id = UUID.randomUUID().toString();
        this.cacheType = cacheType;
        this.mobileLocation = mobileLocation;
        this.mobileLocationItem = mobileLocationItem;
        this.hash = hash;
        this.fileSize = fileSize;
        // Starts as now, so a newly stored entry counts as the most recently accessed.
        this.lastAccessed = new Date();
    }

    CacheType getCacheType() {
        return this.cacheType;
    }

    MobileLocation getMobileLocation() {
        return this.mobileLocation;
    }

    MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    String getHash() {
        return this.hash;
    }

    long getFileSize() {
        return this.fileSize;
    }

    Date getLastAccessed() {
        return this.lastAccessed;
    }

    /**
     * Changes only the object; the row keeps its old date until CacheDatabase.update is called, as
     * assignPath does.
     */
    void setLastAccessed(Date date) {
        this.lastAccessed = date;
    }
}
