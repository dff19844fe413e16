/*
 * Copies an item between mobile locations by chaining two subtasks, a DownloadTask for the source
 * item and an UploadTask for the target, both built with this task as their parent. run starts
 * only the download. onTaskUpdated receives each subtask change: when the download finishes it
 * points the target item at the downloaded cache file and starts the upload, and when the upload
 * finishes it marks both items finished. Errors and cancellations from either subtask are mirrored
 * onto both items. Only the two item references are database columns, so the constructor and
 * restore rebuild the subtasks.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.mobile.task.ParentTask;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable (tableName = "Task_Copy_From_Another_Mobile_Location")
public class CopyFromAnotherMobileLocationTask extends AbstractMobileLocationTask implements ParentTask, ItemPairTask {

	public static final String SOURCE_MOBILE_LOCATION_ITEM_FK_COLUMN = "source_mobile_location_item_fk";
	public static final String TARGET_MOBILE_LOCATION_ITEM_FK_COLUMN = "target_mobile_location_item_fk";

	@DatabaseField (foreign = true, foreignAutoRefresh = true, columnName = SOURCE_MOBILE_LOCATION_ITEM_FK_COLUMN)
	protected MobileLocationItem sourceMobileLocationItem;

	@DatabaseField (foreign = true, foreignAutoRefresh = true, columnName = TARGET_MOBILE_LOCATION_ITEM_FK_COLUMN)
	protected MobileLocationItem targetMobileLocationItem;

	// Not persisted; recreated from the two items whenever the task is built or restored.
	protected DownloadTask sourceTask;
	protected UploadTask targetTask;

	/**
	 * Instantiates a new task.
	 */
	protected CopyFromAnotherMobileLocationTask() {
		super();
	}

	public CopyFromAnotherMobileLocationTask(MobileLocationItem sourceMobileLocationItem, MobileLocationItem targetMobileLocationItem) {
		super(targetMobileLocationItem.getMobileLocation());
		this.sourceMobileLocationItem = sourceMobileLocationItem;
		this.targetMobileLocationItem = targetMobileLocationItem;
		this.sourceTask = new DownloadTask(this, sourceMobileLocationItem);
		this.targetTask = new UploadTask(this, targetMobileLocationItem);

		// init runs here only when isSameClass reports CopyFromAnotherMobileLocationTask, so a
		// subclass can call it once its own setup is complete.
		if (isSameClass (CopyFromAnotherMobileLocationTask.class)) {
			init();
		}
	}

	// Rebuilds a stored task without calling init, so no IDLE stage or folder event is published
	// until execute2 runs it again.
	public static CopyFromAnotherMobileLocationTask restore(TaskRecord record) {
		final CopyFromAnotherMobileLocationTask instance = new CopyFromAnotherMobileLocationTask();
		instance.restoreState(record);
		instance.sourceMobileLocationItem = record.getSourceItem();
		instance.targetMobileLocationItem = record.getTargetItem();
		// Subtasks are recreated only after the items are set, because their constructors take the
		// restored items.
		instance.sourceTask = new DownloadTask(instance, instance.sourceMobileLocationItem);
		instance.targetTask = new UploadTask(instance, instance.targetMobileLocationItem);

		return instance;
	}

	@Override
	public MobileLocationItem getFirstItem() {
		return this.sourceMobileLocationItem;
	}

	@Override
	public MobileLocationItem getSecondItem() {
		return targetMobileLocationItem;
	}

	public DownloadTask getSourceTask () {
		return sourceTask;
	}

	public UploadTask getTargetTask () {
		return targetTask;
	}

	// Called from the constructor and again from execute2 after reset.
	@Override
	public void init() {
		// set initial state of source/target item
		setItemsStage(TaskStatus.IDLE, getFirstItem(), getSecondItem ());

		// new item appears instantly
		this.publishParentEvent(FolderChildrenEvent.of(getSecondItem().getParentId()).setItem(getSecondItem()));
	}

	// Only CancelledException is caught here; subtask failures reach this task through
	// onTaskUpdated.
	@Override
	public void run() {
		try {
			getCancellationToken().throwIfCancelled();

			// show item status
			setItemsStage(TaskStatus.RUNNING, getFirstItem(), getSecondItem ());

			// run source task
			getSourceTask().run();
		}
		catch (CancelledException e) {
			Logger.getMobileLocation().info("copy-from-another-mobile-location-task run | task cancelled");
			setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem ());
		}
	}

	// Refuses a task that is idle or running. Otherwise reset clears this task and both subtasks,
	// init restores the IDLE stage and the listing entry, and run starts the download again.
	@Override
	public void execute2() throws Exception {
		// only execute a task which is not currently running
		if (isIdle() || isRunning()) {
			throw new Exception("Task is already running.");
		}
		this.reset();
		this.init();
		this.run();
	}

	// In a terminal state progress is indeterminate; before that it combines the download's and
	// the upload's progress, in that order, through TaskProgress.ofChildren.
	@Override
	public TaskProgress getDefaultContext() {
		if (isFinished () || isFinishedWithSubtaskError () || isCancelled () || hasFailed ()) {
			return TaskProgress.createIndeterminate ();
		}

		List<TaskProgress> progresses = new ArrayList<> ();
		progresses.add (getSourceTask ().getDefaultContext ());
		progresses.add (getTargetTask ().getDefaultContext ());

		return TaskProgress.ofChildren (progresses);
	}

	// Handles stage changes of the subtasks. The default label comes first, but Java still matches
	// the named cases, so only unlisted stages are ignored.
	@Override
	public void onTaskUpdated(AbstractMobileLocationTask changedTask, MobileLocationItem item) {
		switch (changedTask.getCurrentStage()) {
			default:
				// other states need no handling
				break;
			case CANCELLED:
				// a sub task was cancelled
				setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem ());
				break;
			case FAILED_WITH_ERROR:
				// a sub task failed with an error
				setError(changedTask.getError());
				// An existing target is marked failed and handed to resolveOverwrite. General and
				// storage errors are marked failed only when handleError returns true. Any other
				// kind, such as NoInternetError, is marked failed directly.
				if (getError() instanceof ItemAlreadyExistsError) {
					setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem ());
					resolveOverwrite(true, getFirstItem(), getSecondItem ());
				}
				else if (getError() instanceof GeneralError || getError() instanceof StorageError) {
					if (handleError (true, getFirstItem (), getSecondItem ())) {
						setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem());
					}
				}
				else {
					setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem ());
				}
				break;
			case FINISHED: {
				// Identity comparison tells which subtask finished, since both report FINISHED
				// through this case. A cancel that arrives after the download keeps the upload
				// from starting.
				if (changedTask == getSourceTask()) {
					try {
						getCancellationToken().throwIfCancelled();

						// set the presentation cache path of the previously downloaded file
						getSecondItem().setFileSystemPath(getFirstItem().getPresentationCachePath());

						// run target task next
						getTargetTask().run();
					}
					catch (CancelledException e) {
						Logger.getMobileLocation().info("copy-from-another-mobile-location on-sub-task-changed | task cancelled");
						setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem ());
					}
				}
				else if (changedTask == getTargetTask()) {
					// after the upload is finished, mark the task (and therefore also the items) as finished
					setItemsStage(TaskStatus.FINISHED, getFirstItem(), getSecondItem());
				}
				break;
			}
			case RUNNING:
				// is running
				setItemsStage(TaskStatus.RUNNING, getFirstItem(), getSecondItem());
				break;
		}
	}

	@Override
	public boolean isStopped() {
		// Any one check suffices: the base state, a missing item or one reporting isValid(), or a
		// missing or stopped subtask.
		return super.isStopped() || getFirstItem() == null || getFirstItem().isValid() || getSecondItem() == null || getSecondItem().isValid() ||
				getSourceTask() == null || getSourceTask().isStopped() || getTargetTask() == null || getTargetTask().isStopped();
	}

	@Override
	public void reset() {
		// Subtasks are reset too, so a re-run starts both the download and the upload from
		// scratch.
		super.reset();
		getSourceTask().reset();
		getTargetTask().reset();
	}

	@Override
	public void cancel() {
		super.cancel();

		// cancel source and target task, then set the task to cancelled
		getSourceTask().cancel();
		getTargetTask().cancel();
		setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem ());
	}
}
