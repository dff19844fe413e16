/*
 * Persisted task that uploads a staged local file as a new item under its parent folder in
 * storage. init registers the item in the file cache, sets it IDLE and announces it to the parent
 * folder. execute2 repeats init and then runs the upload on the caller's thread. run checks the
 * upload copy, connectivity and name collisions before uploading. On success it clears the
 * placeholder flag, rebinds the header to the new hash and caches the uploaded copy. The
 * file-cache lock taken at the start of run is always released in finally.
 */
package com.zenrodor.java.e.e.filesystemtoapi;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.NoInternetError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.error.TaskException;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.Tagged;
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

@DatabaseTable(tableName = "Task_Api_Upload")
public class ApiUploadTask extends AbstractMobileLocationTask
        implements ProgressListener, Tagged, MobileLocationItemHolder {

    public static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

    /**
     * Foreign key column for the item; ORMLite loads the whole item when the task row is read.
     */
    @DatabaseField(columnName = MOBILE_LOCATION_ITEM_FK, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem mobileLocationItem;
    /**
     * In-memory progress that is not stored, so it resets to 0 on restore.
     */
    private long progressValue;

    private ApiUploadTask(){}

    public ApiUploadTask(TaskListener parent, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), parent);

        this.mobileLocationItem = mobileLocationItem;

        init();
    }

    /**
     * Restores state without calling init, so the item is neither registered nor announced until
     * execute2.
     */
    public static ApiUploadTask restore(TaskRecord record) {
        ApiUploadTask task = new ApiUploadTask();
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
     * Runs at construction and on every execute2: register in the file cache, set IDLE, then
     * publish a FolderChildrenEvent for the item's parent id through publishParentEvent.
     */
    @Override
    public void init() {
        // register file in the file-cache
        this.getFileCache().registerItem(getMobileLocationItem());

        // apply task state
        this.setItemStage(TaskStatus.IDLE, getMobileLocationItem());

        // notify
        this.publishParentEvent(FolderChildrenEvent.of(this.getMobileLocationItem().getParentId()).setItem(this.getMobileLocationItem()));

    }

    @Override
    public void run() {
        this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());

        try {
            // lock the item in the file cache
            this.getFileCache().lockItem(this.getMobileLocationItem());

            // The upload needs the staged copy; without it the run fails as GeneralError.
            if (this.getMobileLocationItem().getUploadCachePath() == null) {
                // check fail condition
                throw new IOException("could not find upload file");
            }

            // check fail condition
            if (this.getSyncSettings().isCapabilityEnabled(Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
                // When CHECK_ONLINE_CONNECTED is enabled outside the free version, nothing is sent
                // and the error is NoInternetError.
                throw new NotAuthenticatedException();
            }

            // check fail condition
            if (this.getSyncSettings().fileExists(this.getMobileLocationItem().getParentStorageId(), this.getMobileLocationItem().getFileName(), cancellationToken)) {
                // A file with the same name in the parent folder stops the upload; this
                // TaskException maps to ItemAlreadyExistsError.
                throw new TaskException("file already exists");
            }

            // Final cancellation check before uploading.
            this.getCancellationToken().throwIfCancelled();

            // upload it
            StorageItem storageItem = this.getSyncSettings().uploadFile(this.getMobileLocationItem().getParentStorageId(), this.getMobileLocationItem().getUploadCachePath(), this, cancellationToken);

            // save new storage item for location item
            if (getMobileLocationItem().updateFrom(storageItem)) {
                // Items without a header are left as they are. Otherwise the existing header
                // string is re-saved with the hash computed from the newly returned storage item.
                if (getMobileLocationItem().getHeaderString() != null) {
                    getMobileLocationItem().setHeader(getMobileLocationItem().getHeaderString(), storageItem.computeHash());
                }

                // done with placeholder
                getMobileLocationItem().setPlaceholder(false);

                // The placeholder flag is cleared and the ready event published only when
                // updateFrom reports a change.
                publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());
            }

            // add item to file cache
            this.getMobileLocationItem().setFileSystemPath(this.getMobileLocationItem().getUploadCachePath());
            // The staged upload file becomes the item's cached copy; the result of addToCache does
            // not change the stage.
            this.getFileCache().addToCache(this.getMobileLocationItem(), false);
            // and leaves the upload cache (as 002's ApiUploadTask does), so a later upload of the
            // same name is not taken for one that is still running
            this.getFileCache().removeFromUploadCache(this.getMobileLocationItem());

            // finish
            this.setItemStage(TaskStatus.FINISHED, getMobileLocationItem());
        } catch (CancelledException ignored) {
            // Caught first, so a cancelled upload ends as CANCELLED with no error object.
            Logger.getMobileLocation().info("api-upload-task run | cancelled");

            this.setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
        } catch (Exception exception) {
            // The checks run in order and the first match wins. NotAuthenticatedException becomes
            // NoInternetError, any TaskException becomes ItemAlreadyExistsError, StorageException
            // becomes StorageError, and anything else becomes GeneralError.
            Logger.getMobileLocation().errorWithException("api-upload-task run", exception);

            // create error
            if (exception instanceof NotAuthenticatedException) {
                this.setError(new NoInternetError());
            } else if (exception instanceof TaskException) {
                this.setError(new ItemAlreadyExistsError());
            } else if (exception instanceof StorageException) {
                this.setError(new StorageError((StorageException) exception));
            } else {
                this.setError(new GeneralError());
            }

            this.setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
        } finally {
            // Releases the lock taken at the top of the try after success, cancellation or
            // failure.
            this.getFileCache().unlockItem(this.getMobileLocationItem());
        }

    }

    @Override
    public void execute2() throws Exception {
        // Rejects a task that isIdle() or isRunning(); otherwise reset and init run before the
        // synchronous upload.
        if(isIdle() || isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();

        run();
    }

    @Override
    public TaskProgress getDefaultContext() {
        // End states show as indeterminate (fraction 1); while running, e.g., 700 of a 1400 file
        // size reads 0.5.
        if (isFinished() || hasFailed() || isCancelled()) {
            return TaskProgress.createIndeterminate();
        }

        return TaskProgress.of(getProgressValue(), getMobileLocationItem().getFileSize());
    }

    /**
     * Stores the value; RUNNING is re-published only when shouldRandomlyFail() returns true.
     */
    public void applyProgressValue(Long value) {
        this.progressValue = value;

        if (shouldRandomlyFail()) {
            this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ApiUploadTask) {
            return super.equals(other);
        }

        return false;
    }

    @Override
    public boolean isStopped() {
        // Returns false only when the base task is not stopped and the item exists and is not
        // invalid; a null item counts as stopped.
        if (!super.isStopped() && this.getMobileLocationItem() != null && !this.getMobileLocationItem().isInvalid()) {
            return false;
        }

        return true;
    }

    @Override
    public void onProgress(Object value) {
        // Upload progress callback; any non-Long value throws ClassCastException.
        applyProgressValue((Long) value);
    }
}
