/*
 * Reads and writes MobileLocationInfo rows by their location's foreign key. The constructor gets
 * the shared connection source, creates the DAO with ORMLite's object cache and creates the table
 * if missing; every method passes SQLException on to the caller.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.core.DatabaseManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class MobileLocationInfoDao {
	
	private Dao<MobileLocationInfo, String> dao;
	
	public MobileLocationInfoDao() throws SQLException {
		ConnectionSource connectionSource = DatabaseManager.getConnectionSource();
		this.dao = DaoManager.createDao(connectionSource, MobileLocationInfo.class);
		dao.setObjectCache(true);
		TableUtils.createTableIfNotExists(connectionSource, MobileLocationInfo.class);
	}
	
	public void save(MobileLocationInfo info) throws SQLException {
		this.dao.createOrUpdate(info);
	}
	
	public MobileLocationInfo findByLocation(MobileLocation location) throws SQLException {
		// Expects exactly one row per location; zero or several rows raise SQLException carrying
		// the count.
		PreparedQuery<MobileLocationInfo> preparedQuery = dao.queryBuilder().where().eq(MobileLocationInfo.MOBILE_LOCATION_COLUMN, location.getId()).prepare();
		
		List<MobileLocationInfo> results = dao.query(preparedQuery);
		if (results.size() == 1) {
			return results.get(0);
		} else {
			throw new SQLException("Could not find or found too much info: " + results.size());
		}
	}
	
	public void deleteByLocation(MobileLocation location) throws SQLException {
		// Deletes every row whose foreign key matches, and does nothing when none exist.
		DeleteBuilder<MobileLocationInfo, String> deleteBuilder = dao.deleteBuilder();
		
		deleteBuilder.where().eq(MobileLocationInfo.MOBILE_LOCATION_COLUMN, location.getId());
		
		dao.delete(deleteBuilder.prepare());
	}

	public void clearAll() throws SQLException {
		// Empties the table but keeps it in place.
		TableUtils.clearTable(DatabaseManager.getConnectionSource(), MobileLocationInfo.class);
	}

}
