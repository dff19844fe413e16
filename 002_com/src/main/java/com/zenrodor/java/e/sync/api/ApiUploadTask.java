/*
 * Uploads an item's prepared upload file to remote storage as a task stored in the database, then
 * updates the item from the returned cloud record. The constructor calls init, which registers the
 * item with the item cache, sets IDLE and attaches the parent's child listener; fromRecord skips
 * init. run locks the item, checks the upload path, connectivity and name conflicts, waits for a
 * scheduler slot and uploads with this task as the progress listener. The finally block unlocks
 * the item. Progress callbacks fill transferredBytes, which getProgress reports against the item's
 * file size.
 */
package com.zenrodor.java.e.sync.api;

import com.zenrodor.java.common.exception.NoConnectionException;
import com.zenrodor.java.common.log.Log;
import com.zenrodor.java.common.operation.OperationCanceledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.common.support.Platform;
import com.zenrodor.java.mobilelocation.AbstractTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.observer.item.listener.ItemObserver;
import com.zenrodor.java.mobilelocation.observer.item.listener.ParentObserver;
import com.zenrodor.java.mobilelocation.task.TaskManager;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.mobilelocation.task.error.ConflictException;
import com.zenrodor.java.mobilelocation.task.error.FileExistsError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.mobilelocation.task.error.NoConnectionError;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.model.Capability;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

/**
 * ORMLite stores these tasks in table Task_Api_Upload.
 */
@DatabaseTable(tableName = "Task_Api_Upload")
public class ApiUploadTask extends AbstractTask implements ProgressListener, HasMobileLocationItem {
	public final static String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

	/**
	 * Stored as a foreign key; foreignAutoRefresh makes ORMLite load the whole item when the task
	 * row is read.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = MOBILE_LOCATION_ITEM_FK)
	private MobileLocationItem mobileLocationItem;
	/**
	 * Not a database field, so a task rebuilt by fromRecord starts at 0 until the next progress
	 * callback.
	 */
	private long transferredBytes;

	/**
	 * Used by fromRecord; it runs no init, so a loaded task does not register with the cache or
	 * add listeners here.
	 */
	private ApiUploadTask() {
	}

	public ApiUploadTask(TaskManager taskManager, MobileLocationItem mobileLocationItem) {
		super(mobileLocationItem.getMobileLocation(), taskManager);
		this.mobileLocationItem = mobileLocationItem;

		init();
	}

	/**
	 * load restores the base task fields from the holder, and the item is then taken from the same
	 * holder.
	 */
	public static ApiUploadTask fromRecord(DatabaseTaskHolder entry) {
		ApiUploadTask task = new ApiUploadTask();
		task.load(entry);
		task.mobileLocationItem = entry.getMobileLocationItem();
		return task;
	}

	@Override
	public MobileLocationItem getMobileLocationItem() {
		return mobileLocationItem;
	}

	public long getTransferredBytes() {
		return transferredBytes;
	}

	@Override
	public void init() {
		getItemCache().register(getMobileLocationItem());
		setState(TaskState.IDLE, getMobileLocationItem());

		// register the listener provided by the parent's observer
		addListener(ParentObserver.forParent(getMobileLocationItem().getParentId()).createChildListener(getMobileLocationItem()));
	}

	@Override
	public void run() {
		MobileLocationItem item = getMobileLocationItem();
		setState(TaskState.RUNNING, item);

		try {
			// The lock is taken before the checks below, so the unlock in finally matches it
			// whichever check throws.
			getItemCache().lock(getMobileLocationItem());

			if (item.getUploadPath() == null) {
				throw new IOException("could not find upload file");
			}

			// Connectivity is checked only when the storage declares CHECK_ONLINE_CONNECTED; the
			// exception becomes a NoConnectionError in the catch below.
			if (getStorageApi().hasFeature(Capability.CHECK_ONLINE_CONNECTED) && !Platform.isOnline()) {
				throw new NoConnectionException();
			}

			// An existing remote file with the same name under the remote parent fails the task
			// with FileExistsError instead of overwriting it.
			if (getStorageApi().exists(item.getRemoteParentId(), item.getFileName(), cancellationToken)) {
				throw new ConflictException("file already exists");
			}

			// All the checks above run before waiting on the scheduler.
			getScheduler().waitForSlot();

			// Passing this as the listener routes upload progress through onProgress into
			// transferredBytes.
			CloudItem uploadResult = getStorageApi().upload(item.getRemoteParentId(), item.getUploadPath(), this, cancellationToken);

			// The header, dirty flag and item listener change only when updateFrom reports a
			// change; the header pairs the key id with the hash the server returned.
			if (item.updateFrom(uploadResult)) {
				if(item.getKeyId() != null) {
					item.setHeader(item.getKeyId(), uploadResult.getHash());
				}

				item.setDirty(false);
				addListener(ItemObserver.forItem(item).getListener());
			}

			// The uploaded file is kept as the item's cached copy before the item is taken out of
			// the cache.
			item.setCachedFilePath(item.getUploadPath());
			getItemCache().removeFromCache(item, false);

			setState(TaskState.FINISHED, item);
		} catch (OperationCanceledException e) {
			Log.getLogger().info("api-upload-task run | cancelled");
			setState(TaskState.CANCELLED, item);
		} catch (Exception e) {
			Log.getLogger().error("api-upload-task run", e);

			if (e instanceof NoConnectionException) {
				setError(new NoConnectionError());
			} else if (e instanceof ConflictException) {
				setError(new FileExistsError());
			} else {
				setError(new GeneralError());
			}

			setState(TaskState.FAILED_WITH_ERROR, item);
		} finally {
			getItemCache().unlock(item);
		}
	}

	/**
	 * Refuses pending or running tasks, then resets, re-initialises and runs synchronously on the
	 * calling thread.
	 */
	@Override
	public void restart() throws Exception {
		if (isPending() || isRunning()) {
			throw new Exception("Task is already running.");
		}

		reset();

		init();
		run();
	}

	/**
	 * Terminal states report indeterminate progress; otherwise, for example, 512 transferred bytes
	 * of a 2048-byte file gives 512 of 2048.
	 */
	@Override
	public TaskProgress getProgress() {
		if (isFinished() || hasFailed() || isCancelled()) {
			return TaskProgress.createIndeterminate();
		} else {
			return TaskProgress.of(getTransferredBytes(), getMobileLocationItem().getFileSize());
		}
	}

	/**
	 * Unboxing a null Long throws here. RUNNING is set again only while the task is in progress,
	 * so a late callback cannot pull a finished or failed task back to running.
	 */
	public void setTransferredBytes(Long l) {
		transferredBytes = l;

		if (isInProgress()) {
			setState(TaskState.RUNNING, getMobileLocationItem());
		}
	}

	/**
	 * Expects a Long; any other type fails with ClassCastException.
	 */
	@Override
	public void onProgress(Object result) {
		setTransferredBytes((Long) result);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ApiUploadTask) {
			if (super.equals(o)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A task is also invalid when its item is missing or is invalid itself.
	 */
	@Override
	public boolean isInvalid() {
		if (super.isInvalid() || getMobileLocationItem() == null || getMobileLocationItem().isInvalid()) {
			return true;
		}

		return false;
	}
}
