/*
 * Deletes a single item from storage, using the directory delete or the file delete of the sync
 * settings depending on the item's kind. After a successful delete, it announces the removal of
 * the item's id under its parent folder, marks the item finished and drops it from the file cache.
 * Failures are logged and turned into task errors: NotAuthenticatedException becomes
 * NoInternetError, StorageException becomes StorageError and anything else becomes GeneralError.
 * Within CryptTask it runs last and removes the source once the upload has finished.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.NoInternetError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.api.errors.StorageException;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Task_Delete")
public class DeleteTask extends com.zenrodor.java.mobile.AbstractMobileLocationTask implements MobileLocationItemHolder {

    public static final String ITEM_FK_COLUMN = "mobile_location_item_fk";

    /**
     * Persisted as a foreign key that ORMLite loads automatically when the task row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ITEM_FK_COLUMN)
    private MobileLocationItem mobileLocationItem;

    /**
     * Only for internal use
     */
    private DeleteTask() {
    }

    public DeleteTask(MobileLocationItem mobileLocationItem) {
        this(null, mobileLocationItem);
    }

    /**
     * Unlike DownloadTask, this constructor always calls init at the end.
     */
    public DeleteTask(com.zenrodor.java.mobile.task.Task2 task, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), task);
        this.mobileLocationItem = mobileLocationItem;
        this.init();
    }

    /**
     * The item comes from the record's source item; init is not called.
     */
    public static DeleteTask fromRecord(TaskRecord taskRecord) {
        DeleteTask deleteTask = new DeleteTask();
        deleteTask.restoreState(taskRecord);
        deleteTask.mobileLocationItem = taskRecord.getSourceItem();
        return deleteTask;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    @Override
    public void init() {
        this.setItemStage(TaskStatus.IDLE, this.getMobileLocationItem());
    }

    @Override
    public void run() {
        try {
            this.getCancellationToken().throwIfCancelled();
            this.setItemStage(TaskStatus.RUNNING, this.getMobileLocationItem());
            // With the CHECK_ONLINE_CONNECTED capability on a non-free build, the run ends here
            // with NotAuthenticatedException, which the catch below turns into NoInternetError.
            if (this.getSyncSettings().hasCapability(Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
                throw new NotAuthenticatedException();
            }

            if (this.getMobileLocationItem().isDirectory()) {
                // The task's cancellation token is passed on, so the storage delete can be
                // aborted.
                this.getSyncSettings().deleteDirectory(this.getMobileLocationItem().getStorageId(), this.cancellationToken);
            } else {
                this.getSyncSettings().deleteFile(this.getMobileLocationItem().getStorageId(), this.cancellationToken);
            }

            // The event names the removed item's id under its parent folder, rather than carrying
            // the item itself.
            publishEvent(com.zenrodor.java.location.event.bus.events.FolderChildrenEvent
                    .of(getMobileLocationItem().getParentId())
                    .setId(getMobileLocationItem()));

            this.setItemStage(TaskStatus.FINISHED, this.getMobileLocationItem());

            this.getFileCache().removeItem(this.getMobileLocationItem(), true);
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("delete-task run | cancelled");
            this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithException("delete-task run", e);
            // Only the NoInternetError case marks the item failed directly; the other two cases go
            // through handleError below.
            if (e instanceof NotAuthenticatedException) {
                this.setError(new NoInternetError());
                this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
            } else if (e instanceof StorageException) {
                this.setError(new StorageError((StorageException) e));
            } else {
                this.setError(new GeneralError());
            }

            if (this.getError() instanceof GeneralError || this.getError() instanceof StorageError) {
                // handleError decides whether the failure is final; a false result leaves the
                // item's stage untouched.
                if (this.handleError(false, this.getMobileLocationItem())) {
                    this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
                }
            }
        }
    }

    @Override
    public void execute2() throws Exception {
        // Same restart guard as the other tasks: an idle or running task is refused.
        if (this.isIdle() || this.isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();
        this.run();
    }

    @Override
    public boolean isStopped() {
        return super.isStopped() || this.getMobileLocationItem() == null || this.getMobileLocationItem().isValid();
    }
}
