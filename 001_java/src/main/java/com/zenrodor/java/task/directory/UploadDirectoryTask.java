/*
 * Uploads a local folder tree: run walks the root item with an ItemWalker and creates one subtask
 * per walked item, a CreateNewFolderTask for each directory and an UploadTask for each file. Each
 * child is re-parented onto the folder already created for its parent. The resolved-items map
 * links source folder ids to created or merged folders, and the parent-available semaphore wakes
 * awaitParentItem whenever an entry is filled in. A failed folder creation blocks the walk on the
 * slot semaphore until onMerge, onRename or onSkip resolves the conflict and releases it. Listener
 * callbacks update the item stage and publish folder-listing events; reset clears the map and the
 * semaphore so restart can walk again.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.task2.TaskListener;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.e.walk.walker.LocalFileWalker;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Defines an upload folder task and its needed operations.
 * 
 */
@DatabaseTable(tableName = "Task_Upload_Directory")
public class UploadDirectoryTask extends ParentedTask implements TaskListener, DirectoryTask {

	/**
	 * Column name shared with the foreign-key annotation below, so the persisted root item can be
	 * looked up by it.
	 */
	public static final String ROOT_ITEM_COLUMN = "root_mobile_location_item_fk";

	/**
	 * The root folder being uploaded; persisted as a foreign row and refreshed automatically when
	 * the task is loaded.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ROOT_ITEM_COLUMN)
	private MobileLocationItem rootItem;

	/**
	 * Helper to wait for folder creation.
	 * 
	 */
	private Semaphore parentAvailable = new Semaphore(0);

	/**
	 * A map of all already created directories related to the initial item.
	 * 
	 */
	private Map<String, MobileLocationItem> resolvedItems = Collections.synchronizedMap(new HashMap<String, MobileLocationItem>());

	/**
	 * Creates an empty upload directory task.
	 * 
	 */
	private UploadDirectoryTask() {

	}

	/**
	 * Creates a new upload directory task which uploads the whole folder specified by an {@link MobileLocationItem item}.
	 * 
	 * @param item
	 *            {@link MobileLocationItem The item folder to upload to the cloud service.}
	 */
	public UploadDirectoryTask(final MobileLocationItem item) {
		this(item, null);
	}

	/**
	 * Creates a new upload directory task which uploads the whole folder specified by an {@link MobileLocationItem item}.
	 * 
	 * @param item
	 *            {@link MobileLocationItem The item folder to upload to the cloud service.}
	 * @param parent
	 *            Specifies the parent task.
	 */
	public UploadDirectoryTask(final MobileLocationItem item, final TaskListener parent) {
		super(item.getMobileLocation(), parent);
		this.rootItem = item;

		this.init();
	}

	/**
	 * Recreates an upload directory task based on a {@link TaskRecord record}. The initial snapshot must be recreated.
	 * 
	 * @param record
	 *            The task record which defines the upload directory task.
	 * @return The recreated upload directory task.
	 */
	public static UploadDirectoryTask fromRecord(final TaskRecord record) {
		UploadDirectoryTask task = new UploadDirectoryTask();
		task.restoreState(record);
		// The root item is restored from the record's source item; init is not called here.
		task.rootItem = record.getSourceItem();
		return task;
	}

	@Override
	public MobileLocationItem getItem() {
		return this.rootItem;
	}

	Map<String, MobileLocationItem> getResolvedItems() {
		return this.resolvedItems;
	}

	Semaphore getParentAvailable() {
		return this.parentAvailable;
	}

	MobileLocationItem getCurrentItem() {
		// Falls back to the root until a created or merged counterpart for the root id is present;
		// a null placeholder also falls back to the root.
		if (this.getResolvedItems().isEmpty())
			return this.getItem();

		MobileLocationItem parent = this.getResolvedItems().get(this.getItem().getId());
		if (parent != null)
			return parent;

		return this.getItem();
	}

