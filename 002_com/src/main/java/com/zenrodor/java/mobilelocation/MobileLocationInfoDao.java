/*
 * Data-access layer for MobileLocationInfo rows that creates the table on construction if it does
 * not exist. Lookups and deletes go by the referenced location's id in the foreign key column, and
 * findByMobileLocation treats anything other than exactly one match as an error. Unlike
 * MobileLocationCache, every method passes SQLException on to the caller.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.common.storage.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class MobileLocationInfoDao {

    //the dao holding the info table
    private Dao<MobileLocationInfo, String> dao;

    /**
     * Throws if the connection or table setup fails, so a constructed instance always has a
     * non-null dao.
     */
    public MobileLocationInfoDao() throws SQLException {
        ConnectionSource cs = DatabaseHelper.getConnectionSource();
        dao = DaoManager.createDao(cs, MobileLocationInfo.class);
        dao.setObjectCache(true);
        TableUtils.createTableIfNotExists(cs, MobileLocationInfo.class);
    }

    public void saveInfo(MobileLocationInfo info) throws SQLException {
        dao.createOrUpdate(info);
    }

    public MobileLocationInfo findByMobileLocation(MobileLocation location) throws SQLException {
        PreparedQuery pq = dao.queryBuilder().where().eq(MobileLocationInfo.mobileLocationColumn, location.getId()).prepare();
        List<MobileLocationInfo> foundInfos = dao.query(pq);
        // Zero or several matches both throw, with the count in the message, e.g. ending in 0 when
        // no info was saved.
        if(foundInfos.size() == 1) return foundInfos.get(0);
        else throw new SQLException(new StringBuilder("Could not find or found too much info: ").append(foundInfos.size()).toString());

    }

    public void deleteByMobileLocation(MobileLocation location) throws SQLException {
        DeleteBuilder db = dao.deleteBuilder();
        db.where().eq(MobileLocationInfo.mobileLocationColumn, location.getId());
        dao.delete(db.prepare());
    }

    public void clearAll() throws SQLException {
        // Empties the whole table for all locations in one call.
        TableUtils.clearTable(DatabaseHelper.getConnectionSource(), MobileLocationInfo.class);
    }
}
