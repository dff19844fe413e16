/*
 * Stores AbstractMobileLocationTask objects as ORMLite TaskRecord rows keyed by String and reads them back per mobile
 * location or per item. The constructor must succeed first, because it needs the shared connection
 * source and creates the table if it is missing. Every query passes its rows through
 * convertToTasks, which deletes unreadable or stopped tasks, so a read can shrink the table.
 */
package com.zenrodor.java.mobile;

import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task2.TaskStatus;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access layer for {@link AbstractMobileLocationTask}.
 */
public class MobileLocationTaskDao {

	private Dao<TaskRecord, String> dao;

	/**
	 * Fails with SQLException when DatabaseManager has no connection source.
	 */
	public MobileLocationTaskDao() throws SQLException {
		super();

		ConnectionSource connectionSource = DatabaseManager.getConnectionSource();
		if (connectionSource == null) {
			throw new SQLException("could not connect to source");
		}

		dao = DaoManager.createDao(connectionSource, TaskRecord.class);
		dao.setObjectCache(true);

		TableUtils.createTableIfNotExists(connectionSource, TaskRecord.class);
	}

	/**
	 * createOrUpdate inserts the row or overwrites the row with the same id, so saving a task
	 * twice leaves one row.
	 */
	public void save(AbstractMobileLocationTask tash) throws SQLException {
		TaskRecord databaseTaskHolder = new TaskRecord(tash);
		dao.createOrUpdate(databaseTaskHolder);
	}

	public void delete(AbstractMobileLocationTask task) throws SQLException {
		TaskRecord databaseTaskHolder = new TaskRecord(task);
		dao.delete(databaseTaskHolder);
	}

	/**
	 * Matches location AND (source OR target item) AND (IDLE OR RUNNING); for example, an IDLE
	 * task whose target is this item in another location is not returned.
	 */
	public List<AbstractMobileLocationTask> findActiveByItem(MobileLocationItem item) throws SQLException {
		List<AbstractMobileLocationTask> tasks = new ArrayList<>();

		Where<TaskRecord, String> where = dao.queryBuilder().where();

		// find by mobile-location
		Where<TaskRecord, String> locationClause = where.eq("mobile_location_fk", item.getMobileLocation().getId());

		// find by source or target item
		Where<TaskRecord, String> itemClause = where.or(where.eq("source_mobile_location_item_fk", item.getId()),
				where.eq("target_mobile_location_item_fk", item.getId()));

		// find by stage
		Where<TaskRecord, String> stageClause = where.or(where.eq("current_stage", TaskStatus.IDLE),
				where.eq("current_stage", TaskStatus.RUNNING));

		PreparedQuery<TaskRecord> query = where.and(locationClause, itemClause, stageClause).prepare();
		List<TaskRecord> holders = dao.query(query);

		// convert
		tasks = convertToTasks(holders);

		return tasks;
	}

	public void deleteByItem(MobileLocationItem item) throws SQLException {

		DeleteBuilder<TaskRecord, String> deleteBuilder = dao.deleteBuilder();

		Where<TaskRecord, String> where = deleteBuilder.where();

		Where<TaskRecord, String> locationClause = where.eq("mobile_location_fk", item.getMobileLocation().getId());

		Where<TaskRecord, String> itemClause = where.or(where.eq("source_mobile_location_item_fk", item.getId()),
				where.eq("target_mobile_location_item_fk", item.getId()));

		where = where.and(locationClause, itemClause);

		// The and() joins the location clause with the or() clause, so the item's tasks in this
		// location are deleted whatever their stage.
		deleteBuilder.setWhere(where);

		PreparedDelete<TaskRecord> query = deleteBuilder.prepare();
		dao.delete(query);
	}

	/**
	 * Returns tasks of any stage for the location.
	 */
	public List<AbstractMobileLocationTask> findByMobileLocation(MobileLocation mobileLocation) throws SQLException {
		List<AbstractMobileLocationTask> tasks = new ArrayList<>();

		// find by mobile-location
		Where<TaskRecord, String> where = dao.queryBuilder().where();
		where = where.eq("mobile_location_fk", mobileLocation.getId());

		PreparedQuery<TaskRecord> query = where.prepare();
		List<TaskRecord> holders = dao.query(query);

		// convert
		tasks = convertToTasks(holders);

		return tasks;
	}

	/**
	 * Uses one delete statement and does not read or convert the tasks first.
	 */
	public void deleteByMobileLocation(MobileLocation mobileLocation) throws SQLException {

		DeleteBuilder<TaskRecord, String> where = dao.deleteBuilder();

		where.where().eq("mobile_location_fk", mobileLocation.getId());

		dao.delete(where.prepare());
	}

	/**
	 * Empties the table for all locations, not just one.
	 */
	public void clearAll() throws SQLException {
		TableUtils.clearTable(DatabaseManager.getConnectionSource(), TaskRecord.class);
	}

	/**
	 * A row whose getTask throws is logged and treated as null, and null or stopped tasks are
	 * deleted and skipped. Example: rows A (readable), B (throws) and C (stopped) yield [A], and B
	 * and C are deleted.
	 */
	private List<AbstractMobileLocationTask> convertToTasks(List<TaskRecord> holders) throws SQLException {
		List<AbstractMobileLocationTask> tasks = new ArrayList<>();
		for (TaskRecord holder : holders) {
			AbstractMobileLocationTask task = null;
			try {
				task = holder.getTask();
			} catch (Exception ex) {
				// could not read task -> delete database object
				Logger.getMobileLocation().warnWithException("mobile-location-task-dao convert-and-remove-corrupted | corrupted DatabaseTaskHolder" , ex);
			}
			if (task == null  || task.isStopped()) {
				dao.delete(holder);
				continue;
			}

			tasks.add(task);
		}

		return tasks;
	}

}
