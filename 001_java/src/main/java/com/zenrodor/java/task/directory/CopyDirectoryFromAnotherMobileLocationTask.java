/*
 * Copies a folder from another mobile location into this one (MobileLocation.copyItem for a
 * folder of another location). The folder is downloaded with its content into a temporary local
 * folder, decrypted where it was encrypted, and that copy is uploaded as the target folder. When
 * either step is cancelled or fails, the target is taken out of its parent's listing again.
 * MoveDirectoryFromAnotherMobileLocationTask adds the removal of the source.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.mobile.cache.listing.directory.DirectoryCache;
import com.zenrodor.java.task2.TaskStatus;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = "Task_Copy_Directory_From_Another_Mobile_Location")
public class CopyDirectoryFromAnotherMobileLocationTask extends TwoItemTask {

	protected CopyDirectoryFromAnotherMobileLocationTask() {
	}

	public CopyDirectoryFromAnotherMobileLocationTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
		super(sourceItem, targetItem);

		// subclasses call init themselves once their own sub-tasks exist
		if (this.isExactClass(CopyDirectoryFromAnotherMobileLocationTask.class)) {
			this.init();
		}
	}

	/**
	 * Rebuilds a stored task with its two steps; init is not called.
	 */
	public static CopyDirectoryFromAnotherMobileLocationTask fromRecord(TaskRecord taskRecord) {
		CopyDirectoryFromAnotherMobileLocationTask task = new CopyDirectoryFromAnotherMobileLocationTask();
		task.load(taskRecord);

		task.sourceItem = taskRecord.getItem();
		task.targetItem = taskRecord.getTargetItem();

		task.sourceTask = new DownloadDirectoryTask(task.sourceItem, task);
		task.targetTask = new UploadDirectoryTask(task.targetItem, task);

		return task;
	}

	@Override
	public void restart() throws Exception {
		if (this.isPending() || this.isRunning()) {
			throw new Exception("Task is already running.");
		}

		this.reset();
		this.init();
		this.run();
	}

	@Override
	public void onSubTaskChanged(MobileTask sender, MobileLocationItem mobileLocationItem) {
		switch (sender.getStatus()) {
			case CANCELLED:
				this.cancel();
				this.addChange(DirectoryCache.forDirectory(this.getTargetItem().getParentId()).removeItem(this.getTargetItem()));
				this.setStatus(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
				break;
			case FAILED_WITH_ERROR:
				this.setError(sender.getError());
				this.addChange(DirectoryCache.forDirectory(this.getTargetItem().getParentId()).removeItem(this.getTargetItem()));
				this.setStatus(TaskStatus.FAILED_WITH_ERROR, this.getSourceItem(), this.getTargetItem());
				break;
			case FINISHED:
			case FINISHED_WITH_SUBTASK_ERROR:
				if (sender.equals(this.getSourceTask())) {
					try {
						this.getCancellationToken().throwIfCancelled();
						// the downloaded copy of the folder is what the upload stores
						this.getTargetItem().setFileSystemPath(this.getSourceTask().getRootTargetPath() + File.separator + this.getSourceItem().getDisplayName());
						this.getTargetTask().run();
					} catch (CancelledException e) {
						Logger.getMobileLocation().info("move-base-task on-sub-task-changed | task cancelled");
						this.addChange(DirectoryCache.forDirectory(this.getTargetItem().getParentId()).removeItem(this.getTargetItem()));
						this.setStatus(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
					}
				} else if (sender.equals(this.getTargetTask())) {
					if (this.getSourceTask().isFinishedWithSubTaskError() || this.getTargetTask().isFinishedWithSubTaskError()) {
						this.setStatus(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getTargetItem());
					} else {
						this.setStatus(TaskStatus.FINISHED, this.getSourceItem(), this.getTargetItem());
					}
				}
				break;
			case RUNNING:
				this.setStatus(TaskStatus.RUNNING, this.getSourceItem(), this.getTargetItem());
				break;
			default:
				break;
		}
	}

	@Override
	public void reset() {
		super.reset();

		this.getSourceTask().reset();
		this.getTargetTask().reset();
	}
}
