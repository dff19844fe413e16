/*
 * AbstractMobileLocationTask: the base for stored background tasks that act on one mobile location and its items. A task starts
 * idle with a random id, or is rebuilt from a stored record by restoreState, and schedule runs
 * execute2 on the location's executor. Subclasses report progress through setItemStage, which
 * keeps the stage, the item's cache entry, the item's running-task registry and the event bus in
 * step. Tasks without a parent publish their own events and raise conflict or failure prompts
 * whose callbacks cancel, overwrite or retry; tasks with a parent leave that reporting to the
 * parent.
 */
package com.zenrodor.java.mobile;


import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.common.operation.OperationCanceledException;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.location.event.bus.events.OperationFailedEvent;
import com.zenrodor.java.location.event.bus.events.TaskEvent;
import com.zenrodor.java.task2.TaskListener;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.task.directory.UploadDirectoryTask;
import com.zenrodor.java.e.e.error.BaseError;
import com.zenrodor.java.e.e.error.ConcurrentTasksError;
import com.zenrodor.java.e.e.error.ErrorPersister;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.TaskException;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.task.RenameTask;
import com.zenrodor.java.e.e.taskcontracts.Tagged;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

public abstract class AbstractMobileLocationTask implements Validatable, Task {

	protected static final String ID_COLUMN = "id";
	protected static final String MOBILE_LOCATION_COLUMN = "mobile_location_fk";
	protected static final String CURRENT_STAGE_COLUMN = "current_stage";
	protected static final String CREATED_COLUMN = "created";
	protected static final String LAST_UPDATED_COLUMN = "last_updated";
	protected static final String ERROR_COLUMN = "error";
	
	@DatabaseField(id = true, columnName = ID_COLUMN)
	protected String id;
	
	@DatabaseField(foreign = true, columnName = MOBILE_LOCATION_COLUMN)
	protected MobileLocation mobileLocation;

	@DatabaseField(columnName = CURRENT_STAGE_COLUMN)
	protected TaskStatus currentStage;
	
	@DatabaseField(columnName = CREATED_COLUMN)
	protected Date created;
	
	@DatabaseField(columnName = LAST_UPDATED_COLUMN)
	protected Date lastUpdated;
	
	@DatabaseField(columnName = ERROR_COLUMN, persisterClass = ErrorPersister.class)
	protected BaseError error;

	/**
	 * Neither field is stored: the no-argument constructor makes the token, reset replaces it, and
	 * a task rebuilt by restoreState gets no parent from the record.
	 */
	protected TaskListener parent;
	protected CancelToken cancellationToken;

	protected void restoreState(TaskRecord taskRecord) {
		this.id = taskRecord.id;
		this.mobileLocation = taskRecord.mobileLocation;
		this.currentStage = taskRecord.stage;
		this.created = taskRecord.created;
		this.lastUpdated = taskRecord.lastUpdated;
		this.error = taskRecord.error;
		
		// A stored task that was still idle or running is not resumed; it is marked failed with a
		// general error, and because that error is set, isStopped reports it as not stopped.
		if (getCurrentStage() == TaskStatus.RUNNING || getCurrentStage() == TaskStatus.IDLE) {
			this.currentStage = TaskStatus.FAILED_WITH_ERROR;
			this.error = new GeneralError();
		}
	}
	
	/** The folder tasks' name for restoreState (their static restore methods call it). */
	protected void load(TaskRecord taskRecord) {
		restoreState(taskRecord);
	}

	protected AbstractMobileLocationTask() {
		cancellationToken = new CancelToken();
	}
	
	protected AbstractMobileLocationTask(MobileLocation mobileLocation) {
		this();
		
		this.id = UUID.randomUUID().toString();
		this.mobileLocation = mobileLocation;
		// Both timestamps share one Date at creation; setItemStage later replaces lastUpdated with
		// a new one.
		this.created = this.lastUpdated = new Date();
		this.currentStage = TaskStatus.IDLE;
	}

	protected AbstractMobileLocationTask(MobileLocation mobileLocation, TaskListener parent) {
		this(mobileLocation);

		this.parent = parent;
	}

	public String getId() {
		return id;
	}
	
	public TaskListener getParent(){
		return parent;
	}
	
