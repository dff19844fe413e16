/*
 * Renames a file or directory in place within one mobile location. run first caches the target and
 * tells the parent folder that the target replaces the source. It then computes the storage name,
 * encrypting it through local storage when the source is encrypted, and checks that no item with
 * that name exists. Finally it renames remotely and moves the cached entry onto the target. On
 * cancellation or error the target is kept only as a cache-only entry; on error the folder is also
 * told to show the source again in place of the target.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.filename.CipherException;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.mobile.task.Task2;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.AccessDeniedError;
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
 * Defines the {@link com.zenrodor.java.mobile.AbstractMobileLocationTask} implementation for the rename operation within one mobile location.
 */
@DatabaseTable(tableName = "Task_Rename")
public class RenameTask extends com.zenrodor.java.mobile.AbstractMobileLocationTask implements ProgressListener, Tagged, ItemPairTask {

    /**
     * The source item foreign key column name
     */
    public static final String sourceItemFkColumn = "source_mobile_location_item_fk";

    /**
     * The target item foreign key column name
     */
    public static final String targetItemFkColumn = "target_mobile_location_item_fk";

    /**
     * Stored as a foreign key; foreignAutoRefresh loads the full item when the task row is
     * queried.
     */
    @DatabaseField(columnName = RenameTask.sourceItemFkColumn, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem sourceItem;

    @DatabaseField(columnName = RenameTask.targetItemFkColumn, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem targetItem;

    @SuppressWarnings("unused")
    private RenameTask() {
    }

    /**
     * Tasks created through this constructor have no parent task.
     */
    public RenameTask(final MobileLocationItem sourceItem, final MobileLocationItem targetItem) {
        this(null, sourceItem, targetItem);
    }

    private RenameTask(final Task2 parentTask, final MobileLocationItem sourceItem, final MobileLocationItem targetItem) {
        // The mobile location comes from the target. init only stages both items IDLE; the target
        // is cached later, in run.
        super(targetItem.getMobileLocation(), parentTask);

        this.sourceItem = sourceItem;
        this.targetItem = targetItem;

        this.init();
    }

    /**
     * Restores a stored task without running init, so items are staged again only when execute2
     * runs.
     */
    public static RenameTask fromRecord(final TaskRecord record) {
        final RenameTask task = new RenameTask();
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
        this.setItemsStage(TaskStatus.IDLE, this.getFirstItem(), this.getSecondItem());
    }

    @Override
    public void run() {
        try {
            this.getCancellationToken().throwIfCancelled();

            // The target is saved and shown in the folder in place of the source before the remote
            // rename, so the new name appears at once; the error path sends the reverse event.
            this.getFileCache().save(this.getSecondItem());
            this.publishParentEvent(FolderChildrenEvent.of(this.getFirstItem().getParentId())
                    .setItem(this.getSecondItem())
                    .setId(this.getFirstItem()));

            // Only the target item is set to RUNNING here.
            this.setItemStage(TaskStatus.RUNNING, this.getSecondItem());

            final String name;
            if (this.getFirstItem().isEncrypted()) {
                // For an encrypted source, the display name chosen for the target is encrypted
                // against the source item, and the encrypted form is what the storage sees. A
                // CipherException raised here becomes AccessDeniedError.
                name = this.getItemManager().encryptName(this.getFirstItem(), this.getSecondItem().getDisplayName());
            } else {
                name = this.getSecondItem().getDisplayName();
            }

            if (this.getSyncSettings().hasCapability(Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
                throw new NotAuthenticatedException();
            }

            // The existence check uses the computed storage name. Which check runs depends on the
            // target's directory flag, while the rename call below depends on the source's flag.
            if (this.getSecondItem().isDirectory() && this.getSyncSettings().directoryExists(this.getSecondItem().getParentStorageId(), name, this.cancellationToken)) {
                throw new TaskException("directory already exists");
            }

            if (!this.getSecondItem().isDirectory() && this.getSyncSettings().fileExists(this.getSecondItem().getParentStorageId(), name, this.cancellationToken)) {
                throw new TaskException("file already exists");
            }

            // Checked again just before the rename, so a cancel during the existence checks stops
            // before the storage is changed.
            this.getCancellationToken().throwIfCancelled();

            final StorageItem item;

            if (this.getFirstItem().isDirectory()) {
                item = this.getSyncSettings().renameDirectory(this.getFirstItem().getStorageId(), this.getFirstItem().getParentStorageId(), name, this.cancellationToken);
            } else {
                item = this.getSyncSettings().renameFile(this.getFirstItem().getStorageId(), this.getFirstItem().getParentStorageId(), name, this.cancellationToken);
            }

            // The storage name is set on the target before updateFrom merges in the metadata
            // returned by the rename.
            this.getSecondItem().setFileName(name);

            if (this.getSecondItem().updateFrom(item)) {
                this.getSecondItem().setPlaceholder(false);
                this.getSecondItem().setFavorite(this.getFirstItem().isFavorite());
                this.publishEvent(ItemReadyEvent.of(this.getSecondItem()).markReady());
            }

            this.getFileCache().moveItem(this.getFirstItem(), this.getSecondItem());
            this.setItemsStage(TaskStatus.FINISHED, this.getFirstItem(), this.getSecondItem());
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("rename-task run | cancelled");
            // A cancelled rename leaves the target as a cache-only entry, saved so the flag
            // persists.
            this.getSecondItem().setCacheOnly(true);
            this.getFileCache().save(this.getSecondItem());
            this.setItemsStage(TaskStatus.CANCELLED, this.getFirstItem(), this.getSecondItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithException("rename-task run", e);

            // Mapping order: CipherException to AccessDeniedError, NotAuthenticatedException to
            // NoInternetError, TaskException to ItemAlreadyExistsError, StorageException to
            // StorageError, anything else to GeneralError.
            if (e instanceof CipherException) {
                this.setError(new AccessDeniedError());
            } else if (e instanceof NotAuthenticatedException) {
                this.setError(new NoInternetError());
            } else if (e instanceof TaskException) {
                this.setError(new ItemAlreadyExistsError());
            } else if (e instanceof StorageException) {
                this.setError(new StorageError((StorageException) e));
            } else {
                this.setError(new GeneralError());
            }

            // The target is marked cache-only before handling, as in the cancel path.
            this.getSecondItem().setCacheOnly(true);
            this.getFileCache().save(this.getSecondItem());

            // An ItemAlreadyExistsError is not passed to overwrite resolution here; it falls to
            // the last branch and both items are marked failed.
            if ((this.getError() instanceof GeneralError) || (this.getError() instanceof StorageError)) {
                if (this.handleError(true, this.getFirstItem(), this.getSecondItem())) {
                    this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
                }
            } else {
                this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
            }
            // Reverses the event sent at the start of run, so the folder shows the source again in
            // place of the target.
            this.publishParentEvent(FolderChildrenEvent.of(this.getFirstItem().getParentId())
                    .setItem(this.getFirstItem())
                    .setId(this.getSecondItem()));
        } finally {
            FileUtils.deleteWithEmptyParents(null);
        }
    }

    @Override
    public void execute2() throws Exception {
        // Only a task that is neither idle nor running can be executed again; reset and init put
        // both items back to IDLE first.
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }

        this.reset();
        this.init();

        this.run();
    }

    public void onResult(final Long result) {
    }

    @Override
    public boolean isStopped() {
        // A missing source or target item also counts as stopped.
        return super.isStopped()
                || (this.getFirstItem() == null) || this.getFirstItem().isValid()
                || (this.getSecondItem() == null) || this.getSecondItem().isValid();
    }

    @Override
    public void onProgress(final Object result) {
        // The progress object is cast to Long before it reaches onResult, so a value of any other
        // type throws ClassCastException.
        this.onResult((Long) result);
    }
}
