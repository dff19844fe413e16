/*
 * Encrypts or decrypts a remote directory by chaining three sub-tasks: a directory download of the
 * source into a local temporary folder, an upload of that folder as the target item, and a delete
 * of the source. onSubTaskChanged drives the chain, starting each stage when the one before it
 * finishes and turning sub-task failures and cancellations into this task's own status. The
 * constructor and restore both create the delete task, so getDeleteTask returns a non-null task
 * after either path.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.mobile.task.ParentTask;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = "Task_Crypt_Directory")
public class CryptDirectoryTask extends TwoItemTask implements ParentTask, SourceTargetTask {

	private DeleteTask deleteTask;

	/**
	 * Used only by restore, which fills the state from a persisted record.
	 */
	private CryptDirectoryTask() {

	}

	public CryptDirectoryTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
		super(sourceItem, targetItem);

		// The target's display name gets a suffix from its encryption flag; for example, an
		// encrypted target named "Photos" becomes "Photos_encrypted".
		String suffix = targetItem.isEncrypted() ? "_encrypted" : "_decrypted";
		this.targetItem.setDisplayName(targetItem.getDisplayName() + suffix);

		this.deleteTask = new DeleteTask(this, sourceItem);
		this.init();
	}

	/**
	 * Rebuilds a persisted task without adding the name suffix again and without calling init. The
	 * download and upload sub-tasks are created with this task as their parent, so their status
	 * changes come back to onSubTaskChanged.
	 */
	public static CryptDirectoryTask restore(TaskRecord taskRecord) {
		CryptDirectoryTask task = new CryptDirectoryTask();
        task.load(taskRecord);

		task.sourceItem = taskRecord.getItem();
		task.targetItem = taskRecord.getTargetItem();

		task.sourceTask = new DownloadDirectoryTask(task.sourceItem, task);
        task.targetTask = new UploadDirectoryTask(task.targetItem, task);
		task.deleteTask = new DeleteTask(task, task.sourceItem);

		return task;
	}

	public DeleteTask getDeleteTask() {
		return this.deleteTask;
	}

	public boolean isEncryptedDirectory() {
		return this.getTargetItem().isEncrypted();
	}

	@Override
	public void cancel() {
		super.cancel();

		// Only a delete that is still pending or running is cancelled, so a delete that has
		// already ended keeps its status.
		if (this.getDeleteTask().isPending() || this.getDeleteTask().isRunning()) {
			this.getDeleteTask().cancel();
		}
	}

	@Override
	public void restart() throws Exception {
		// Reset, init and run happen in this order so that a new run starts from fresh sub-task
		// state.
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
			case FAILED_WITH_ERROR:
				this.setError(sender.getError());
				// A failed download or upload fails the whole task, while a failed delete only
				// marks a sub-task error because the converted copy already exists.
				if (sender.equals(this.getSourceTask()) || sender.equals(this.getTargetTask())) {
					this.setStatus(TaskStatus.FAILED_WITH_ERROR, this.getSourceItem(), this.getTargetItem());
				} else if (sender.equals(this.getDeleteTask())) {
					this.setStatus(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getTargetItem());
				}
				break;
			case FINISHED:
			case FINISHED_WITH_SUBTASK_ERROR:
				try {
					if (sender.equals(this.getSourceTask())) {
						// A cancellation found here is caught below and turns into CANCELLED
						// instead of starting the next stage.
						this.getCancellationToken().throwIfCancelled();
						// Points the upload at the folder named after the source item inside the
						// download's temporary root; for example, root "/tmp/abc" and source
						// "Docs" give "/tmp/abc/Docs".
						this.getTargetItem().setFileSystemPath(this.getSourceTask().getRootTargetPath() + File.separator + this.getSourceItem().getDisplayName());
						this.getTargetTask().run();
					} else if (sender.equals(this.getTargetTask())) {
						// If either stage ended with sub-task errors, the task stops with
						// FINISHED_WITH_SUBTASK_ERROR and the source is never deleted.
						if (this.getSourceTask().isFinishedWithSubTaskError() || this.getTargetTask().isFinishedWithSubTaskError()) {
							this.setStatus(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getTargetItem());
						} else {
							this.getCancellationToken().throwIfCancelled();
							// This task is unregistered from the source item before the delete of
							// that item starts.
							this.getSourceItem().removeRunningTask(this);
							this.getDeleteTask().run();
						}
					} else if (sender.equals(this.getDeleteTask())) {
						this.setStatus(TaskStatus.FINISHED, this.getSourceItem(), this.getTargetItem());
					}
				} catch (CancelledException e) {
					Logger.getInstance().info("crypt-directory-task on-sub-task-changed | task cancelled");
					this.setStatus(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
				}
				break;
			case CANCELLED:
				// A cancelled download or upload cancels the rest, including the delete. A
				// cancelled delete still counts as FINISHED.
				if (sender.equals(this.getSourceTask()) || sender.equals(this.getTargetTask())) {
					this.cancel();
					this.setStatus(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
				} else if (sender.equals(this.getDeleteTask())) {
					this.setStatus(TaskStatus.FINISHED, this.getSourceItem(), this.getTargetItem());
				}
				break;
			case RUNNING:
				// RUNNING reports from the delete stage do not change this task's status.
				if (sender != this.getDeleteTask()) {
					this.setStatus(TaskStatus.RUNNING, this.getSourceItem(), this.getTargetItem());
				}
				break;
		}
	}

	@Override
	public boolean isCompleted() {
		// Also counts as completed when there is no delete task or when the delete task has
		// completed.
		return super.isCompleted() || this.getDeleteTask() == null || this.getDeleteTask().isCompleted();
	}

	@Override
	public void reset() {
		super.reset();

		this.getTargetTask().reset();
		this.getSourceTask().reset();
		this.getDeleteTask().reset();
	}

}
