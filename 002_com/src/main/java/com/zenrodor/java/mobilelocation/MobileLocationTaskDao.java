/*
 * Stores mobile location tasks in a database table through ORMLite, each wrapped in a
 * DatabaseTaskHolder. Tasks are read back by mobile location or by item, matching rows on the
 * mobile location id and on the source or target item id. Reads pass through toTasks, which
 * deletes rows whose task cannot be rebuilt or is already completed, so a read can also shrink the
 * table.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.e.sync.TaskState;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MobileLocationTaskDao {

	private Dao<DatabaseTaskHolder, String> dao;

	public MobileLocationTaskDao() throws SQLException {
		ConnectionSource connectionSource = DatabaseLocator.getConnectionSource();
		// Fails at construction when no connection source exists, so the other methods can rely on
		// dao being set.
		if (connectionSource == null) {
			throw new SQLException("could not connect to source");
		}

		this.dao = DaoManager.createDao(connectionSource, DatabaseTaskHolder.class);
		// With the object cache on, rows read for the same id yield the same holder instance.
		this.dao.setObjectCache(true);
		// Lets the constructor work on a fresh database; an existing table is kept as it is.
		TableUtils.createTableIfNotExists(connectionSource, DatabaseTaskHolder.class);
	}

	public void save(AbstractMobileLocationTask task) throws SQLException {
		// Inserts the holder, or updates the row that already has the same id, so a second save
		// keeps one row.
		this.dao.createOrUpdate(new DatabaseTaskHolder(task));
	}

	public void remove(AbstractMobileLocationTask task) throws SQLException {
		// Deletion goes by the id of a new holder built from the task.
		this.dao.delete(new DatabaseTaskHolder(task));
	}

	public List<AbstractMobileLocationTask> findPendingTasks(MobileLocationItem item) throws SQLException {
		Where<DatabaseTaskHolder, String> where = this.dao.queryBuilder().where();

		Where<DatabaseTaskHolder, String> mobileLocationWhere = where.eq("mobile_location_fk", item.getMobileLocation().getId());
		Where<DatabaseTaskHolder, String> itemWhere = where.or(where.eq("source_mobile_location_item_fk", item.getId()), where.eq("target_mobile_location_item_fk", item.getId()));
		Where<DatabaseTaskHolder, String> stageWhere = where.or(where.eq("current_stage", TaskState.IDLE), where.eq("current_stage", TaskState.RUNNING));
		// Combined as location AND (source OR target item) AND (stage IDLE OR RUNNING): a RUNNING
		// task targeting the item in the same location matches, while a task in any other stage
		// does not.
		PreparedQuery<DatabaseTaskHolder> preparedQuery = where.and(mobileLocationWhere, itemWhere, stageWhere).prepare();

		List<DatabaseTaskHolder> holders = this.dao.query(preparedQuery);
		return this.toTasks(holders);
	}

	public void removeForItem(MobileLocationItem item) throws SQLException {
		DeleteBuilder<DatabaseTaskHolder, String> builder = this.dao.deleteBuilder();
		Where<DatabaseTaskHolder, String> mobileLocationWhere = builder.where().eq("mobile_location_fk", item.getMobileLocation().getId());
		// Unlike findPendingTasks there is no stage filter, so tasks of every stage that use the
		// item as source or target are deleted.
		Where<DatabaseTaskHolder, String> itemWhere = mobileLocationWhere.or(mobileLocationWhere.eq("source_mobile_location_item_fk", item.getId()), mobileLocationWhere.eq("target_mobile_location_item_fk", item.getId()));
		builder.setWhere(mobileLocationWhere.and(mobileLocationWhere, itemWhere));
		this.dao.delete(builder.prepare());
	}

	public List<AbstractMobileLocationTask> findByMobileLocation(MobileLocation mobileLocation) throws SQLException {
		PreparedQuery<DatabaseTaskHolder> preparedQuery = this.dao.queryBuilder().where().eq("mobile_location_fk", mobileLocation.getId()).prepare();

		List<DatabaseTaskHolder> holders = this.dao.query(preparedQuery);
		// Returns tasks of any stored stage except completed ones, which toTasks deletes.
		return this.toTasks(holders);
	}

	public void deleteByMobileLocation(MobileLocation mobileLocation) throws SQLException {
		DeleteBuilder<DatabaseTaskHolder, String> builder = this.dao.deleteBuilder();
		builder.where().eq("mobile_location_fk", mobileLocation.getId());

		this.dao.delete(builder.prepare());
	}

	public void clearAll() throws SQLException {
		// Empties the table for every mobile location at once.
		TableUtils.clearTable(DatabaseLocator.getConnectionSource(), DatabaseTaskHolder.class);
	}

	// Converts the holders to tasks; corrupted or completed holders are deleted instead.
	private List<AbstractMobileLocationTask> toTasks(List<DatabaseTaskHolder> holders) throws SQLException {
		List<AbstractMobileLocationTask> result = new ArrayList<>();
		for (DatabaseTaskHolder holder : holders) {
			AbstractMobileLocationTask task = null;
			try {
				task = holder.getTask();
			} catch (Exception e) {
				Logger.getMobileLocation().warnWithThrowable("mobile-location-task-dao convert-and-remove-corrupted | corrupted DatabaseTaskHolder", e);
			}
			if (task == null || task.isCompleted()) {
				// A SQLException here ends the conversion and is passed on to the caller.
				this.dao.delete(holder);
			} else {
				result.add(task);
			}
		}
		return result;
	}
}
