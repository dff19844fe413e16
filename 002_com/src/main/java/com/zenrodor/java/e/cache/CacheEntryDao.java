/*
 * Wraps an ORMLite DAO for the nested CacheEntry, whose table the constructor creates if it is
 * absent. It offers the size sums, lookups, access-ordered listing and deletes that cache trimming
 * and the strategies use. Entries are matched by cache type, mobile location id and hash. Because
 * the entry id is built from those three values, saving again under the same key replaces the
 * existing row instead of adding a new one.
 */
package com.zenrodor.java.e.cache;

import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class CacheEntryDao {

	private Dao<CacheEntry, String> dao;

	CacheEntryDao() throws SQLException {
		ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();

		this.dao = DaoManager.createDao(connectionSource, CacheEntry.class);
		// Creating the table only if it is missing makes repeated construction harmless; any
		// SQLException reaches the caller.
		TableUtils.createTableIfNotExists(connectionSource, CacheEntry.class);
	}

	/**
	 * Gets the total file size.
	 * 
	 * @return the file size from all entries
	 */
	long getTotalSize() throws SQLException {
		// A null type skips the where clause, so the sum covers every cache type.
		return this.getTotalSizeByType(null);
	}

	/**
	 * Gets the total file size by specific cache type.
	 * 
	 * @param cacheType the specific cache type
	 * @return the file size for all matching items
	 */
	long getTotalSizeByType(CacheType cacheType) throws SQLException {
		QueryBuilder<CacheEntry, String> queryBuilder = this.dao.queryBuilder();

		queryBuilder.selectRaw(new String[]{"SUM(" + CacheEntry.FILE_SIZE + ")"});

		if (cacheType != null) {
			// ORMLite converts the enum to its stored column form for this comparison.
			queryBuilder.where().eq(CacheEntry.CACHE_TYPE, cacheType);
		}

		// queryRawValue returns the first column of the first result row as a long, which here is
		// the sum.
		return this.dao.queryRawValue(queryBuilder.prepareStatementString());
	}

	CacheEntry saveEntry(CacheType cacheType, MobileLocation mobileLocation, MobileLocationItem item, String hash)
			throws SQLException {
		// The size is taken from the item at save time. createOrUpdate on the composite id
		// overwrites any earlier row for the same key and resets its access time.
		CacheEntry entry = new CacheEntry(cacheType, mobileLocation, item, hash, item.getFileSize());
		this.dao.createOrUpdate(entry);
		return entry;
	}

	CacheEntry findEntry(CacheType cacheType, MobileLocation mobileLocation, String hash) throws SQLException {
		// Matches the foreign column against the location's id; queryForFirst yields null when no
		// row matches.
		PreparedQuery<CacheEntry> query = this.dao.queryBuilder().where().eq(CacheEntry.CACHE_TYPE, cacheType).and()
				.eq(CacheEntry.MOBILE_LOCATION_FK, mobileLocation.getId()).and().eq(CacheEntry.HASH, hash).prepare();

		return this.dao.queryForFirst(query);
	}

	List<CacheEntry> findByTypeOrderedByAccess(CacheType cacheType) throws SQLException {
		// Ascending access time puts the least recently used entries first, which is the order
		// trimming removes them in; the order follows the stored date strings.
		PreparedQuery<CacheEntry> query = this.dao.queryBuilder().orderBy(CacheEntry.LAST_ACCESSED, true).where()
				.eq(CacheEntry.CACHE_TYPE, cacheType).prepare();
		return this.dao.query(query);
	}

	void updateEntry(CacheEntry entry) throws SQLException {
		this.dao.update(entry);
	}

	void deleteEntry(CacheEntry entry) throws SQLException {
		this.dao.delete(entry);
	}

	void deleteEntryByKey(CacheType cacheType, MobileLocation mobileLocation, String hash) throws SQLException {
		DeleteBuilder<CacheEntry, String> deleteBuilder = this.dao.deleteBuilder();
		deleteBuilder.where().eq(CacheEntry.CACHE_TYPE, cacheType).and()
				.eq(CacheEntry.MOBILE_LOCATION_FK, mobileLocation.getId()).and().eq(CacheEntry.HASH, hash);
		// Removing zero rows is not an error.
		this.dao.delete(deleteBuilder.prepare());
	}

	void deleteByType(CacheType cacheType) throws SQLException {
		DeleteBuilder<CacheEntry, String> deleteBuilder = this.dao.deleteBuilder();
		deleteBuilder.where().eq(CacheEntry.CACHE_TYPE, cacheType);
		this.dao.delete(deleteBuilder.prepare());
	}

	/**
	 * A file kept in one of the caches of a 002 mobile location: its cache, location and item,
	 * the cache key, the size and when it was last used (the least recently used go first when
	 * the cache is trimmed). The package's CacheEntry class is the 001 one (it points at 001
	 * locations), so the 002 caches use this entry; it has its own table.
	 */
	@DatabaseTable(tableName = "Mobile_Location_Cache_Entries")
	public static class CacheEntry {

		static final String ID = "id";
		static final String CACHE_TYPE = "cache_type";
		static final String MOBILE_LOCATION_FK = "mobile_location_fk";
		static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";
		static final String HASH = "hash";
		static final String FILE_SIZE = "file_size";
		static final String LAST_ACCESSED = "last_accessed";

		@DatabaseField(id = true, columnName = ID)
		private String id;

		@DatabaseField(columnName = CACHE_TYPE)
		private CacheType cacheType;

		@DatabaseField(foreign = true, columnName = MOBILE_LOCATION_FK)
		private MobileLocation mobileLocation;

		/**
		 * Auto-refresh loads the full item with each entry, so items collected during trimming
		 * carry their fields; the location is not refreshed and holds only its id.
		 */
		@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MOBILE_LOCATION_ITEM_FK)
		private MobileLocationItem mobileLocationItem;

		@DatabaseField(columnName = HASH)
		private String hash;

		@DatabaseField(columnName = FILE_SIZE)
		private long fileSize;

		@DatabaseField(dataType = DataType.DATE_STRING, columnName = LAST_ACCESSED)
		private Date lastAccessed;

		/**
		 * ORMLite uses this constructor to build entries from rows.
		 */
		private CacheEntry() {
		}

		CacheEntry(CacheType cacheType, MobileLocation mobileLocation, MobileLocationItem mobileLocationItem, String hash, long fileSize) {
			// For example, DOWNLOAD with location id L1 and hash abc gives the id DOWNLOAD:L1:abc.
			this.id = cacheType.name() + ":" + mobileLocation.getId() + ":" + hash;
			this.cacheType = cacheType;
			this.mobileLocation = mobileLocation;
			this.mobileLocationItem = mobileLocationItem;
			this.hash = hash;
			this.fileSize = fileSize;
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

		void setLastAccessed(Date lastAccessed) {
			this.lastAccessed = lastAccessed;
		}

		@Override
		public boolean equals(Object o) {
			// Comparing by id lets a separately loaded copy of the same row be removed from a
			// list, as trimming does for its excluded entry.
			return o instanceof CacheEntry && this.id.equals(((CacheEntry) o).id);
		}

		@Override
		public int hashCode() {
			return this.id.hashCode();
		}
	}
}
