/*
 * Copies a folder with everything below it inside one mobile location (MobileLocation.copyItem for
 * a folder). run takes a snapshot of the source tree and walks it parents first. Every folder gets a
 * CreateNewFolderTask under the copy of its parent, and every file gets a CopyTask into that copy,
 * run on the location's pool. The copy of the root is the target item. Created folders are recorded
 * in the resolved-items map under the id of the source folder they copy, so the walk can wait
 * (parent-available semaphore) for a parent before it copies the children. Conflicts and failures
 * of sub-tasks go through ParentedTask's runner. MoveDirectoryTask builds the move on this copy.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.e.options.CacheSource;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.persist.RemoteFolder;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.task2.TaskListener;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.e.e.task.DeleteTask;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.walk.walker.FileSnapshot;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

@DatabaseTable(tableName = "Task_Copy_Directory")
public class CopyDirectoryTask extends ParentedTask implements TaskListener, SourceTargetTask {

	public static final String ROOT_SOURCE_COLUMN = "root_source_mobile_location_item_fk";
	public static final String ROOT_TARGET_COLUMN = "root_target_mobile_location_item_fk";

	@DatabaseField(columnName = ROOT_SOURCE_COLUMN, foreign = true, foreignAutoRefresh = true)
	protected MobileLocationItem sourceItem;

	@DatabaseField(columnName = ROOT_TARGET_COLUMN, foreign = true, foreignAutoRefresh = true)
	protected MobileLocationItem targetItem;

	/**
	 * Released whenever a folder copy is recorded in the resolved items.
	 */
	private Semaphore parentAvailable = new Semaphore(0);

	/**
	 * Id of each folder copy (as the CreateNewFolderTask gets it) to the id of its source folder.
	 */
	private Map<String, String> idMap = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Id of each source folder to its copy; null while the copy is not made or was skipped.
	 */
	private Map<String, MobileLocationItem> resolvedItems = Collections.synchronizedMap(new HashMap<String, MobileLocationItem>());

	protected CopyDirectoryTask() {
	}

	public CopyDirectoryTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
		super(targetItem.getMobileLocation());
		this.sourceItem = sourceItem;
		this.targetItem = targetItem;

		// subclasses call init themselves once their own fields are set
		if (this.isExactClass(CopyDirectoryTask.class)) {
			this.init();
		}
	}

	/**
	 * Rebuilds a stored task; init is not called.
	 */
	public static CopyDirectoryTask fromRecord(TaskRecord record) {
		CopyDirectoryTask task = new CopyDirectoryTask();
		task.restoreState(record);
		task.sourceItem = record.getSourceItem();
		task.targetItem = record.getTargetItem();
		return task;
	}

	@Override
	public MobileLocationItem getSourceItem() {
		return this.sourceItem;
	}

	@Override
	public MobileLocationItem getTargetItem() {
		return this.targetItem;
	}

	Map<String, String> getIdMap() {
		return this.idMap;
	}

	Map<String, MobileLocationItem> getResolvedItems() {
		return this.resolvedItems;
	}

	Semaphore getParentAvailable() {
		return this.parentAvailable;
	}

	/**
	 * The folder that stands for the target now: the copy of the root once it is made (or the
	 * existing folder it was merged into), the target item before.
	 */
	MobileLocationItem getOtherItem() {
		MobileLocationItem copy = this.getResolvedItems().get(this.getSourceItem().getId());
		return copy != null ? copy : this.getTargetItem();
	}

	@Override
	public void init() {
		this.getFileCache().storeItem(this.getTargetItem());
		this.setItemsStage(TaskStatus.IDLE, this.getSourceItem(), this.getTargetItem());
		// the copy appears in its parent's listing at once
		this.publishEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setItem(this.getTargetItem()));
		this.startRunner();
	}

	@Override
	public void run() {
		this.setItemsStage(TaskStatus.RUNNING, this.getSourceItem(), this.getTargetItem());

		try {
			this.walker = new FileSnapshot(this.getMobileLocation(), this.getSourceItem(), this.getCancellationToken());
		} catch (Exception e) {
			Logger.getMobileLocation().errorWithException("copy-directory-task run | could not create snapshot", e);
			this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getSourceItem(), this.getTargetItem());
			return;
		}

		try {
			for (MobileLocationItem item : this.getWalker().getItems()) {
				this.getCancellationToken().throwIfCancelled();

				// The snapshot lists the root first: its copy is the target item itself.
				MobileLocationItem parentCopy = null;
				MobileLocationItem copy = this.getTargetItem();
				if (!this.getResolvedItems().isEmpty()) {
					parentCopy = this.awaitParentItem(item);
					copy = new MobileLocationItem(this.getMobileLocation(), parentCopy != null ? parentCopy.getStorageId() : null,
							parentCopy != null ? parentCopy.getId() : null, item.getDisplayName(), item.getDisplayFileSize(),
							item.isEncrypted(), item.isDirectory());
					copy.setFileName(item.getFileName());
				}

				if (item.isDirectory()) {
					this.getIdMap().put(copy.getId(), item.getId());
					this.getResolvedItems().put(item.getId(), null);
					CreateNewFolderTask childTask = new CreateNewFolderTask(copy, this);
					this.getSubTasks().add(childTask);

					// a folder whose parent copy was skipped is skipped as well
					if (copy != this.getTargetItem() && parentCopy == null) {
						childTask.cancel();
						childTask.setItemStage(TaskStatus.CANCELLED, copy);
					} else {
						childTask.run();
						// a failed creation waits until onMerge, onRename or onSkip has handled it
						if (childTask.hasFailed()) {
							try {
								this.getSlotSemaphore().acquire();
							} catch (InterruptedException e) {
								Logger.getMobileLocation().errorWithException("copy-directory-task run", e);
							}
						}
					}
				} else {
					copy.setFileSize(item.getFileSize());
					copy.setHeader(item.getHeaderString(), item.getHeaderHash());
					CopyTask childTask = new CopyTask(this, item, copy);
					this.getSubTasks().add(childTask);

					if (parentCopy != null) {
						this.getMobileLocation().queueTask(childTask);
					} else {
						childTask.cancel();
						childTask.setItemsStage(TaskStatus.CANCELLED, item, copy);
					}
				}
			}
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("copy-directory-task run | task cancelled");
			this.setItemsStage(TaskStatus.CANCELLED, this.getSourceItem(), this.getOtherItem());
		}
	}

	/**
	 * Blocks until the copy of the item's parent folder is recorded and returns it; null when that
	 * folder was skipped. The walk lists parents first and waits on each failed folder until it is
	 * decided, so the entry is normally there already.
	 */
	MobileLocationItem awaitParentItem(MobileLocationItem item) {
		while (!this.getResolvedItems().containsKey(item.getParentId())) {
			try {
				this.getParentAvailable().acquire();
			} catch (InterruptedException e) {
				Logger.getMobileLocation().errorWithException("copy-directory-task await-parent-item", e);
			}
		}
		return this.getResolvedItems().get(item.getParentId());
	}

	@Override
	public void restart() throws Exception {
		if (this.isIdle() || this.isRunning()) {
			throw new Exception("Task is already running.");
		}

		this.reset();
		this.init();
		this.run();
	}

	/**
	 * The copy of a folder is merged into the folder of that name that already stands there.
	 */
	@Override
	public void onMerge(CreateNewFolderTask createFolderTask) {
		MobileLocationItem folder = createFolderTask.getMobileLocationItem();
		MobileLocationItem existing = null;
		MobileLocationItem parent = this.getFileCache().getItemById(folder.getParentId());
		for (MobileLocationItem child : this.getFileCache().getChildren(parent)) {
			if (child.getDisplayName().equals(folder.getDisplayName())) {
				existing = child;
				break;
			}
		}

		this.getResolvedItems().put(this.getIdMap().get(folder.getId()), existing);
		this.getParentAvailable().release();

		if (folder == this.getTargetItem()) {
			this.publishEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setId(this.getTargetItem()));
			if (existing != null) {
				this.setItemStage(TaskStatus.IDLE, existing);
				this.setItemStage(TaskStatus.RUNNING, existing);
			}
		}
		this.getSlotSemaphore().release();
	}

	/**
	 * The copy of the root is made under a free name instead.
	 */
	@Override
	public void onRename(CreateNewFolderTask createFolderTask) {
		try {
			this.setItemStage(TaskStatus.CANCELLED, this.getTargetItem());
			this.publishEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setId(this.getTargetItem()));

			RemoteFolder freeName = this.getMobileLocation().createFolder(this.getFileCache().getItemById(this.getTargetItem().getParentId()),
					new RemoteFolder(this.getTargetItem().getDisplayName(), true), this.getCancellationToken());
			createFolderTask.getMobileLocationItem().setDisplayName(freeName.getDisplayName());

			this.publishEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setItem(this.getTargetItem()));
			this.setItemStage(TaskStatus.RUNNING, this.getTargetItem());
			createFolderTask.restart();
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("copy-directory-task resolve-error-with-rename | task cancelled");
			this.setItemsStage(TaskStatus.CANCELLED, this.getSourceItem(), this.getTargetItem());
		} catch (Exception e) {
			Logger.getMobileLocation().errorWithException("copy-directory-task resolve-error-with-rename | retry failed", e);
		}
		this.getSlotSemaphore().release();
	}

	/**
	 * The file that stands at the copy's place is deleted and the copy made again.
	 */
	@Override
	public void onOverwrite(AbstractMobileLocationTask subTask) {
		MobileLocationItem copy = ((CopyTask) subTask).getSecondItem();
		MobileLocationItem parent = this.getFileCache().getItemById(copy.getParentId());
		MobileLocationItem existing = null;

		try {
			if (this.getMobileLocation().hasChild(parent, new RemoteFolder(copy.getDisplayName()))) {
				// listed from the storage: the cache holds the copy's own placeholder under that name,
				// and the existing file only if the folder was listed before
				for (MobileLocationItem child : this.getMobileLocation().listChildren(parent, CacheSource.REMOTE,
						this.getMobileLocation().getListingOptions(), new CancelToken()).blockingSingle()) {
					if (child.getDisplayName().equals(copy.getDisplayName())) {
						existing = child;
						break;
					}
				}
			} else {
				existing = this.getMobileLocation().resolveItem(copy.getFileName(), parent.getStorageId(), new CancelToken());
			}
		} catch (CancelledException e) {
			Logger.getMobileLocation().info("copy-directory-task resolve-error-with-overwrite | task cancelled");
		}

		if (existing != null) {
			DeleteTask deleteTask = new DeleteTask(existing);
			deleteTask.run();
			if (deleteTask.isFinished()) {
				try {
					subTask.restart();
				} catch (Exception e) {
					Logger.getMobileLocation().errorWithException("copy-directory-task resolve-error-with-overwrite | retry failed", e);
				}
			}
		} else {
			Logger.getMobileLocation().warn("copy-directory-task resolve-error-with-overwrite | could not find existing item");
			subTask.setItemsStage(TaskStatus.FAILED_WITH_ERROR, ((CopyTask) subTask).getFirstItem(), copy);
		}
	}

	@Override
	public void onSkip(AbstractMobileLocationTask task) {
		if (task instanceof CreateNewFolderTask) {
			MobileLocationItem folder = ((CreateNewFolderTask) task).getMobileLocationItem();
			// a skipped folder stays without copy, and so does everything below it
			this.getResolvedItems().put(this.getIdMap().get(folder.getId()), null);
			this.getParentAvailable().release();
			if (folder == this.getTargetItem()) {
				this.publishEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setId(this.getTargetItem()));
			}
			this.getSlotSemaphore().release();
		}
		this.completeIfDone(this.getSourceItem(), this.getOtherItem());
		this.handleFailedSubTask(this.getSourceItem(), this.getOtherItem());
	}

	/**
	 * A cancelled or failed copy takes the placeholder of the target out of the listing.
	 */
	@Override
	public void onCompleted() {
		this.publishEvent(FolderChildrenEvent.of(this.getTargetItem().getParentId()).setId(this.getTargetItem()));
		this.getTargetItem().setCacheOnly(true);
		this.getFileCache().storeItem(this.getTargetItem());
	}

	@Override
	public void onTaskUpdated(AbstractMobileLocationTask task2, MobileLocationItem item) {
		if (this.isCancelled()) {
			return;
		}
		switch (task2.getCurrentStage()) {
			case FINISHED:
				if (task2 instanceof CreateNewFolderTask) {
					MobileLocationItem folder = ((CreateNewFolderTask) task2).getMobileLocationItem();
					this.getResolvedItems().put(this.getIdMap().get(folder.getId()), folder);
					this.getParentAvailable().release();
				}
				this.completeIfDone(this.getSourceItem(), this.getOtherItem());
				break;
			case CANCELLED:
				this.handleCancelledSubTask(this.getSourceItem(), this.getOtherItem());
				this.completeIfDone(this.getSourceItem(), this.getOtherItem());
				break;
			case FAILED_WITH_ERROR:
				// failed sub-tasks go to the runner, which asks what to do with them
				if (task2 instanceof CopyTask && ((CopyTask) task2).getSecondItem().equals(item) || task2 instanceof CreateNewFolderTask) {
					this.getSubTaskQueue().add(task2);
				}
				break;
			case RUNNING:
				this.setItemsStage(TaskStatus.RUNNING, this.getSourceItem(), this.getOtherItem());
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isStopped() {
		return super.isStopped() || this.getSourceItem() == null || this.getSourceItem().isInvalid()
				|| this.getTargetItem() == null || this.getTargetItem().isInvalid();
	}

	@Override
	public void reset() {
		super.reset();
		this.parentAvailable = new Semaphore(0);
		this.getIdMap().clear();
		this.getResolvedItems().clear();
	}
}