	public CancelToken getCancellationToken() {
		return cancellationToken;
	}
	
	public MobileLocation getMobileLocation() {
		return mobileLocation;
	}
	
	/**
	 * These three accessors delegate to mobileLocation and throw NullPointerException while it is
	 * unset.
	 */
	public MobileLocationItemCache getFileCache() {
		return mobileLocation.getMetaDataCache();
	}

	public ItemManager getItemManager() {
		return mobileLocation.getItemManager();
	}
	
	public FileServiceWrapper getSyncSettings() {
		return mobileLocation.getRootFolder();
	}

	public Date getCreated() {
		return created;
	}
	
	public Date getLastUpdated() {
		return lastUpdated;
	}
	
	public BaseError getError() {
		return error;
	}

	protected void setError(BaseError error) {
		this.error = error;
	}
	
	public boolean isIdle() {
		return currentStage == TaskStatus.IDLE ? true : false;
	}
	
	/**
	 * Pending is the idle stage: created or reset, not yet running.
	 */
	@Override
	public boolean isPending() {
		return isIdle();
	}

	public boolean isRunning() {
		return currentStage == TaskStatus.RUNNING ? true : false;
	}
	
	public boolean isCancelled() {
		return currentStage == TaskStatus.CANCELLED ? true : false;
	}

	public boolean isFinished() {
		return currentStage == TaskStatus.FINISHED ? true : false;
	}
	
	public boolean isFinishedWithSubtaskError() {
		return currentStage == TaskStatus.FINISHED_WITH_SUBTASK_ERROR ? true : false;
	}

	/** The folder tasks' name for isFinishedWithSubtaskError. */
	public boolean isFinishedWithSubTaskError() {
		return isFinishedWithSubtaskError();
	}

	public boolean hasFailed() {
		return currentStage == TaskStatus.FAILED_WITH_ERROR ? true : false;
	}

	/*
	 * The activity list's names for the stages: a failed task, one that waits for a free thread
	 * (idle), one that finished with errors of sub-tasks, and a skipped one. A task the user
	 * skips at a conflict ends cancelled (resolveOverwrite), there is no stage of its own.
	 */

	public boolean isFailed() {
		return hasFailed();
	}

	public boolean isPreparing() {
		return isIdle();
	}

	public boolean isCompletedWithErrors() {
		return isFinishedWithSubtaskError();
	}

	public boolean isSkipped() {
		return isCancelled();
	}
	
	/**
	 * Only signals the token; the stage stays as it is until setStage or setItemStage changes it.
	 */
	public void cancel() {
		getCancellationToken().cancel();
	}

	public TaskProgress getDefaultContext() {
		return TaskProgress.createIndeterminate();
	}
	
	public abstract void init();
	
	public abstract void run();

	/**
	 * Runs a submitted task (MobileLocation.submitTask's name for run; the constructor has already
	 * called init).
	 */
	public void execute() {
		run();
	}

	public TaskStatus getCurrentStage() {
		return currentStage;
	}
	
	public void setStage(TaskStatus newStage) {
		this.currentStage = newStage;
	}
	
