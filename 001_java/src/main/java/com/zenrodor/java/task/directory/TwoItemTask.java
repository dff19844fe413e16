/*
 * Base of the folder tasks that store a folder again by way of the local disk (encrypt or decrypt
 * a folder, copy or move a folder from another location). The source task downloads the source
 * folder with everything below it into a temporary local folder (DownloadDirectoryTask). The target
 * task then uploads that copy as the target folder (UploadDirectoryTask, the folder upload). Both
 * report to this task, whose subclass decides in onSubTaskChanged what follows each step.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.task.ParentTask;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

public abstract class TwoItemTask extends AbstractMobileLocationTask implements ParentTask, SourceTargetTask {

	public static final String SOURCE_COLUMN = "source_mobile_location_item_fk";
	public static final String TARGET_COLUMN = "target_mobile_location_item_fk";

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = SOURCE_COLUMN)
	protected MobileLocationItem sourceItem;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = TARGET_COLUMN)
	protected MobileLocationItem targetItem;

	// Not stored; built from the two items whenever the task is created or restored.
	protected DownloadDirectoryTask sourceTask;
	protected UploadDirectoryTask targetTask;

	protected TwoItemTask() {
	}

	/**
	 * The task belongs to the target's location. Subclasses call init once their own sub-tasks
	 * exist.
	 */
	protected TwoItemTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
		super(targetItem.getMobileLocation());
		this.sourceItem = sourceItem;
		this.targetItem = targetItem;
		this.sourceTask = new DownloadDirectoryTask(sourceItem, this);
		this.targetTask = new UploadDirectoryTask(targetItem, this);
	}

	@Override
	public MobileLocationItem getSourceItem() {
		return this.sourceItem;
	}

	@Override
	public MobileLocationItem getTargetItem() {
		return this.targetItem;
	}

	public DownloadDirectoryTask getSourceTask() {
		return this.sourceTask;
	}

	public UploadDirectoryTask getTargetTask() {
		return this.targetTask;
	}

	/** The names the location's task registry uses for the two steps. */
	public DownloadDirectoryTask getFirstSubTask() {
		return getSourceTask();
	}

	public UploadDirectoryTask getSecondSubTask() {
		return getTargetTask();
	}

	/**
	 * True when the folder is stored encrypted at its target.
	 */
	public boolean isEncrypting() {
		return this.getTargetItem().isEncrypted();
	}

	@Override
	public void init() {
		this.setStatus(TaskStatus.IDLE, this.getSourceItem(), this.getTargetItem());
		// the target folder appears in its parent's listing at once
		this.publishParentEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setItem(this.getTargetItem()));
	}

	@Override
	public void run() {
		try {
			this.getCancellationToken().throwIfCancelled();
			this.setStatus(TaskStatus.RUNNING, this.getSourceItem(), this.getTargetItem());
			this.getSourceTask().run();
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("two-item-task run | task cancelled");
			this.setStatus(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
		}
	}

	/**
	 * The folder tasks run again through restart; execute2 is its name in the task base.
	 */
	@Override
	public void execute2() throws Exception {
		restart();
	}

	@Override
	public abstract void restart() throws Exception;

	@Override
	public abstract void onSubTaskChanged(MobileTask sender, MobileLocationItem mobileLocationItem);

	@Override
	public void cancel() {
		super.cancel();
		if (this.getSourceTask().isPending() || this.getSourceTask().isRunning()) {
			this.getSourceTask().cancel();
		}
		if (this.getTargetTask().isPending() || this.getTargetTask().isRunning()) {
			this.getTargetTask().cancel();
		}
		this.setStatus(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
	}

	/**
	 * Indeterminate once ended; before that the download's and the upload's progress, in that
	 * order.
	 */
	@Override
	public TaskProgress getDefaultContext() {
		if (this.isFinished() || this.isFinishedWithSubtaskError() || this.isCancelled() || this.hasFailed()) {
			return TaskProgress.createIndeterminate();
		}
		List<TaskProgress> progresses = new ArrayList<>();
		progresses.add(this.getSourceTask().getProgress());
		progresses.add(this.getTargetTask().getDefaultContext());
		return TaskProgress.ofChildren(progresses);
	}

	/**
	 * Stopped like any task, or when an item or a step is missing or stopped itself.
	 */
	@Override
	public boolean isStopped() {
		return super.isStopped() || this.getSourceItem() == null || this.getSourceItem().isInvalid()
				|| this.getTargetItem() == null || this.getTargetItem().isInvalid()
				|| this.getSourceTask() == null || this.getSourceTask().isStopped()
				|| this.getTargetTask() == null || this.getTargetTask().isStopped();
	}
}
