/*
 * Copies a file or folder within the storage of one mobile location and fills a placeholder target
 * item with the result. The target is saved to the file cache and announced as soon as the task is
 * built. run then checks that the target name is free and asks the sync settings to copy. It
 * updates the target from the returned storage item, copies the local cache entry and marks both
 * items finished. Failures become task errors and item stages, and an existing target goes to
 * resolveOverwrite.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.mobile.task.ParentTask;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.NoInternetError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.error.TaskException;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.zenrodor.java.e.e.taskcontracts.Tagged;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * task which copies an item to another item
 */
@DatabaseTable (tableName = "Task_Copy")
public class CopyTask extends AbstractMobileLocationTask implements Tagged, ItemPairTask {

	public static final String SOURCE_MOBILE_LOCATION_ITEM_FK_COLUMN = "source_mobile_location_item_fk";
	public static final String TARGET_MOBILE_LOCATION_ITEM_FK_COLUMN = "target_mobile_location_item_fk";

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = SOURCE_MOBILE_LOCATION_ITEM_FK_COLUMN)
	private MobileLocationItem sourceMobileLocationItem;

	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = TARGET_MOBILE_LOCATION_ITEM_FK_COLUMN)
	private MobileLocationItem targetMobileLocationItem;

	/**
	 * Instantiates a new task.
	 */
	private CopyTask() {
		super();
	}

	public CopyTask(ParentTask parent, MobileLocationItem sourceMobileLocationItem, MobileLocationItem targetMobileLocationItem) {
		// parent may be null, as the two-item constructor passes; the task belongs to the target's
		// mobile location.
		super(targetMobileLocationItem.getMobileLocation(), parent);
		this.sourceMobileLocationItem = sourceMobileLocationItem;
		this.targetMobileLocationItem = targetMobileLocationItem;
		init();
	}

	public CopyTask(MobileLocationItem sourceMobileLocationItem, MobileLocationItem targetMobileLocationItem) {
		this(null, sourceMobileLocationItem, targetMobileLocationItem);
	}

	// Restores the stored items without init, so nothing is re-saved or re-announced until
	// execute2 runs.
	public static CopyTask restore(TaskRecord record) {
		final CopyTask instance = new CopyTask();
		instance.restoreState(record);
		instance.sourceMobileLocationItem = record.getSourceItem();
		instance.targetMobileLocationItem = record.getTargetItem();
		return instance;
	}

	@Override
	public MobileLocationItem getFirstItem() {
		return this.sourceMobileLocationItem;
	}

	@Override
	public MobileLocationItem getSecondItem() {
		return this.targetMobileLocationItem;
	}

	@Override
	public void init() {
		// The target is saved to the file cache before its stage is set and before it is
		// announced.
		getFileCache().saveItem (getSecondItem());

		// set initial state of item
		setItemsStage(TaskStatus.IDLE, getFirstItem(), getSecondItem ());

		// new item appears instantly
		this.publishParentEvent(FolderChildrenEvent.of(getSecondItem().getParentId()).setItem(getSecondItem()));
	}

	@Override
	public void run() {
		try {
			getCancellationToken().throwIfCancelled();

			// show item status
			setItemsStage(TaskStatus.RUNNING, getFirstItem(), getSecondItem ());

			// When the sync settings have CHECK_ONLINE_CONNECTED and the app is not the free
			// version, the task stops here; the catch below maps this to NoInternetError.
			if (getSyncSettings ().hasCapability (Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
				throw new NotAuthenticatedException();
			}

			// copy the item
			final StorageItem itemToCopy;

			// Existence is checked by the target's parent storage id and file name; a match throws
			// TaskException, which becomes ItemAlreadyExistsError.
			if (getFirstItem().isDirectory()) {
				// if folder, check exists first
				if (getSyncSettings().directoryExists(getSecondItem().getParentStorageId(), getSecondItem().getFileName(), this.cancellationToken)) {
					throw new TaskException("directory already exists");
				}

				itemToCopy = getSyncSettings().copyDirectory(null, getSecondItem().getParentStorageId(), getFirstItem().getStorageId(),
						getFirstItem().getParentStorageId(), this.cancellationToken);
			}
			else {
				// if file, check exists first
				if (getSyncSettings().fileExists(getSecondItem().getParentStorageId(), getSecondItem().getFileName(), this.cancellationToken)) {
					throw new TaskException("file already exists");
				}

				itemToCopy = getSyncSettings().copyFile(null, getSecondItem().getParentStorageId(), getFirstItem().getStorageId(), getFirstItem().getParentStorageId(), this.cancellationToken);
			}

			// updated the target item
			if (getSecondItem().updateFrom(itemToCopy)) {
				getSecondItem().setPlaceholder(false);

				// tell the location, that the item is ready
				publishEvent(ItemReadyEvent.of(getSecondItem()).markReady());
			}

			// A cancel noticed here comes after the remote copy exists; only the cache copy and
			// the FINISHED stage are skipped.
			getCancellationToken().throwIfCancelled();

			// copy cached content of the source item to the target item
			getFileCache().copyCacheEntry (getFirstItem(), getSecondItem ());

			// the copy is finished
			setItemsStage(TaskStatus.FINISHED, getFirstItem(), getSecondItem ());
		}
		catch (CancelledException e) {
			Logger.getMobileLocation().info("copy-task run | cancelled");
			setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem ());
		}
		catch (Exception e) {
			// occurred an error
			Logger.getMobileLocation().errorWithException("copy-task run", e);

			// Example: a StorageException becomes a StorageError holding its status code, and any
			// exception not listed becomes GeneralError.
			if (e instanceof NotAuthenticatedException) {
				setError(new NoInternetError());
			}
			else if (e instanceof TaskException) {
				setError(new ItemAlreadyExistsError());
			}
			else if (e instanceof StorageException) {
				setError(new StorageError((StorageException) e));
			}
			else {
				setError(new GeneralError());
			}

			// General and storage errors are marked failed only when handleError returns true; all
			// other errors are marked failed directly.
			if (getError() instanceof ItemAlreadyExistsError) {
				setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem ());
				resolveOverwrite(true, getFirstItem(), getSecondItem ());
			}
			else if (getError () instanceof GeneralError || getError () instanceof StorageError) {
				// set status
				if (handleError (true, getFirstItem (), getSecondItem ())) {
					setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem ());
				}
			}
			else {
				setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem ());
			}
		}
	}

	// Only a task that is neither idle nor running is re-run. reset comes first, then init
	// re-saves and re-announces the target, then run.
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

	@Override
	public boolean isStopped() {
		// True when the base task is stopped or either item is missing or reports isValid().
		return super.isStopped() || getFirstItem() == null || getFirstItem ().isValid() || getSecondItem () == null || getSecondItem ().isValid();
	}
}
