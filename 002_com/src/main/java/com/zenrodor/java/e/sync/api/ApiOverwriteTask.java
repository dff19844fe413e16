/*
 * Uploads the item's upload-cache file to replace its remote copy, as a task persisted through
 * ORMLite in its own table. init saves the item, marks it IDLE and publishes it to its parent
 * folder; it runs at construction and on every doRun. run checks for the local file and for
 * connectivity, then uploads with byte progress and merges the returned metadata. It then points
 * the item at the uploaded file and caches it. finishItem is called on the item however run ends.
 */
package com.zenrodor.java.e.sync.api;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressCallback;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.network.OfflineException;
import com.zenrodor.java.common.util.NetworkHelper;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.mobilelocation.sync.error.OfflineError;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

@DatabaseTable(tableName = "Task_Api_Overwrite")
public class ApiOverwriteTask extends AbstractMobileLocationTask implements ProgressCallback, HasMobileLocationItem {

    public static final String MOBILE_LOCATION_ITEM_COLUMN = "mobile_location_item_fk";

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ApiOverwriteTask.MOBILE_LOCATION_ITEM_COLUMN)
    protected MobileLocationItem mobileLocationItem;
    /**
     * Not persisted, so a restored task reports zero until the next callback.
     */
    private long uploadedBytes;

    /**
     * Used by fromRecord, which skips init, so restoring neither saves the item nor publishes a
     * parent event.
     */
    protected ApiOverwriteTask() {
        super();
    }

    public ApiOverwriteTask(ChildCallback childCallback, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), childCallback);
        this.mobileLocationItem = mobileLocationItem;
        init();
    }

    public static ApiOverwriteTask fromRecord(DatabaseTaskHolder folderTask) {
        ApiOverwriteTask result = new ApiOverwriteTask();
        result.restoreState(folderTask);
        result.mobileLocationItem = folderTask.getSourceItem();
        return result;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    public long getUploadedBytes() {
        return this.uploadedBytes;
    }


    @Override
    public void init() {
        // Saved before the state change and the parent event, so both refer to the stored item.
        this.getItemRepository().save(this.getMobileLocationItem());
        // Task is idle
        this.setItemState(TaskState.IDLE, this.getMobileLocationItem());
        // Publishes the item into its parent's listing, so a pending overwrite is visible there.
        this.publishParentEvent(ParentItemsEvent.of(this.getMobileLocationItem().getParentId()).setItem(this.getMobileLocationItem()));
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.getMobileLocationItem());
        try {
            this.getItemRepository().updateItem(this.getMobileLocationItem());

            // Checked before any network test, so a missing local file fails as a GeneralError
            // even when offline.
            if (this.getMobileLocationItem().getUploadCachePath() == null) {
                throw new IOException("could not find upload file");
            }

            if (this.getCloudFacade().isOperationEnabled(Capability.CHECK_ONLINE_CONNECTED)) {
                if (!NetworkHelper.isOnline()) {
                    throw new OfflineException();
                }
            }
            // This is the last explicit cancellation point before the upload.
            this.getCancellationToken().throwIfCancelled();
            // Passes both storage ids and the local path. The returned cloud item carries the new
            // remote metadata merged below.
            CloudItem apiItem = this.getCloudFacade().upload(this.getMobileLocationItem().getStorageId(), this.getMobileLocationItem().getParentStorageId(), this.getMobileLocationItem().getUploadCachePath(), this, this.cancellationToken);

            // Item needs update
            if (this.getMobileLocationItem().updateFrom(apiItem)) {
                // Preemtively report update of rev: synced item will be saved afterwards
                this.publishItemChange(ItemStateEvent.of(this.getMobileLocationItem()).markDone());
            }

            // Add File system path (with contents saved in uploadCachePath)
            this.getMobileLocationItem().setFileSystemPath(this.getMobileLocationItem().getUploadCachePath());
            this.getItemRepository().addToCache(this.getMobileLocationItem(), false);
            this.setItemState(TaskState.FINISHED, this.getMobileLocationItem());
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("api-overwrite-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.getMobileLocationItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("api-overwrite-task run", e);
            if (e instanceof OfflineException) {
                this.setError(new OfflineError());
            } else {
                this.setError(new GeneralError());
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.getMobileLocationItem());
        } finally {
            // Runs on success, cancel and failure alike.
            this.getItemRepository().finishItem(this.getMobileLocationItem());
        }
    }

    @Override
    public void doRun() throws Exception {
        // Throws while idle or running. Otherwise it resets, runs init again (which re-saves and
        // republishes the item) and then runs.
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
        // Terminal states report indeterminate. Otherwise it reports bytes sent over file size,
        // e.g. 300 of 1200 gives 0.25.
        if (this.isFinished() || this.isFailedWithError() || this.isCancelled()) {
            return Progress.indeterminateProgress();
        } else {
            return Progress.of(this.getUploadedBytes(), this.getMobileLocationItem().getFileSize());
        }
    }

    public void updateProgress(Long bytesUploaded) {
        // The byte count is stored on every callback, but RUNNING is republished only when
        // isRandomlySelected() returns true.
        this.uploadedBytes = bytesUploaded;
        if (this.isRandomlySelected()) {
            this.setItemState(TaskState.RUNNING, this.getMobileLocationItem());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiOverwriteTask) {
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
        // Expects a Long byte count. Other types fail the cast, and null fails on unboxing.
        this.updateProgress((Long) value);
    }

}