	@Override
	public void init() {
		// Only a top-level task caches the root and refreshes the listing of its parent folder; a
		// nested task leaves both to its parent.
		if (this.getParent() == null) {
			this.getFileCache().storeItem(this.getItem());
			this.publishEvent(FolderChildrenEvent.of(this.getItem().getParentId()).setItem(this.getItem()));
		}

		this.setItemStage(TaskStatus.IDLE, this.getItem());
		// The runner is started after the stage is IDLE, so a task restarted by restart begins
		// from a clean stage.
		this.startRunner();
	}

	@Override
	public void run() {
		this.setItemStage(TaskStatus.RUNNING, this.getItem());

		try {
			// The walker takes a snapshot of the root and everything under it; if the snapshot
			// cannot be taken the task fails without creating any subtask.
			this.walker = new LocalFileWalker(this.getMobileLocation(), Arrays.asList(this.getItem()), this.getCancellationToken());
		} catch (Exception e) {
			Logger.getMobileLocation().errorWithException("upload-directory-task run | could not create snapshot", e);
			this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getItem());
			return;
		}

		try {
			for (MobileLocationItem folderItem : this.getWalker().getItems()) {
				// Cancellation is checked once per item; the CancelledException is caught below
				// and marks the root CANCELLED.
				this.getCancellationToken().throwIfCancelled();

				// fakeItem is the same object as folderItem, so re-parenting changes the walked
				// item itself.
				MobileLocationItem fakeItem = folderItem;
				MobileLocationItem fakeParent = null;
				// The first item is the root, where the map is still empty, so nothing is awaited
				// and it keeps its own parent.
				if (!this.getResolvedItems().isEmpty() && (fakeParent = this.awaitParentItem(folderItem)) != null) {
					fakeItem.setParentStorageId(fakeParent.getStorageId());
					fakeItem.setParentId(fakeParent.getId());
				}

				if (fakeItem.isDirectory()) {
					// The placeholder is put before the folder task runs, so later items find this
					// id as a key even before it is resolved.
					this.getResolvedItems().put(folderItem.getId(), null);
					CreateNewFolderTask childTask = new CreateNewFolderTask(fakeItem, this);
					this.getSubTasks().add(childTask);

					// Runs when the parent is not tracked, as for the root, or when a created
					// parent exists. It is cancelled when the parent is tracked but resolved to
					// null. Example: root R maps to null, and a merge finds no match for it, so
					// every subfolder of R is cancelled.
					if (!this.getResolvedItems().containsKey(folderItem.getParentId()) || fakeParent != null) {
						childTask.run();

						// A failed creation waits for a slot permit, which onMerge, onRename and
						// onSkip release after handling the conflict.
						if (childTask.hasFailed()) {
							try {
								this.getSlotSemaphore().acquire();
							} catch (InterruptedException e) {
								Logger.getMobileLocation().errorWithException("upload-directory-task run", e);
							}
						}
					} else
						childTask.cancel();
				} else {
					UploadTask childTask = new UploadTask(this, fakeItem);
					this.getSubTasks().add(childTask);

					// A file is queued for upload only when a resolved parent exists; without one
					// it is cancelled.
					if (fakeParent != null)
						this.getMobileLocation().queueTask(childTask);
					else
						childTask.cancel();
				}
			}
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("upload-directory-task run | task cancelled");
			this.setItemStage(TaskStatus.CANCELLED, this.getItem());
		}
	}

	/**
	 * Blocks until the parent of the given item has been resolved and returns it.
	 * 
	 */
	MobileLocationItem awaitParentItem(final MobileLocationItem folderItem) {
		MobileLocationItem fakeParent = null;
		boolean foundParent = false;

		// Waits only while the parent id is missing as a key; a key holding null ends the wait at
		// once and returns null. An interrupted acquire is logged and the loop checks the map
		// again.
		while (!foundParent)
			if (!this.getResolvedItems().containsKey(folderItem.getParentId())) {
				try {
					this.getParentAvailable().acquire();
				} catch (InterruptedException e) {
					Logger.getMobileLocation().errorWithException("upload-directory-task get-current-parent-item", e);
				}
			} else {
				fakeParent = this.getResolvedItems().get(folderItem.getParentId());
				foundParent = true;
			}

		return fakeParent;
	}

	@Override
	public void restart() throws Exception {
		if (this.isIdle() || this.isRunning())
			throw new Exception("Task is already running.");

		// reset must come first so the map and semaphore are empty before init starts the runner
		// and run walks again.
		this.reset();
		this.init();
		this.run();
	}

	@Override
	public void onMerge(final CreateNewFolderTask task2) {
		MobileLocationItem existingChild = null;
		// The local parentFolder holds the cached parent of the conflicting folder.
		MobileLocationItem parentFolder = this.getFileCache().getItemById(task2.getMobileLocationItem().getParentId());

		for (MobileLocationItem child : this.getFileCache().getChildren(parentFolder))
			if (child.getDisplayName().equals(task2.getMobileLocationItem().getDisplayName())) {
				existingChild = child;
				break;
			}

		// Maps the conflicting folder to the existing child with the same display name, or to null
		// if the cache has none, then wakes any waiter.
		this.getResolvedItems().put(task2.getMobileLocationItem().getId(), existingChild);
		this.getParentAvailable().release();

		// Only a conflict on the root moves the displayed stage onto the existing folder.
		if (task2.getMobileLocationItem() == this.getItem()) {
			this.publishEvent(FolderChildrenEvent.of(this.getItem().getParentId()).setId(this.getItem()));
			this.setItemStage(TaskStatus.IDLE, existingChild);
			this.setItemStage(TaskStatus.RUNNING, existingChild);
		}
		// Releases the slot run is waiting on after the failed creation.
		this.getSlotSemaphore().release();
	}

	@Override
	public void onRename(final CreateNewFolderTask task2) {
		try {
			this.setItemStage(TaskStatus.CANCELLED, this.getItem());
			this.publishEvent(FolderChildrenEvent.of(this.getItem().getParentId()).setId(this.getItem()));

			// Creates the folder under the cached parent using the conflicting folder's display name, then gives
			// the folder task the name the server returned before restarting it.
			RemoteFolder remoteFolder = this.getMobileLocation()
					.createFolder(this.getFileCache().getItemById(task2.getMobileLocationItem().getParentId()),
							new RemoteFolder(task2.getMobileLocationItem().getDisplayName(), true), this.getCancellationToken());

			task2.getMobileLocationItem().setDisplayName(remoteFolder.getDisplayName());

			this.publishEvent(FolderChildrenEvent.of(this.getItem().getParentId()).setItem(this.getItem()));
			this.setItemStage(TaskStatus.RUNNING, this.getItem());
			task2.restart();
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("upload-directory-task resolve-error-with-rename | task cancelled");
			this.setItemStage(TaskStatus.CANCELLED, this.getItem());
		} catch (Exception e) {
			Logger.getMobileLocation().errorWithException("upload-directory-task resolve-error-with-rename | retry failed", e);
		}
		// Released after both success and failure, so run never stays blocked on this conflict.
		this.getSlotSemaphore().release();
	}

	@Override
	public void onOverwrite(final AbstractMobileLocationTask task) {
		MobileLocationItem itemToOverwrite = null;
		// The task must be an UploadTask; the casts throw otherwise.
		MobileLocationItem parent = this.getFileCache().getItemById(((UploadTask) task).getMobileLocationItem().getParentId());
		String childName = ((UploadTask) task).getMobileLocationItem().getDisplayName();

		try {
			// If the remote parent has a child of that name, it is looked up by display name in the
			// parent's listing from the storage (the cache holds the upload's own placeholder under
			// that name); otherwise the item is resolved by file name under the parent's storage
			// id. These lookups use a new CancelToken, so they are not stopped by cancelling this
			// task.
			if (this.getMobileLocation().hasChild(parent, new RemoteFolder(childName))) {
				for (MobileLocationItem child : this.getMobileLocation().listChildren(parent, CacheSource.REMOTE,
						this.getMobileLocation().getListingOptions(), new CancelToken()).blockingSingle())
					if (child.getDisplayName().equals(childName)) {
						itemToOverwrite = child;
						break;
					}
			} else
				itemToOverwrite = this.getMobileLocation().resolveItem(((UploadTask) task).getMobileLocationItem().getFileName(),
						parent.getStorageId(), new CancelToken());
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("upload-directory-task resolve-error-with-overwrite | task cancelled");
		}

		if (itemToOverwrite != null) {
			DeleteTask deleteTask = new DeleteTask(itemToOverwrite);
			deleteTask.run();

			// The upload is restarted only when the DeleteTask on the existing item has finished;
			// otherwise it stays in its failed state.
			if (deleteTask.isFinished())
				try {
					task.restart();
				} catch (Exception e) {
					Logger.getMobileLocation().errorWithException("upload-directory-task resolve-error-with-overwrite | retry failed", e);
				}
		} else {
			Logger.getMobileLocation().warn("upload-directory-task resolve-error-with-overwrite | could not find existing item");
			task.setItemStage(TaskStatus.FAILED_WITH_ERROR, ((UploadTask) task).getMobileLocationItem());
		}
	}

	@Override
	public void onSkip(final AbstractMobileLocationTask task2) {
		if (task2 instanceof CreateNewFolderTask) {
			if (((CreateNewFolderTask) task2).getMobileLocationItem() == this.getItem())
				this.publishEvent(FolderChildrenEvent.of(this.getItem().getParentId()).setId(this.getItem()));
			// Only a skipped folder creation holds the run loop on the slot semaphore, so only
			// that case releases a permit.
			this.getSlotSemaphore().release();
		}
		this.completeIfDone(this.getCurrentItem());
		this.handleFailedSubTask(this.getCurrentItem());
	}

	@Override
	public void onCompleted() {
		this.publishEvent(FolderChildrenEvent.of(this.getItem().getParentId()).setId(this.getItem()));
		// After completion the root is stored as cache-only and its parent listing is refreshed.
		this.getItem().setCacheOnly(true);
		this.getFileCache().storeItem(this.getItem());
	}

	@Override
	public void onTaskUpdated(final AbstractMobileLocationTask task2, final MobileLocationItem item) {
		if (!this.isCancelled())
			switch (task2.getCurrentStage()) {
			case FINISHED:
				if (task2 instanceof CreateNewFolderTask) {
					// The created folder is keyed by its own id. Because the walked item itself is
					// passed to the folder task, this id is the source folder's id, and the
					// placeholder is replaced.
					this.getResolvedItems().put(((CreateNewFolderTask) task2).getMobileLocationItem().getId(),
							((CreateNewFolderTask) task2).getMobileLocationItem());
					this.getParentAvailable().release();
				}
				this.completeIfDone(this.getCurrentItem());
				break;
			case CANCELLED:
				this.handleCancelledSubTask(this.getCurrentItem());
				this.completeIfDone(this.getCurrentItem());
				break;
			case FAILED_WITH_ERROR:
				// Failed subtasks are queued; conflicts come back through onMerge, onRename,
				// onOverwrite or onSkip.
				this.getSubTaskQueue().add(task2);
				break;
			case RUNNING:
				this.setItemStage(TaskStatus.RUNNING, this.getCurrentItem());
				break;
			default:
				break;
			}
	}

	@Override
	public boolean isStopped() {
		// Returns false only when the superclass is not stopped and the root item is non-null and
		// not valid; every other case counts as stopped.
		if (!super.isStopped() && this.getItem() != null && !this.getItem().isValid())
			return false;
		return true;
	}

	@Override
	public void reset() {
		super.reset();
		// A new semaphore drops permits left from the previous walk, which would otherwise let
		// awaitParentItem skip a wait.
		this.parentAvailable = new Semaphore(0);
		this.getResolvedItems().clear();
	}
}
