/*
 * Turns an already downloaded item into a presentation file, as a task persisted through ORMLite
 * in its own table. run refreshes metadata when online and requires a download cache path. Only
 * when no presentation path exists yet does it build one. Encrypted items are decrypted into an
 * intermediate file whose details replace the item's names, sizes and header; plain items reuse
 * their download file and file name. Either branch publishes the updated item and adds it to the
 * presentation cache, failing with an IOException if that is refused. The intermediate decrypted
 * file is deleted however run ends.
 */
package com.zenrodor.java.e.sync.api;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressCallback;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.common.util.NetworkHelper;
import com.zenrodor.java.encryption.NoAccessException;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationFile;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;
import com.zenrodor.java.mobilelocation.sync.error.AuthError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;

@DatabaseTable(tableName = "Task_Api_To_FileSystem")
public class ApiToFileSystemTask extends AbstractMobileLocationTask implements ProgressCallback, HasMobileLocationItem {

    public static final String MOBILE_LOCATION_ITEM_COLUMN = "mobile_location_item_fk";

    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ApiToFileSystemTask.MOBILE_LOCATION_ITEM_COLUMN)
    private MobileLocationItem mobileLocationItem;
    /**
     * Not persisted. It is fed by decryption callbacks, or set once for plain files.
     */
    private long savedBytes;

    /**
     * Used by fromRecord, which skips init so the restored state is kept.
     */
    private ApiToFileSystemTask() {
        super();
    }

    public ApiToFileSystemTask(ChildCallback childCallback, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), childCallback);
        this.mobileLocationItem = mobileLocationItem;
        init();
    }

    public static ApiToFileSystemTask fromRecord(DatabaseTaskHolder folderTask) {
        ApiToFileSystemTask result = new ApiToFileSystemTask();
        result.restoreState(folderTask);
        result.mobileLocationItem = folderTask.getSourceItem();
        return result;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    public long getSavedBytes() {
        return this.savedBytes;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.getMobileLocationItem());
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.getMobileLocationItem());
        String intermediateDecryptedFile = null;

        try {
            // Unlike the download and overwrite tasks, there is no connectivity capability check
            // here. Offline, the refresh is skipped and the stored metadata is used.
            if (NetworkHelper.isOnline()) {
                //check for update
                CloudItem apiItem = this.getCloudFacade().getItemMetadata(this.getMobileLocationItem().getStorageId(), this.getMobileLocationItem().getParentStorageId(), this.cancellationToken);
                // Item needs update
                if (this.getMobileLocationItem().updateFrom(apiItem)) {
                    // Preemtively report update of rev: synced item will be saved afterwards
                    this.publishItemChange(ItemStateEvent.of(this.getMobileLocationItem()).markDone());
                }
            }

            // Saved whether or not the metadata changed.
            this.getItemRepository().updateItem(this.getMobileLocationItem());
            if (this.getMobileLocationItem().getDownloadCachePath() == null) {
                // The download must already have happened; without it the task ends with a
                // GeneralError.
                throw new IOException("could not find downloaded file");
            }
            
            // This is the last explicit cancellation point before decryption.
            this.getCancellationToken().throwIfCancelled();
            
            // An item that already has a presentation path keeps it and finishes without further
            // work.
            if (this.getMobileLocationItem().getPresentationCachePath() == null) {
                boolean added;
                // only move into fs cache if item is not already stored (i.e. was loaded from cache before)
                if (this.getMobileLocationItem().isEncrypted()) {
                    // The path from getEncryptedPath is the decrypted output. It becomes the
                    // item's file system path below and is also the intermediate file deleted in
                    // finally.
                    MobileLocationFile encryptedPath = this.getCrypto().decryptFile(this.getMobileLocationItem().getDownloadCachePath(), this.getMobileLocationItem().getFileName(), this, this.cancellationToken);
                    intermediateDecryptedFile = encryptedPath.getEncryptedPath();
                    
                    this.getMobileLocationItem().setFileName(encryptedPath.getFileName());
                    // File size becomes the target size and display size the source size, as the
                    // decryption result reports them. The header is set from its key id together
                    // with the item's current hash.
                    this.getMobileLocationItem().setFileSize(encryptedPath.getTargetSize());
                    this.getMobileLocationItem().setDisplayName(encryptedPath.getDisplayName());
                    this.getMobileLocationItem().setDisplayFileSize(encryptedPath.getSourceSize());
                    this.getMobileLocationItem().setHeader(encryptedPath.getKeyId(), this.getMobileLocationItem().getHash());
                    this.getMobileLocationItem().setFileSystemPath(encryptedPath.getEncryptedPath());
    
                    // Published before the cache add, so the UI sees the new names even if the add
                    // is refused.
                    this.publishItemChange(ItemStateEvent.of(this.getMobileLocationItem()).markDone());
                    // The second argument is true on this branch and false on the plain one.
                    added = this.getItemRepository().addToPresentationCache(this.getMobileLocationItem(), true);
                } else {
                    this.getMobileLocationItem().setDisplayName(this.getMobileLocationItem().getFileName());
                    this.getMobileLocationItem().setDisplayFileSize(this.getMobileLocationItem().getFileSize());
                    // Plain items present their download file directly, and no intermediate file
                    // is set.
                    this.getMobileLocationItem().setFileSystemPath(this.getMobileLocationItem().getDownloadCachePath());

                    this.publishItemChange(ItemStateEvent.of(this.getMobileLocationItem()).markDone());
                    added = this.getItemRepository().addToPresentationCache(this.getMobileLocationItem(), false);
                    // No callbacks occur on this branch, so progress jumps straight to the display
                    // size, which equals the file size. Until FINISHED, getResult then reads 1,
                    // e.g. 4096 of 4096 bytes.
                    this.updateProgress(this.getMobileLocationItem().getDisplayFileSize());
                }
    
                // A refused add ends as a GeneralError.
                if (!added) {
                    throw new IOException("could not create presentation file");
                }
            }

            this.setItemState(TaskState.FINISHED, this.getMobileLocationItem());
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("api-to-filesystem-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.getMobileLocationItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("api-to-filesystem-task run", e);
            // NoAccessException becomes AuthError. There is no offline mapping here, so every
            // other failure is a GeneralError.
            if (e instanceof NoAccessException) {
                this.setError(new AuthError());
            } else {
                this.setError(new GeneralError());
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.getMobileLocationItem());
        } finally {
            // The decrypted file is on an intermediate location
            FileHelper.deleteFile(intermediateDecryptedFile);
        }

    }

    @Override
    public void doRun() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            // Throws while idle or running. Otherwise it resets, re-initialises and runs on the
            // caller's thread.
            throw new Exception("Task is already running.");
        } else {
            reset();
            init();
            run();
        }
    }

    @Override
    public Progress getResult() {
        // Terminal states report indeterminate. Otherwise it reports saved bytes over file size,
        // e.g. 1024 of 4096 gives 0.25, and a zero size gives 0.
        if (this.isFinished() || this.isFailedWithError() || this.isCancelled()) {
            return Progress.indeterminateProgress();
        } else {
            return Progress.of(this.getSavedBytes(), this.getMobileLocationItem().getFileSize());
        }
    }

    public void updateProgress(Long savedSize) {
        // Stored on every call, but RUNNING is republished only when isRandomlySelected() returns
        // true.
        this.savedBytes = savedSize;
        if (this.isRandomlySelected()) {
            this.setItemState(TaskState.RUNNING, this.getMobileLocationItem());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiToFileSystemTask) {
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
