/*
 * Copies a folder tree item by item on a mobile location. run takes a Snapshot of the source,
 * recreates each folder with a CreateFolderTask run directly on the calling thread, and hands each
 * file to a CopyFileTask queued on the location. Subtasks report back through accept and through
 * the conflict callbacks merge, rename, overwrite and skip. Two synchronized maps and two
 * semaphores join these paths: resolvedItems and idMapping track which target folder belongs to
 * which source folder. parentSemaphore wakes the loop when a folder resolves, and the task
 * semaphore holds it while a failed folder awaits a decision.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.location.FileItem;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.mobilelocation.Snapshot;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.zenrodor.java.mobilelocation.task.file.CopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CreateFolderTask;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

@DatabaseTable(tableName = "Task_Copy_Directory")
public class CopyDirectoryTask extends AbstractBulkTask implements ChildCallback, TransferItemPair {

    public static final String ROOT_SOURCE_COLUMN = "root_source_mobile_location_item_fk";
    public static final String ROOT_TARGET_COLUMN = "root_target_mobile_location_item_fk";

    /**
     * The root source and target are stored as foreign keys and reloaded together with the task
     * row, so a restored task gets both back through create.
     */
    @DatabaseField(columnName = ROOT_SOURCE_COLUMN, foreign = true, foreignAutoRefresh = true)
    protected MobileLocationItem sourceItem;

    @DatabaseField(columnName = ROOT_TARGET_COLUMN, foreign = true, foreignAutoRefresh = true)
    protected MobileLocationItem targetItem;

    /**
     * Starts with zero permits, so every acquire blocks until a folder is resolved or the task is
     * cancelled; permits from earlier releases can pile up, which is why waiters re-check their
     * condition in a loop.
     */
    protected Semaphore parentSemaphore = new Semaphore(0);
    /**
     * Maps the id of each new target folder item to the id of the source folder it copies, so a
     * finished or merged CreateFolderTask can be traced back to its source folder.
     */
    private Map<String, String> idMapping = Collections.synchronizedMap(new HashMap<>());
    /**
     * Keyed by source folder id; a key with a null value marks a folder whose copy is still
     * pending, and a non-null value is the target folder that its children are placed under.
     */
    private Map<String, MobileLocationItem> resolvedItems = Collections.synchronizedMap(new HashMap<>());

    protected CopyDirectoryTask() {}

    public CopyDirectoryTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(sourceItem.getMobileLocation());
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;

        if (isSameClass(CopyDirectoryTask.class)) {
            init();
        }
    }

    /**
     * Rebuilds a stored task without calling init, so no state is published and no runner is
     * started until doRun is called.
     */
    public static CopyDirectoryTask create(DatabaseTaskHolder state) {
        CopyDirectoryTask task = new CopyDirectoryTask();
        task.restoreState(state);
        task.sourceItem = state.getStoredSourceItem();
        task.targetItem = state.getStoredTargetItem();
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

    public Map<String, String> getIdMapping() {
        return this.idMapping;
    }

    public Map<String, MobileLocationItem> getResolvedItems() {
        return this.resolvedItems;
    }

    public Semaphore getParentSemaphore() {
        return this.parentSemaphore;
    }

    /**
     * Returns the folder made for the root source once it is resolved; before that, or if the
     * entry is still null, it falls back to the target item passed in.
     */
    public MobileLocationItem getCurrentTarget() {
        if (this.getResolvedItems().isEmpty()) {
            return this.getTargetItem();
        }

        MobileLocationItem remoteItem = this.getResolvedItems().get(this.getSourceItem().getId());
        if (remoteItem != null) {
            return remoteItem;
        }

        return this.getTargetItem();
    }

    @Override
    public void init() {
        // The target is saved before any state change or event so that listeners of the parent
        // folder can find it.
        this.getItemRepository().saveItem(this.getTargetItem());
        this.setItemsState(TaskState.IDLE, this.getSourceItem(), this.getTargetItem());
        publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItem(this.getTargetItem()));

        this.startRunner();
    }

    @Override
    public void run() {
        this.setItemsState(TaskState.RUNNING, this.getSourceItem(), this.getTargetItem());

        try {
            // A failed snapshot ends the run at once with both root items marked as failed, before
            // any subtask exists.
            this.config = new Snapshot(this.getMobileLocation(), this.getSourceItem(), this.getCancellationToken());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("copy-directory-task run | could not create snapshot", e);
            this.setItemsState(TaskState.FAILED_WITH_ERROR, this.getSourceItem(), this.getTargetItem());
            return;
        }

        MobileLocationItem newItem;
        MobileLocationItem parentItem;
        MobileLocationItem fileItem;
        try {
            List<MobileLocationItem> list = this.getConfig().getItems();
            for (MobileLocationItem item : list) {
                this.getCancellationToken().throwIfCancelled();

                newItem = item;
                parentItem = null;
                // An empty resolvedItems means this is the first item, which is treated as the
                // root and mapped onto the target item itself; every later item must come after
                // its parent folder in the list, or getCurrentParentItem waits until cancel.
                if (!this.getResolvedItems().isEmpty()) {
                    parentItem = this.getCurrentParentItem(item);
                    if (parentItem != null) {
                        // The copy is placed under the resolved target parent by its remote id and
                        // id, keeping the source name, size, encryption flag, directory flag and
                        // file name.
                        newItem = new MobileLocationItem(this.getMobileLocation(), parentItem.getRemoteId(), parentItem.getId(),
                                                         item.getDisplayName(), item.getSize(), item.isEncrypted(),
                                                         item.isDirectory());
                        newItem.setFileName(item.getFileName());
                    }
                } else {
                    newItem = this.getTargetItem();
                }

                if (newItem.isDirectory()) {
                    // Example: for source folder A copied to new item A', idMapping gets A'.id ->
                    // A.id and resolvedItems gets A.id -> null until the folder exists.
                    this.getIdMapping().put(newItem.getId(), item.getId());
                    this.getResolvedItems().put(item.getId(), null);
                    CreateFolderTask subTask = new CreateFolderTask(newItem, this);
                    this.getSubTasks().add(subTask);
                    // A null parentItem with a known parent id means the parent lookup gave up
                    // through cancel or interrupt, so the folder is cancelled instead of created.
                    if (this.getResolvedItems().containsKey(item.getParentId()) && parentItem == null) {
                        subTask.cancel();
                    } else {
                        subTask.run();
                        if (subTask.isFailedWithError()) {
                            // wait until the folder error has been resolved
                            try {
                                // Blocks the loop until merge, rename or skip releases the task
                                // semaphore; without this, children of the failed folder would be
                                // handled before it is settled.
                                this.getTaskSemaphore().acquire();
                            } catch (InterruptedException e) {
                                Logger.getMobileLocation().errorWithThrowable("copy-directory-task run", e);
                            }
                        }
                    }
                } else {
                    fileItem = new MobileLocationItem(this.getMobileLocation(), newItem.getParentRemoteId(), newItem.getParentId(),
                                                      newItem.getDisplayName(), newItem.getSize(), newItem.isEncrypted(),
                                                      newItem.isDirectory());
                    fileItem.setFileName(newItem.getFileName());
                    // File copies run through the location's queue, so the loop does not wait for
                    // them; a file with no resolved parent is cancelled instead.
                    CopyFileTask subTask = new CopyFileTask(this, item, fileItem);
                    this.getSubTasks().add(subTask);
                    if (parentItem != null) {
                        this.getMobileLocation().enqueue(subTask);
                    } else {
                        subTask.cancel();
                    }
                }
            }
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("copy-directory-task run | task cancelled");
            this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getCurrentTarget());
        }
    }

    // Blocks until the copied parent folder of the given item is known.
    public MobileLocationItem getCurrentParentItem(MobileLocationItem item) {
        // Loops because one permit can come from any folder being resolved; each wake re-checks
        // whether this item's parent now has a non-null target.
        MobileLocationItem parent = null;
        boolean success = false;
        while (!success && !this.isCancelled()) {
            if (this.getResolvedItems().containsKey(item.getParentId()) &&
                this.getResolvedItems().get(item.getParentId()) != null) {
                parent = this.getResolvedItems().get(item.getParentId());
                success = true;
            } else {
                try {
                    this.getParentSemaphore().acquire();
                } catch (InterruptedException e) {
                    Logger.getMobileLocation().errorWithThrowable("copy-directory-task get-current-parent-item", e);
                    // Restores the interrupt flag and leaves the loop with a null result, which
                    // run treats like an unresolved parent.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        return parent;
    }

    @Override
    public void cancel() {
        super.cancel();
        // The extra permit wakes a run loop waiting in getCurrentParentItem so it sees isCancelled
        // and stops.
        this.getParentSemaphore().release();
    }

    @Override
    public void doRun() throws Exception {
        // Only a task that is neither idle nor running may restart; reset clears the maps and
        // semaphore before init and run begin again.
        if (!this.isIdle() && !this.isRunning()) {
            this.reset();
            this.init();
            this.run();
        } else {
            throw new Exception("Task is already running.");
        }
    }

    @Override
    public void merge(CreateFolderTask subTask) {
        // The existing folder is found by display name among the children of the conflicting
        // folder's parent in the item repository; if no name matches, null is stored and children
        // of that source folder keep waiting.
        MobileLocationItem destinationFolderItem =
            this.getItemRepository().getItemById(subTask.getItem().getParentId());
        MobileLocationItem destinationFolder = null;

        for (MobileLocationItem item : this.getItemRepository().getChildren(destinationFolderItem)) {
            if (item.getDisplayName().equals(subTask.getItem().getDisplayName())) {
                destinationFolder = item;
                break;
            }
        }

        // idMapping turns the subtask item's id back into the source folder id, so the existing
        // folder becomes the parent for that source folder's children.
        this.getResolvedItems().put(this.getIdMapping().get(subTask.getItem().getId()), destinationFolder);
        this.getParentSemaphore().release();
        // For the root folder, the published event and the IDLE then RUNNING states move onto the
        // existing folder that is being merged into.
        if (subTask.getItem() == this.getTargetItem()) {
            publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(getTargetItem()));
            this.setItemState(TaskState.IDLE, destinationFolder);
            this.setItemState(TaskState.RUNNING, destinationFolder);
        }
        this.getTaskSemaphore().release();
    }

    @Override
    public void rename(CreateFolderTask subTask) {
        try {
            // The unique name is worked out from the root target's name under its parent, then
            // given to the subtask item before the subtask runs again.
            this.setItemState(TaskState.CANCELLED, this.getTargetItem());
            publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(getTargetItem()));
            MobileLocationItem parentItem = this.getItemRepository().getItemById(this.getTargetItem().getParentId());
            FileItem fileItem =
                this.getMobileLocation()
                    .getUniqueFileItem(parentItem, new FileItem(this.getTargetItem().getDisplayName(), true),
                       this.getCancellationToken());
            subTask.getItem().setDisplayName(fileItem.getDisplayName());
            publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItem(this.getTargetItem()));
            this.setItemState(TaskState.RUNNING, this.getTargetItem());
            subTask.doRun();
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("copy-directory-task resolve-error-with-rename | task cancelled");
            this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("copy-directory-task resolve-error-with-rename", e);
        }

        // Released after both success and caught failures, so the run loop waiting on the failed
        // folder always goes on.
        this.getTaskSemaphore().release();
    }

    @Override
    public void overwrite(AbstractMobileLocationTask subTask) {
        // Only valid for CopyFileTask subtasks, since the stored target is read through a cast.
        MobileLocationItem destinationFolderItem =
            this.getItemRepository().getItemById(((CopyFileTask) subTask).getStoredTargetItem().getParentId());
        MobileLocationItem destinationFile = null;
        String fileName = ((CopyFileTask) subTask).getStoredTargetItem().getDisplayName();

        try {
            // A file known to the location is matched by display name among repository children;
            // otherwise it is searched for remotely by its file name within the folder's remote
            // id.
            if (this.getMobileLocation().exists(destinationFolderItem, new FileItem(fileName))) {
                for (MobileLocationItem item : this.getItemRepository().getChildren(destinationFolderItem)) {
                    if (item.getDisplayName().equals(fileName)) {
                        destinationFile = item;
                        break;
                    }
                }
            } else {
                destinationFile =
                    this.getMobileLocation().findItemByFileName(((CopyFileTask) subTask).getStoredTargetItem().getFileName(),
                                               destinationFolderItem.getRemoteId(), this.getCancellationToken());
            }
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("copy-directory-task resolve-error-with-overwrite | task cancelled");
        }

        // The file copy is retried only when the overwrite finishes; a missing target, including
        // one left unfound by cancellation, marks the subtask failed.
        if (destinationFile != null) {
            OverwriteTask overwriteDirectoryTask = new OverwriteTask(destinationFile);
            overwriteDirectoryTask.run();
            if (overwriteDirectoryTask.isFinished()) {
                try {
                    subTask.doRun();
                } catch (Exception e) {
                    Logger.getMobileLocation().errorWithThrowable("copy-directory-task resolve-error-with-overwrite",
                                                                  e);
                }
            }
        } else {
            Logger.getMobileLocation()
                .warn("copy-directory-task resolve-error-with-overwrite | could not find existing item");
            subTask.setItemsState(TaskState.FAILED_WITH_ERROR, ((CopyFileTask) subTask).getStoredSourceItem(),
                                  ((CopyFileTask) subTask).getStoredTargetItem());
        }
    }

    @Override
    public void skip(AbstractMobileLocationTask subTask) {
        // Only folder conflicts release the task semaphore, since run waits only on failed
        // folders; file copies run from the queue.
        if (subTask instanceof CreateFolderTask) {
            if (((CreateFolderTask) subTask).getItem() == this.getTargetItem()) {
                publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(getTargetItem()));
            }
            this.getTaskSemaphore().release();
        }

        this.tryFinish(this.getSourceItem(), this.getCurrentTarget());
        this.checkFailed(this.getSourceItem(), this.getCurrentTarget());
    }

    @Override
    public void cleanup() {
        // Marks the root target deleted and saves it, after telling listeners of its parent
        // folder.
        publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(getTargetItem()));
        this.getTargetItem().setDeleted(true);
        this.getItemRepository().saveItem(this.getTargetItem());
    }

    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem item) {
        // Reports arriving after cancel are ignored, so a cancelled copy keeps its CANCELLED
        // state.
        if (!this.isCancelled()) {
            switch (subTask.getState()) {
                case FINISHED:
                    if (subTask instanceof CreateFolderTask) {
                        // The root entry alone gives a size of one, so the first finished folder
                        // is stored under the root source id; later folders are keyed through
                        // idMapping, for example A'.id -> A.id.
                        if (this.getResolvedItems().size() <= 1) {
                            this.getResolvedItems().put(this.getSourceItem().getId(), ((CreateFolderTask) subTask)
                                .getItem());
                        } else {
                            String key = this.getIdMapping().get(((CreateFolderTask) subTask).getItem().getId());
                            this.getResolvedItems().put(key, ((CreateFolderTask) subTask).getItem());
                        }
                        // Wakes a loop blocked in getCurrentParentItem now that a parent may be
                        // available.
                        this.getParentSemaphore().release();
                    }
                    this.tryFinish(this.getSourceItem(), this.getCurrentTarget());
                    break;
                case CANCELLED:
                    this.checkCancelled(this.getSourceItem(), this.getCurrentTarget());
                    this.tryFinish(this.getSourceItem(), this.getCurrentTarget());
                    break;
                case FAILED_WITH_ERROR:
                    // A failed file copy is queued for a decision only when its own stored target
                    // is the reported item; every failed folder is queued.
                    if ((subTask instanceof CopyFileTask &&
                         ((CopyFileTask) subTask).getStoredTargetItem().equals(item)) ||
                        subTask instanceof CreateFolderTask) {
                        this.getPendingTasks().add(subTask);
                    }
                    break;
                case RUNNING:
                    this.setItemsState(TaskState.RUNNING, this.getSourceItem(), this.getCurrentTarget());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isCompleted() {
        // Also counts as completed when either root item is missing or already completed.
        return super.isCompleted() ||
               this.getSourceItem() == null || this.getSourceItem().isCompleted() ||
               this.getTargetItem() == null || this.getTargetItem().isCompleted();
    }

    @Override
    public void reset() {
        super.reset();
        // A new semaphore drops permits left over from an earlier run, so a restarted loop cannot
        // wake on stale releases.
        this.parentSemaphore = new Semaphore(0);
        this.getIdMapping().clear();
        this.getResolvedItems().clear();
    }

    /**
     * Same as getSourceItem, and getTargetFolder below is the same as getTargetItem.
     */
    public MobileLocationItem getSourceFolder() {
        return this.getSourceItem();
    }

    public MobileLocationItem getTargetFolder() {
        return this.getTargetItem();
    }
}