	/**
	 * Any exception from execute2 is logged and not rethrown, so the caller of schedule never sees
	 * it.
	 */
	public void schedule() {
		getMobileLocation().getTaskExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					execute2();
				} catch (Exception e) {
					Logger.getMobileLocation().errorWithException("abstract-mobile-location-task resolve-error-with-retry-async", e);
				}
			}
		});
	}
	
	public abstract void execute2() throws Exception;

	/**
	 * The folder tasks' and the activity list's name for execute2: runs a stopped task again.
	 */
	public void restart() throws Exception {
		execute2();
	}
	
	/**
	 * Precondition: items is non-empty, since the last element is the conflicting item. With
	 * failSilently that item is kept as a cache-only entry and its folder refreshed; a task
	 * without a parent then publishes an ItemAlreadyExistsEvent offering OVERWRITE or SKIP.
	 */
	public void resolveOverwrite(final boolean failSilently, final MobileLocationItem... items) {
		final MobileLocationItem lastItem = items[items.length - 1];

		if (failSilently) {
			lastItem.setCacheOnly(true);
			getFileCache().createOrUpdate(lastItem);

			publishParentEvent(FolderChildrenEvent.of(lastItem.getParentId()).setId(lastItem));
		}
		
		if(getParent() == null){
			MobileLocationEventBus.getBus().publishAsync(
				new ItemAlreadyExistsEvent(lastItem, false, new ConflictResolver() {
					@Override
					public void resolve(final ConflictAction conflictAction, boolean applyToAll) {
						if (conflictAction == ConflictAction.SKIP) {
							// reset items
							for (MobileLocationItem item : items) {
								setItemStage(TaskStatus.CANCELLED, item);
							}
						} else if (conflictAction == ConflictAction.OVERWRITE) {
							// OVERWRITE fetches the existing item by name and parent storage id,
							// drops this task from the location and renames the existing item to
							// the last item's file system path.
							try {
								final MobileLocationItem existingItem = mobileLocation.refreshMetaData(lastItem.getFileName(), lastItem.getParentStorageId(), cancellationToken);
								
								mobileLocation.removeTask(AbstractMobileLocationTask.this);
	
								mobileLocation.updateFileName(existingItem, lastItem.getFileSystemPath());
							} catch (OperationCanceledException e) {
								// TODO: set error for item failed itemExists task?
							}
						}
					}
					@Override
					public void cancel() {
						getCancellationToken().cancel();
						// reset items
						for (MobileLocationItem item : items) {
							setItemStage(TaskStatus.CANCELLED, item);
						}
					}

				},
					EnumSet.of(ConflictAction.OVERWRITE, ConflictAction.SKIP))
			);
		}
	}

	/**
	 * Handles silent failure like resolveOverwrite, with the same non-empty precondition. Without
	 * a parent it publishes an OperationFailedEvent; only RETRY acts, running execute2
	 * directly on the thread that resolves the prompt. Always returns true.
	 */
	public boolean handleError(boolean failSilently, final MobileLocationItem... items) {
		if (failSilently) {
			MobileLocationItem lastItem = items[items.length - 1];
			
			lastItem.setCacheOnly(true);
			getFileCache().createOrUpdate(lastItem);

			publishParentEvent(FolderChildrenEvent.of(lastItem.getParentId()).setId(lastItem));
		}
		
		if (getParent() == null) {
			MobileLocationEventBus.getBus().publishAsync(new OperationFailedEvent(this, new FailedTaskHandler() {
					@Override
					public void cancel() {
						getCancellationToken().cancel();
						// reset items
						for (MobileLocationItem item : items) {
							setItemStage(TaskStatus.CANCELLED, item);
						}
					}
					
					@Override
					public void resolve(ConflictAction conflictAction) {
						switch (conflictAction) {
							case RETRY:
								try {
									execute2();
								} catch (Exception e) {
									Logger.getMobileLocation().errorWithException("abstract-mobile-location-task handle-general-error | retry decision failed", e);
								}
								break;
							default:
								break;
						}
					}
				})
			);
		}

		return true;
	}
	
	public boolean shouldRandomlyFail(){
		// True with probability 0.125, about one call in eight.
		if (Math.random() < 0.125d) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Sets the task-wide stage and lastUpdated for the given item, so with several items the last
	 * call decides. For Tagged tasks on placeholder items the cache follows the stage: CANCELLED
	 * removes the entry, FAILED_WITH_ERROR keeps it cache-only, RUNNING makes it a normal entry,
	 * and other stages leave it alone.
	 */
	public void setItemStage(TaskStatus newStage, MobileLocationItem item){
		this.currentStage = newStage;
		this.lastUpdated = new Date();
		
		if (this instanceof Tagged && item.isPlaceholder()) {
			if (newStage == TaskStatus.CANCELLED) {
				getFileCache().remove(item, true);
			} else if (newStage == TaskStatus.FAILED_WITH_ERROR) {
				item.setCacheOnly(true);
	
				getFileCache().createOrUpdate(item);
			} else if (newStage == TaskStatus.RUNNING) {
				item.setCacheOnly(false);
	
				getFileCache().createOrUpdate(item);
			}
		}

		if(getParent() != null){
			getParent().onTaskUpdated(this, item);
		}else{
			getMobileLocation().addRecentTask(this);
	
			// IDLE and RUNNING register this task on the item, other stages unregister it. If the
			// item refuses with TaskException, the token is cancelled and a ConcurrentTasksError
			// stored, but the stage keeps the value just set.
			if (newStage == TaskStatus.IDLE || newStage == TaskStatus.RUNNING) {
				try {
					item.addRunningTask(this);
				} catch (TaskException e) {
					cancel();
	
					this.setError(new ConcurrentTasksError());
				}
			} else {
				item.removeRunningTask(this);
			}
	
			// Both events go out on every stage change of a parentless task, after the registry
			// update.
			MobileLocationEventBus.getBus().publishAsync(TaskEvent.of(this));
			
			MobileLocationEventBus.getBus().publishAsync(ItemReadyEvent.of(item).markDone());
		}
	}

	/**
	 * Calls setItemStage once per item, so a parentless task publishes one TaskEvent per item.
	 */
	public void setItemsStage(TaskStatus newStage, MobileLocationItem... items) {
		for (MobileLocationItem item : items) {
			setItemStage(newStage, item);
		}
	}

	/** The folder tasks' name for setItemsStage. */
	public void setStatus(TaskStatus newStage, MobileLocationItem... items) {
		setItemsStage(newStage, items);
	}
	
	public void publishEvent(ItemReadyEvent itemReadyEvent) {
		// The cache is written before publishing so listeners that read it see the new item.
		getFileCache().createOrUpdate(itemReadyEvent.getItem());
		MobileLocationEventBus.getBus().publishAsync(itemReadyEvent);
	}

	/**
	 * The name the delete and crypt tasks use for publishParentEvent.
	 */
	public void publishEvent(FolderChildrenEvent folderChildrenEvent) {
		publishParentEvent(folderChildrenEvent);
	}

	/**
	 * The name the folder tasks use for publishParentEvent, for a change of a folder listing
	 * (DirectoryCache).
	 */
	public void addChange(FolderChildrenEvent folderChildrenEvent) {
		publishParentEvent(folderChildrenEvent);
	}

	/**
	 * A task without a parent always publishes; one with a parent publishes only as a DeleteTask,
	 * RenameTask or UploadDirectoryTask.
	 */
	public void publishParentEvent(FolderChildrenEvent folderChildrenEvent) {
		// for tasks with parents, let the parent decide what to publish
		if (getParent() == null || (
				// these specific tasks have to publish ChildrenEvents even if they have parents
				this instanceof DeleteTask ||
				this instanceof RenameTask ||
				this instanceof UploadDirectoryTask)) {
			MobileLocationEventBus.getBus().publishAsync(folderChildrenEvent);
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof AbstractMobileLocationTask) {
			// Equal when ids and locations match; the concrete subclass is not compared, and a
			// task with no location equals nothing.
			if (((AbstractMobileLocationTask) o).id.equals(this.id) && this.mobileLocation != null && ((AbstractMobileLocationTask) o).mobileLocation.equals(this.mobileLocation)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/** The folder tasks' name for isSameClass: true only for an instance of exactly that class. */
	public boolean isExactClass(Class<?> type) {
		return isSameClass(type);
	}

	/** The activity list's name for isSameClass. */
	public boolean isTypeOf(Class<?> type) {
		return isSameClass(type);
	}

	public boolean isSameClass(Object o) {
		if (o != null) {
			return this.getClass().equals(o);
		} else {
			return false;
		}
	}

	/**
	 * Stopped when the location, created, lastUpdated or stage is missing, or when the task failed
	 * with no error; a restored RUNNING task has FAILED_WITH_ERROR plus a GeneralError, so it is
	 * not stopped.
	 */
	@Override
	public boolean isStopped() {
		if (this.getMobileLocation() != null &&
			this.getCreated() != null && 
			this.getLastUpdated() != null && 
			this.getCurrentStage() != null && 
			(this.hasFailed() && getError() == null) == false) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The folder tasks' name for isStopped.
	 */
	public boolean isCompleted() {
		return isStopped();
	}

	/**
	 * A task is unusable exactly when it is stopped.
	 */
	@Override
	public boolean isInvalid() {
		return isStopped();
	}

	public void reset() {
		// A fresh token keeps an earlier cancel from carrying over; the error and timestamps are
		// left unchanged.
		this.cancellationToken = new CancelToken();
		this.setStage(TaskStatus.IDLE);
	}

}
