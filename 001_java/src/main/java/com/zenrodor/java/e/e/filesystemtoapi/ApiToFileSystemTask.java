/*
 * Persisted task that turns an already downloaded item into a presentation copy, decrypting it
 * when it is encrypted and reusing the downloaded file otherwise. It runs after the download has
 * filled the download cache and fails when that cache path is missing. Along the way, run updates
 * the item's names, sizes, header and file path, publishes ready events and records the copy in
 * the presentation cache. Stage changes go through setItemStage, from IDLE in init to an end state
 * in run. The decrypted temporary file is deleted in finally.
 */
package com.zenrodor.java.e.e.filesystemtoapi;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.e.e.error.AccessDeniedError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.FileInfo;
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

@DatabaseTable(tableName = "Task_Api_To_FileSystem")
public class ApiToFileSystemTask extends AbstractMobileLocationTask
        implements ProgressListener, MobileLocationItemHolder {

    public static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

    /**
     * Foreign-keyed item row, loaded in full by ORMLite whenever the task is read.
     */
    @DatabaseField(columnName = MOBILE_LOCATION_ITEM_FK, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem mobileLocationItem;

    /**
     * Not persisted; it begins at 0 for a restored task.
     */
    private long progressValue;

    private ApiToFileSystemTask(){}

    public ApiToFileSystemTask(TaskListener parent, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), parent);

        this.mobileLocationItem = mobileLocationItem;

        init();
    }

    /**
     * Rebuilds from a saved record without calling init, so no stage is set until execute2.
     */
    public static ApiToFileSystemTask restore(TaskRecord record) {
        ApiToFileSystemTask task = new ApiToFileSystemTask();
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
            // In the free version only, the item is refreshed from storage. A change is both saved
            // to local storage and announced before the cache work starts.
            if (AppInfo.isFreeVersion()) {
                StorageItem item = this.getSyncSettings().getItem(getMobileLocationItem().getStorageId(), getMobileLocationItem().getParentStorageId(), cancellationToken);
                if (getMobileLocationItem().updateFrom(item)) {
                    getItemManager().saveItem(getMobileLocationItem());

                    publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());
                }
            }

            // lock the item in the file cache
            this.getFileCache().lockItem(this.getMobileLocationItem());

            // This task never downloads; a missing download cache path fails the run with
            // GeneralError.
            if (this.getMobileLocationItem().getDownloadCachePath() == null) {
                // check fail condition
                throw new IOException("could not find downloaded file");
            }

            // decrypt or just move
            getCancellationToken().throwIfCancelled();
            // Stays false unless one of the branches below records the item in the presentation
            // cache.
            boolean success = false;

            // If a presentation copy already exists, nothing is decrypted or moved and the run
            // counts as a success.
            if (this.getMobileLocationItem().getPresentationCachePath() == null) {
                if (getMobileLocationItem().isEncrypted()) {
                    // Decryption reads the downloaded file and reports progress back through this
                    // task. Its FileInfo result supplies the new name, size, display values,
                    // header and path.
                    FileInfo result = this.getItemManager().decryptFile(this.getMobileLocationItem().getDownloadCachePath(), this.getMobileLocationItem().getFileName(), this, cancellationToken);
                    // Remembered so that finally deletes this file on every outcome, including
                    // after it has been added to the presentation cache.
                    tempPath = result.getId();

                    // update information
                    this.getMobileLocationItem().setFileName(result.getFileName());
                    this.getMobileLocationItem().setFileSize(result.getFileSize());
                    this.getMobileLocationItem().setDisplayName(result.getDisplayName());
                    this.getMobileLocationItem().setDisplayFileSize(result.getDisplayFileSize());

                    // The new header is paired with the item's existing hash, not one computed
                    // from the decrypted file.
                    this.getMobileLocationItem().setHeader(result.getHeaderString(), this.getMobileLocationItem().getHash());
                    this.getMobileLocationItem().setFileSystemPath(result.getId());

                    // Listeners learn of the decrypted metadata before the presentation cache is
                    // updated.
                    publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());

                    // add item to file cache
                    success = this.getFileCache().addToPresentationCache(this.getMobileLocationItem(), true);
                } else {
                    // An unencrypted file keeps its stored name and size as display values and is
                    // served directly from the download cache path.
                    this.getMobileLocationItem().setDisplayName(this.getMobileLocationItem().getFileName());
                    this.getMobileLocationItem().setDisplayFileSize(this.getMobileLocationItem().getFileSize());
                    this.getMobileLocationItem().setFileSystemPath(this.getMobileLocationItem().getDownloadCachePath());

                    publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());

                    // add item to temporary location
                    success = this.getFileCache().addToPresentationCache(this.getMobileLocationItem(), false);

                    // No progress is reported while copying, so progress is set straight to the
                    // display size. For a 4096 file, progress 4096 against file size 4096 reads as
                    // fraction 1.0.
                    this.applyProgressValue(this.getMobileLocationItem().getDisplayFileSize());
                }
            } else {
                // An existing presentation copy needs no work.
                success = true;
            }

            // check success
            if (!success) {
                // A failed cache insert from either branch ends here and maps to GeneralError.
                throw new IOException("could not create presentation file");
            }
            // finish

            this.setItemStage(TaskStatus.FINISHED, getMobileLocationItem());
        } catch (CancelledException ignored) {
            // Cancellation, whether from the token or from decryption, ends as CANCELLED with no
            // error.
            Logger.getMobileLocation().info("api-to-filesystem-task run | cancelled");

            this.setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
        } catch (Exception exception) {
            // Only AccessDeniedException gets its own error, AccessDeniedError; every other
            // failure, storage ones included, becomes GeneralError.
            Logger.getMobileLocation().errorWithException("api-to-filesystem-task run", exception);

            // create error
            if (exception instanceof AccessDeniedException) {
                this.setError(new AccessDeniedError());
            } else {
                this.setError(new GeneralError());
            }

            this.setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
        } finally {
            // tempPath is non-null only after a decryption returned a path, so the unencrypted
            // download file is not deleted here.
            FileUtils.deleteWithEmptyParentsByPath(tempPath);
            this.getFileCache().unlockItem(this.getMobileLocationItem());
        }

    }

    @Override
    public void execute2() throws Exception {
        // Rejects a task that isIdle() or isRunning(); otherwise it resets, sets IDLE and runs
        // synchronously.
        if(isIdle() || isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();

        run();
    }

    @Override
    public TaskProgress getDefaultContext() {
        // End states show as indeterminate (fraction 1). During decryption, the fraction is
        // progress over the item's file size as it stood before decryption replaced it.
        if (isFinished() || hasFailed() || isCancelled()) {
            return TaskProgress.createIndeterminate();
        }

        return TaskProgress.of(getProgressValue(), getMobileLocationItem().getFileSize());
    }

    /**
     * Stores the value; the RUNNING stage is re-published only when shouldRandomlyFail() returns
     * true.
     */
    public void applyProgressValue(Long value) {
        this.progressValue = value;

        if (shouldRandomlyFail()) {
            this.setItemStage(TaskStatus.RUNNING, getMobileLocationItem());
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof ApiToFileSystemTask) {
            return super.equals(other);
        }

        return false;
    }

    @Override
    public boolean isStopped() {
        // Returns false only when the base task is running and the item is present but invalid;
        // every other case returns true.
        if (!super.isStopped() && this.getMobileLocationItem() != null && !this.getMobileLocationItem().isValid()) {
            return false;
        }

        return true;
    }

    @Override
    public void onProgress(Object value) {
        // Decryption and storage callbacks land here; the value must be a Long.
        applyProgressValue((Long) value);
    }
}
