/*
 * Persisted task that writes the item's staged upload copy over its existing storage file. init
 * runs from the constructor and again in execute2: it registers the item in the file cache, marks
 * it IDLE and publishes a folder-children event for its parent. run locks the item, checks
 * preconditions, overwrites the remote file and refreshes the item's metadata. It then points the
 * item at the uploaded copy in the cache and unlocks the item in finally on every outcome.
 * Progress arrives through setProgress and is read back through getDefaultContext.
 */
package com.zenrodor.java.e.e.filesystemtoapi;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.NoInternetError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.task2.TaskListener;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

@DatabaseTable(tableName = "Task_Api_Overwrite")
public class ApiOverwriteTask extends AbstractMobileLocationTask
        implements ProgressListener, MobileLocationItemHolder {

    public static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

    /**
     * Foreign-keyed item row, which ORMLite loads in full whenever the task is read.
     */
    @DatabaseField(columnName = MOBILE_LOCATION_ITEM_FK, foreign = true, foreignAutoRefresh = true)
    protected MobileLocationItem mobileLocationItem;

    /**
     * In-memory only; it is not a database field, so it starts at 0 after restore.
     */
    private long progressValue;

    private ApiOverwriteTask(){}

    public ApiOverwriteTask(TaskListener parent, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), parent);

        this.mobileLocationItem = mobileLocationItem;

        init();
    }

    /**
     * Restores without calling init, so no cache registration, stage change or folder event
     * happens until execute2.
     */
    public static ApiOverwriteTask restore(TaskRecord record) {
        ApiOverwriteTask task = new ApiOverwriteTask();
        task.restoreState(record);

        task.mobileLocationItem = record.getSourceItem();

        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return mobileLocationItem;
    }

    public long getProgressValue() {
        return progressValue;
    }

    /**
     * The steps run in a fixed order: cache registration, then the IDLE stage, then a
     * FolderChildrenEvent keyed by the item's parent id, sent through publishParentEvent.
     */
    @Override
    public void init() {
        // register file in the file-cache
        getFileCache().registerItem(getMobileLocationItem());

        // apply task state
        setItemStage(TaskStatus.IDLE, getMobileLocationItem());

        // notify
        publishParentEvent(FolderChildrenEvent.of(getMobileLocationItem().getParentId()).setItem(getMobileLocationItem()));
    }

    @Override
    public void run() {
        this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());

        try {
            // lock the item in the file cache
            this.getFileCache().lockItem(this.getMobileLocationItem());

            // Without a staged upload copy there is nothing to send; this surfaces as
            // GeneralError.
            if (this.getMobileLocationItem().getUploadCachePath() == null) {
                throw new IOException("could not find upload file");
            }

            // check fail condition
            if (this.getSyncSettings().isCapabilityEnabled(Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
                // When CHECK_ONLINE_CONNECTED is enabled outside the free version, the overwrite
                // is never attempted and the failure is reported as NoInternetError.
                throw new NotAuthenticatedException();
            }

            // Final cancellation check before the transfer.
            this.getCancellationToken().throwIfCancelled();

            // upload it
            StorageItem storageItem = this.getSyncSettings().overwriteFile(this.getMobileLocationItem().getStorageId(), this.getMobileLocationItem().getParentStorageId(), this.getMobileLocationItem().getUploadCachePath(), this, cancellationToken);

            // The returned storage item's metadata is saved locally and announced only when
            // updateFrom reports a change.
            if (getMobileLocationItem().updateFrom(storageItem)) {
                getItemManager().saveItem(getMobileLocationItem());
                publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());
            }

            // add item to file cache
            this.getMobileLocationItem().setFileSystemPath(this.getMobileLocationItem().getUploadCachePath());
            // The upload copy becomes the item's cached file; the boolean result of addToCache
            // does not affect the final stage.
            this.getFileCache().addToCache(this.getMobileLocationItem(), false);

            this.setItemStage(TaskStatus.FINISHED, getMobileLocationItem());
        } catch (CancelledException ignored) {
            // Cancellation is handled before the generic handler, so it sets no error.
            Logger.getMobileLocation().info("api-overwrite-task run | cancelled");

            this.setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
        } catch (Exception exception) {
            // NotAuthenticatedException becomes NoInternetError, StorageException becomes a
            // StorageError wrapping it, and everything else becomes GeneralError; the stage
            // follows the error.
            Logger.getMobileLocation().errorWithException("api-overwrite-task run", exception);

            // create error
            if (exception instanceof NotAuthenticatedException) {
                this.setError(new NoInternetError());
            } else if (exception instanceof StorageException) {
                this.setError(new StorageError((StorageException) exception));
            } else {
                this.setError(new GeneralError());
            }

            this.setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
        } finally {
            // Pairs with the lockItem at the top of the try, so the item is unlocked after
            // success, cancellation or failure.
            this.getFileCache().unlockItem(this.getMobileLocationItem());
        }
    }

    @Override
    public void execute2() throws Exception {
        // Rejects a task that isIdle() or isRunning(); otherwise reset and init run again
        // (including a new folder event) before the synchronous run.
        if(isIdle() || isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();

        run();
    }

    /**
     * End states map to indeterminate, which reads as fraction 1. A running overwrite at 300 of a
     * 1200 file size reads 0.25.
     */
    @Override
    public TaskProgress getDefaultContext() {
        // if task is running, we show the task progress
        if (isFinished() || hasFailed() || isCancelled()) {
            return TaskProgress.createIndeterminate();
        }

        return TaskProgress.of(getProgressValue(), getMobileLocationItem().getFileSize());
    }

    /**
     * Stores the value; the RUNNING stage is re-set only when shouldRandomlyFail() returns true.
     */
    public void applyProgressValue(Long value) {
        this.progressValue = value;

        if (shouldRandomlyFail()) {
            this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ApiOverwriteTask) {
            return super.equals(other);
        }

        return false;
    }

    @Override
    public boolean isStopped() {
        // Returns false only for a base task that is not stopped whose item exists but is invalid;
        // a null item counts as stopped.
        if (!super.isStopped() && this.getMobileLocationItem() != null && !this.getMobileLocationItem().isValid()) {
            return false;
        }

        return true;
    }

    @Override
    public void onProgress(Object value) {
        // Storage-layer progress callback; the value must be a Long or the cast throws.
        applyProgressValue((Long) value);
    }
}
