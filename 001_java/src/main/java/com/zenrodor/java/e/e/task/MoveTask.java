/*
 * Moves a single file or directory to a new parent inside the same mobile location in one
 * synchronous run. init stages both items as IDLE and announces the target under its new parent.
 * run checks that the target name is free in that parent and asks the storage to create the item
 * there, passing the source's storage ids. It then copies the returned metadata into the target
 * item and moves the cached entry from source to target. Every outcome ends with a stage set on
 * both items together; errors are first mapped to task error types and then handled.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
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
 * Defines the {@link AbstractMobileLocationTask} implementation for the move operation within one mobile location.
 */
@DatabaseTable(tableName = "Task_Move")
public class MoveTask extends AbstractMobileLocationTask implements Tagged, ItemPairTask {

    /**
     * The source item foreign key column name
     */
    public static final String sourceItemFkColumn = "source_mobile_location_item_fk";

    /**
     * The target item foreign key column name
     */
    public static final String targetItemFkColumn = "target_mobile_location_item_fk";

    /**
     * Stored as a foreign key to the item table; foreignAutoRefresh makes ORMLite load the full
     * item when the task row is queried.
     */
    @DatabaseField(columnName = MoveTask.sourceItemFkColumn, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem sourceItem;

    /**
     * Stored the same way as the source item, under its own column.
     */
    @DatabaseField(columnName = MoveTask.targetItemFkColumn, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem targetItem;

    @SuppressWarnings("unused")
    private MoveTask() {
    }

    /**
     * The task belongs to the target item's mobile location. Because init runs here, the target is
     * cached and announced as soon as the task is created.
     */
    public MoveTask(final MobileLocationItem sourceItem, final MobileLocationItem targetItem) {
        super(targetItem.getMobileLocation());

        this.sourceItem = sourceItem;
        this.targetItem = targetItem;

        this.init();
    }

    /**
     * Restores a stored task without calling init, so the IDLE stage and folder event are not
     * issued again until execute2 runs.
     */
    public static MoveTask fromRecord(final TaskRecord record) {
        final MoveTask task = new MoveTask();
        task.restoreState(record);
        task.sourceItem = record.getSourceItem();
        task.targetItem = record.getTargetItem();
        return task;
    }

    @Override
    public MobileLocationItem getFirstItem() {
        return this.sourceItem;
    }

    @Override
    public MobileLocationItem getSecondItem() {
        return this.targetItem;
    }

    @Override
    public void init() {
        // The target is saved to the file cache before the FolderChildrenEvent, so listeners on
        // its new parent can find the entry.
        this.getFileCache().save(this.getSecondItem());
        this.setItemsStage(TaskStatus.IDLE, this.getFirstItem(), this.getSecondItem());
        this.publishParentEvent(FolderChildrenEvent.of(getSecondItem().getParentId()).setItem(getSecondItem()));
    }

    @Override
    public void run() {
        try {
            // Checked before any stage change, so a task cancelled before it starts goes straight
            // to CANCELLED and is never shown as running.
            this.getCancellationToken().throwIfCancelled();

            this.setItemsStage(TaskStatus.RUNNING, this.getFirstItem(), this.getSecondItem());

            // When the storage has this capability and the app is not the free version, the run
            // stops here; the catch below turns the NotAuthenticatedException into a
            // NoInternetError.
            if (this.getSyncSettings().hasCapability(Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
                throw new NotAuthenticatedException();
            }

            final StorageItem item;

            if (this.getFirstItem().isDirectory()) {
                // Existence is checked by name in the target's parent. A match throws
                // TaskException, which becomes ItemAlreadyExistsError and leads to overwrite
                // resolution.
                if (this.getSyncSettings().directoryExists(this.getSecondItem().getParentStorageId(), this.getSecondItem().getFileName(), this.cancellationToken)) {
                    throw new TaskException("directory already exists");
                }

                // The first argument is null. The target's parent storage id is paired with the
                // source's own storage id and parent storage id; the file branch below passes the
                // same arguments.
                item = this.getSyncSettings().moveFolder(null, this.getSecondItem().getParentStorageId(), this.getFirstItem().getStorageId(), this.getFirstItem().getParentStorageId(), this.cancellationToken);
            } else {
                if (this.getSyncSettings().fileExists(this.getSecondItem().getParentStorageId(), this.getSecondItem().getFileName(), this.cancellationToken)) {
                    throw new TaskException("file already exists");
                }

                item = this.getSyncSettings().moveFile(null, this.getSecondItem().getParentStorageId(), this.getFirstItem().getStorageId(), this.getFirstItem().getParentStorageId(), this.cancellationToken);
            }

            // The placeholder flag is cleared, the favorite flag is copied from the source and a
            // ready event is published only when updateFrom reports a change.
            if (this.getSecondItem().updateFrom(item)) {
                this.getSecondItem().setPlaceholder(false);
                this.getSecondItem().setFavorite(this.getFirstItem().isFavorite());
                this.publishEvent(ItemReadyEvent.of(this.getSecondItem()).markReady());
            }

            // The cache move and the event on the source's old parent happen only after the
            // storage call succeeds, so a failure leaves the cached source in place.
            this.getFileCache().moveItem(this.getFirstItem(), this.getSecondItem());
            this.publishParentEvent(FolderChildrenEvent.of(this.getFirstItem().getParentId()).setId(this.getFirstItem()));
            this.setItemsStage(TaskStatus.FINISHED, this.getFirstItem(), this.getSecondItem());
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("move-task run | cancelled");
            this.setItemsStage(TaskStatus.CANCELLED, this.getFirstItem(), this.getSecondItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithException("move-task run", e);

            if (e instanceof NotAuthenticatedException) {
                this.setError(new NoInternetError());
            } else if (e instanceof TaskException) {
                this.setError(new ItemAlreadyExistsError());
            } else if (e instanceof StorageException) {
                this.setError(new StorageError((StorageException) e));
            } else {
                this.setError(new GeneralError());
            }

            if (this.getError() instanceof ItemAlreadyExistsError) {
                this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
                this.resolveOverwrite(true, this.getFirstItem(), this.getSecondItem());
            } else if ((this.getError() instanceof GeneralError) || (this.getError() instanceof StorageError)) {
                // handleError decides whether the failure stands; only when it returns true are
                // both items marked failed.
                if (this.handleError(true, this.getFirstItem(), this.getSecondItem())) {
                    this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
                }
            } else {
                this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
            }
        }
    }

    @Override
    public void execute2() throws Exception {
        // Only a task that is neither idle nor running can be executed again; reset and init
        // restore the IDLE staging before the new run.
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }

        this.reset();
        this.init();

        this.run();
    }

    @Override
    public boolean isStopped() {
        // A missing source or target item also counts as stopped.
        return super.isStopped()
                || (this.getFirstItem() == null) || this.getFirstItem().isValid()
                || (this.getSecondItem() == null) || this.getSecondItem().isValid();
    }
}
