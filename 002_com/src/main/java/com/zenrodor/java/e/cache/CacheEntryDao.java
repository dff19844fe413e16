package com.zenrodor.java.e.cache;

import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class CacheEntryDao {

	private Dao<CacheEntry, String> dao;

	CacheEntryDao() throws SQLException {
		ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();

		this.dao = DaoManager.createDao(connectionSource, CacheEntry.class);
		TableUtils.createTableIfNotExists(connectionSource, CacheEntry.class);
	}

	/**
	 * Gets the total file size.
	 * 
	 * @return the file size from all entries
	 */
	long getTotalSize() throws SQLException {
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
			queryBuilder.where().eq(CacheEntry.CACHE_TYPE, cacheType);
		}

		return this.dao.queryRawValue(queryBuilder.prepareStatementString());
	}

	CacheEntry saveEntry(CacheType cacheType, MobileLocation mobileLocation, MobileLocationItem item, String hash)
			throws SQLException {
		CacheEntry entry = new CacheEntry(cacheType, mobileLocation, item, hash, item.getFileSize());
		this.dao.createOrUpdate(entry);
		return entry;
	}

	CacheEntry findEntry(CacheType cacheType, MobileLocation mobileLocation, String hash) throws SQLException {
		PreparedQuery<CacheEntry> query = this.dao.queryBuilder().where().eq(CacheEntry.CACHE_TYPE, cacheType).and()
				.eq(CacheEntry.MOBILE_LOCATION_FK, mobileLocation.getId()).and().eq(CacheEntry.HASH, hash).prepare();

		return this.dao.queryForFirst(query);
	}

	List<CacheEntry> findByTypeOrderedByAccess(CacheType cacheType) throws SQLException {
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
		this.dao.delete(deleteBuilder.prepare());
	}

	void deleteByType(CacheType cacheType) throws SQLException {
		DeleteBuilder<CacheEntry, String> deleteBuilder = this.dao.deleteBuilder();
		deleteBuilder.where().eq(CacheEntry.CACHE_TYPE, cacheType);
		this.dao.delete(deleteBuilder.prepare());
	}
}
