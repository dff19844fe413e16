/*
 * Persisted task that downloads one storage item's file into the local download cache and reports
 * stage and progress on that item. A new task, or one restored from a TaskRecord, is started by
 * execute2, which resets it, re-initialises it and calls run on the caller's thread. run ends the
 * item in FINISHED, CANCELLED or FAILED_WITH_ERROR and turns exceptions into error objects.
 * Meanwhile the storage layer reports progress through setProgress, which getDefaultContext turns
 * into a TaskProgress.
 */
package com.zenrodor.java.e.e.filesystemtoapi;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.NoInternetError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.error.NotAuthenticatedException;
import com.zenrodor.java.storage.model.Capability;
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

@DatabaseTable(tableName = "Task_Api_Download")
public class ApiDownloadTask extends AbstractMobileLocationTask
        implements ProgressListener, MobileLocationItemHolder {

    public static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

    /**
     * Foreign key to the item row; with foreignAutoRefresh, ORMLite loads the full item whenever
     * the task row is read.
     */
    @DatabaseField(columnName = MOBILE_LOCATION_ITEM_FK, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem mobileLocationItem;

    /**
     * Last reported progress; it is not annotated, so it is not stored and reads 0 after restore.
     */
    private long progressValue;

    private ApiDownloadTask(){}

    public ApiDownloadTask(TaskListener parent, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), parent);

        this.mobileLocationItem = mobileLocationItem;

        init();
    }

    /**
     * Unlike the public constructor, this does not call init, so the item's stage is left
     * untouched until execute2.
     */
    public static ApiDownloadTask restore(TaskRecord record) {
        ApiDownloadTask task = new ApiDownloadTask();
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

    @Override
    public void init() {
        this.setItemStage(TaskStatus.IDLE, getMobileLocationItem());
    }

    @Override
    public void run() {
        this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());

        String tempPath = null;
        try {
            // When CHECK_ONLINE_CONNECTED is enabled in the free version, the item's metadata is
            // refreshed from storage first, and a ready event goes out only if updateFrom reports
            // a change.
            if (this.getSyncSettings().isCapabilityEnabled(Capability.CHECK_ONLINE_CONNECTED) && AppInfo.isFreeVersion()) {
                StorageItem item = this.getSyncSettings().getItem(getMobileLocationItem().getStorageId(), getMobileLocationItem().getParentStorageId(), cancellationToken);
                if (getMobileLocationItem().updateFrom(item)) {
                    publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());
                }
            }

            // lock the item in the file cache
            this.getFileCache().lockItem(this.getMobileLocationItem());

            // A download happens only when no cached download exists; otherwise the task goes
            // straight to FINISHED.
            if (this.getMobileLocationItem().getDownloadCachePath() == null) {
                // check fail condition
                if (this.getSyncSettings().isCapabilityEnabled(Capability.CHECK_ONLINE_CONNECTED) && !AppInfo.isFreeVersion()) {
                    // With the same capability outside the free version, no download is attempted
                    // and the failure surfaces as NoInternetError.
                    throw new NotAuthenticatedException();
                }

                // Last cancellation check before the transfer starts.
                this.getCancellationToken().throwIfCancelled();

                // download it
                tempPath = this.getSyncSettings().downloadFile(this.getMobileLocationItem().getStorageId(), this, cancellationToken);

                // update item, and apply it to cache
                this.getMobileLocationItem().setFileSystemPath(tempPath);
                // A false result aborts through IOException, which the generic handler maps to
                // GeneralError.
                boolean success = this.getFileCache().addToCache(this.getMobileLocationItem(), true);
                if (!success) {
                    throw new IOException("could not add file to download cache");
                }
            }
            // finish

            this.setItemStage(TaskStatus.FINISHED, getMobileLocationItem());
        } catch (CancelledException ignored) {
            // Caught ahead of the generic handler, so a cancellation ends as CANCELLED with no
            // error set.
            Logger.getMobileLocation().info("api-download-task run | cancelled");

            this.setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
        } catch (Exception exception) {
            // The error is set before the FAILED_WITH_ERROR stage. NotAuthenticatedException
            // becomes NoInternetError, StorageException becomes a StorageError wrapping it, and
            // anything else becomes GeneralError.
            Logger.getMobileLocation().errorWithException("api-download-task run", exception);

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
            // Runs on every outcome; tempPath stays null unless downloadFile returned a path.
            FileUtils.deleteWithEmptyParentsByPath(tempPath);
            this.getFileCache().unlockItem(this.getMobileLocationItem());
        }
    }

    @Override
    public void execute2() throws Exception {
        // Refuses while isIdle() or isRunning(); otherwise it resets, sets IDLE again and runs
        // synchronously.
        if(isIdle() || isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();

        run();
    }

    /**
     * Any end state shows as indeterminate (fraction 1). Otherwise, e.g., progress 512 against a
     * file size of 2048 gives 0.25, and a size of 0 gives 0.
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
     * Each report re-sets the RUNNING stage, so the item's stage is published again on every
     * update; a null Long fails on unboxing.
     */
    public void applyProgressValue(Long value) {
        this.progressValue = value;

        this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());
    }

    @Override
    public boolean equals(Object other) {
        // Only another ApiDownloadTask can be equal; the comparison itself comes from the base
        // class.
        if (other instanceof ApiDownloadTask) {
            return super.equals(other);
        }

        return false;
    }

    @Override
    public boolean isStopped() {
        // Returns false only when the base task is not stopped and the item exists but is no
        // longer valid. Every other case, including a null item, returns true.
        if (!super.isStopped() && this.getMobileLocationItem() != null && !this.getMobileLocationItem().isValid()) {
            return false;
        }

        return true;
    }

    @Override
    public void onProgress(Object value) {
        // Progress callback from the storage layer; a value that is not a Long throws
        // ClassCastException.
        applyProgressValue((Long) value);
    }
}
