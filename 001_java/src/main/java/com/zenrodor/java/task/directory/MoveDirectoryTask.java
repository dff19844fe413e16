/*
 * Moves a directory by running the inherited directory copy and then, once every copy and
 * folder-creation subtask has finished without an aborted one, running a DeleteTask on the source
 * item. Subtasks report back through onTaskUpdated, which records created folders in the shared
 * resolved-items map, wakes waiters on the parent-available semaphore and decides when to start
 * the DeleteTask. The DeleteTask's own FINISHED or FAILED_WITH_ERROR update sets the final stage of
 * both the source and the other item. Restarting resets both the copy state and the DeleteTask
 * before init and run.
 */
package com.zenrodor.java.task.directory;


import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.task2.TaskListener;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Defines the task which is responsible for transferring folders like move.
 * 
 */
@DatabaseTable(tableName = "Task_Move_Directory")
public class MoveDirectoryTask extends CopyDirectoryTask implements TaskListener, SourceTargetTask {

	/**
	 * Second stage of the move; built against the source item in both construction paths and reset
	 * together with this task.
	 */
	private DeleteTask subtask;

	/**
	 * Creates an empty move directory task instance.
	 * 
	 */
	private MoveDirectoryTask() {

	}

	/**
	 * Creates an move directory task to transfer the folder specified by an {@link MobileLocationItem item} to
	 * {@link MobileLocationItem location}.
	 * 
	 * @param sourceItem
	 *            The {@link MobileLocationItem source item} which should be downloaded.
	 * @param targetItem
	 *            The {@link MobileLocationItem target item} to which should be uploaded.
	 */
	public MoveDirectoryTask(final MobileLocationItem sourceItem, final MobileLocationItem targetItem) {
		super(sourceItem, targetItem);
		// Created after super so getSourceItem already returns the item; init runs last, once the
		// subtask exists.
		subtask = new DeleteTask(this, getSourceItem());

		this.init();
	}

	/**
	 * Recreates an move directory task based on a {@link TaskRecord record}. The initial snapshot must be recreated.
	 * 
	 * @param record
	 *            The task record which defines the move directory task.
	 * @return The recreated move directory task.
	 */
	public static MoveDirectoryTask fromRecord(final TaskRecord record) {
		MoveDirectoryTask task = new MoveDirectoryTask();
		// Restores the stored state first; the DeleteTask is built only after sourceItem is
		// assigned so it refers to the restored item. init is not called here.
		task.restoreState(record);
		task.sourceItem = record.getSourceItem();
		task.targetItem = record.getTargetItem();
		task.subtask = new DeleteTask(task, task.sourceItem);
		return task;
	}

	public DeleteTask getSubtask() {
		return subtask;
	}

	boolean allSubtasksFinished() {
		// True only when one subtask exists per walked item, the failure queue is empty and no
		// subtask is still idle or running. Example: three walked items with two subtasks created
		// so far gives false.
		if (this.getSubTasks().size() == this.getWalker().getItems().size() && this.getSubTaskQueue().isEmpty()) {
			for (AbstractMobileLocationTask task2 : this.getSubTasks()) {
				if (task2.isIdle() || task2.isRunning())
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void restart() throws Exception {
		// A task that is idle or running counts as started and cannot be restarted.
		if (this.isIdle() || this.isRunning())
			throw new Exception("Task is already running.");

		this.reset();
		this.init();
		this.run();
	}

	@Override
	public void onTaskUpdated(final AbstractMobileLocationTask task2, final MobileLocationItem item) {
		if (!this.isCancelled()) {
			switch (task2.getCurrentStage()) {
			case FINISHED:
				if (task2 instanceof CopyTask) {
					// The DeleteTask starts only once: when the last copy subtask finishes and it
					// is still idle. An aborted subtask ends the move without running it.
					if (this.allSubtasksFinished() && this.getSubtask().isIdle()) {
						if (this.hasAbortedSubTask())
							this.setItemsStage(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getOtherItem());
						else {
							this.getSourceItem().removeRunningTask(this);
							this.getSubtask().run();
						}
					}

				} else if (task2 instanceof CreateNewFolderTask) {
					// With at most one entry the created folder is the root copy, so it is keyed
					// by the source id; deeper folders are mapped back to their source id through
					// the id map.
					if (this.getResolvedItems().size() <= 1)
						this.getResolvedItems().put(this.getSourceItem().getId(), ((CreateNewFolderTask) task2).getMobileLocationItem());
					else {
						String id = this.getIdMap().get(((CreateNewFolderTask) task2).getMobileLocationItem().getId());
						this.getResolvedItems().put(id, ((CreateNewFolderTask) task2).getMobileLocationItem());
					}
					// Wakes a walker that may be waiting for this folder as a parent.
					this.getParentAvailable().release();
					if (this.allSubtasksFinished() && this.getSubtask().isIdle()) {
						if (this.hasAbortedSubTask())
							this.setItemsStage(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getOtherItem());
						else {
							this.getSourceItem().removeRunningTask(this);
							this.getSubtask().run();
						}
					}
				} else if (task2.equals(this.getSubtask()))
					this.setItemsStage(TaskStatus.FINISHED, this.getSourceItem(), this.getOtherItem());
				break;
			case CANCELLED:
				this.handleCancelledSubTask(this.getSourceItem(), this.getOtherItem());
				this.completeIfDone(this.getSourceItem(), this.getOtherItem());
				break;
			case FAILED_WITH_ERROR:
				// && binds tighter than ||: a CopyTask is queued only when its second item is the
				// reported item, while any failed CreateNewFolderTask is queued. A queued task
				// keeps allSubtasksFinished false.
				if (task2 instanceof CopyTask && ((CopyTask) task2).getSecondItem().equals(item) || task2 instanceof CreateNewFolderTask)
					this.getSubTaskQueue().add(task2);
				else if (task2.equals(this.getSubtask()))
					this.setItemsStage(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getOtherItem());
				break;
			case RUNNING:
				// The DeleteTask's own RUNNING update is ignored here.
				if (task2 != this.getSubtask())
					this.setItemsStage(TaskStatus.RUNNING, this.getSourceItem(), this.getOtherItem());
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean isStopped() {
		// Returns false only when the superclass is not stopped, both items are non-null and not
		// valid, and the subtask is non-null and not stopped; any other case counts as stopped.
		if (!super.isStopped() && this.getSourceItem() != null && !this.getSourceItem().isValid() && this.getTargetItem() != null
		        && !this.getTargetItem().isValid() && this.getSubtask() != null && !this.getSubtask().isStopped())
			return false;
		return true;
	}

	@Override
	public void reset() {
		super.reset();
		// The DeleteTask must also return to its initial stage, or the check for an idle subtask
		// would stop it from running again after a restart.
		this.getSubtask().reset();
	}
}
