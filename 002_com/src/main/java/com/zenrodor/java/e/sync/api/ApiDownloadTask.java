/*
 * Downloads one item's file into the download cache, as a task persisted through ORMLite in its
 * own table and linked to the item by a foreign key. run may refresh the item's metadata first. It
 * downloads only when the item has no download cache path yet, and reports bytes through
 * setProgressValue and updateProgress. The temporary download is deleted whatever the outcome.
 * getResult turns the byte count into a Progress until the task reaches a terminal state.
 */
package com.zenrodor.java.e.sync.api;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressCallback;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.network.OfflineException;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.common.util.NetworkHelper;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.mobilelocation.sync.error.OfflineError;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

@DatabaseTable(tableName = "Task_Api_Download")
public class ApiDownloadTask extends AbstractMobileLocationTask implements ProgressCallback, HasMobileLocationItem {

    /**
     * Shared with the field annotation below, so queries can name the foreign-key column.
     */
    public static final String MOBILE_LOCATION_ITEM_COLUMN = "mobile_location_item_fk";

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ApiDownloadTask.MOBILE_LOCATION_ITEM_COLUMN)
    private MobileLocationItem mobileLocationItem;
    /**
     * Not a database field, so a task restored from a record reports zero bytes until new progress
     * arrives.
     */
    private long downloadedBytes;

    /**
     * Used by fromRecord, which skips init so the restored state is kept.
     */
    private ApiDownloadTask() {
        super();
    }

    public ApiDownloadTask(ChildCallback childCallback, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), childCallback);
        this.mobileLocationItem = mobileLocationItem;
        init();
    }

    /**
     * Restores the base task state first, then takes the item from the holder's source item.
     */
    public static ApiDownloadTask fromRecord(DatabaseTaskHolder folderTask) {
        ApiDownloadTask result = new ApiDownloadTask();
        result.restoreState(folderTask);
        result.mobileLocationItem = folderTask.getSourceItem();
        return result;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    public long getDownloadedBytes() {
        return this.downloadedBytes;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.getMobileLocationItem());
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.getMobileLocationItem());
        String downloadedPath = null;
        try {
            // Metadata is refreshed only when the connectivity check is enabled and the device is
            // online. With the check disabled, no refresh happens.
            if (this.getCloudFacade().isOperationEnabled(Capability.CHECK_ONLINE_CONNECTED)) {
                if (NetworkHelper.isOnline()) {
                    //check for update
                    CloudItem apiItem = this.getCloudFacade().getItemMetadata(this.getMobileLocationItem().getStorageId(), this.getMobileLocationItem().getParentStorageId(), this.cancellationToken);
                    // Item needs update
                    if (this.getMobileLocationItem().updateFrom(apiItem)) {
                        // Preemtively report update of rev: synced item will be saved afterwards
                        this.publishItemChange(ItemStateEvent.of(this.getMobileLocationItem()).markDone());
                    }
                }
            }
            // Saved whether or not the metadata changed.
            this.getItemRepository().updateItem(this.getMobileLocationItem());

            // An item that already has a download cache path is not downloaded again, and the task
            // finishes straight away.
            if (this.getMobileLocationItem().getDownloadCachePath() == null) {
                // The offline check applies only to an actual download, so an already cached item
                // finishes even offline.
                if (this.getCloudFacade().isOperationEnabled(Capability.CHECK_ONLINE_CONNECTED)) {
                    if (!NetworkHelper.isOnline()) {
                        throw new OfflineException();
                    }
                }
                // This is the last explicit cancellation point before the transfer.
                this.getCancellationToken().throwIfCancelled();
                // Download file
                downloadedPath = this.getCloudFacade().downloadFile(this.getMobileLocationItem().getStorageId(), this, this.cancellationToken);
                this.getMobileLocationItem().setFileSystemPath(downloadedPath);
                // A false result becomes an IOException and then a GeneralError.
                if (!this.getItemRepository().addToCache(this.getMobileLocationItem(), true)) {
                    throw new IOException("could not add file to download cache");
                }
            }

            this.setItemState(TaskState.FINISHED, this.getMobileLocationItem());
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("api-download-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.getMobileLocationItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("api-download-task run", e);
            if (e instanceof OfflineException) {
                this.setError(new OfflineError());
            } else {
                this.setError(new GeneralError());
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.getMobileLocationItem());
        } finally {
            // downloadedPath is null when no download happened. Otherwise the temporary file is
            // removed after addToCache, so the cache entry cannot depend on that path.
            FileHelper.deleteFile(downloadedPath);
        }
    }

    @Override
    public void doRun() throws Exception {
        // Throws while idle or running. Otherwise it resets, re-initialises to IDLE and runs on
        // the caller's thread.
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        } else {
            reset();
            init();
            run();
        }
    }

    @Override
    public Progress getResult() {
        // Terminal states report indeterminate, which fraction() reads as 1. Otherwise 512 of 2048
        // bytes gives 0.25, and a file size of 0 gives 0.
        if (this.isFinished() || this.isFailedWithError() || this.isCancelled()) {
            return Progress.indeterminateProgress();
        } else {
            return Progress.of(this.getDownloadedBytes(), this.getMobileLocationItem().getFileSize());
        }
    }

    public void updateProgress(Long bytesDownloaded) {
        // Every callback republishes RUNNING, so the item state follows each byte update.
        this.downloadedBytes = bytesDownloaded;
        this.setItemState(TaskState.RUNNING, this.getMobileLocationItem());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiDownloadTask) {
            if (super.equals(o)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCompleted() {
        // A missing item counts as completed, as does an item that reports itself completed.
        if (super.isCompleted() || this.getMobileLocationItem() == null || this.getMobileLocationItem().isCompleted()) {
            return true;
        }
        return false;
    }

    @Override
    public void setProgressValue(Object value) {
        // Expects a Long byte count. Any other type fails the cast, and null fails when unboxed
        // into the long field.
        this.updateProgress((Long) value);
    }


}
