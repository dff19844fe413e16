/*
 * Moves one local file into the upload cache for a mobile location item, encrypting it first when
 * the item is encrypted, and records the outcome as a task stage. A task is either built from an
 * item, in which case init runs at once, or restored from a TaskRecord, in which case init is not
 * called. init registers the item in the file cache, marks it IDLE and notifies the parent folder.
 * run does the work and ends in FINISHED, CANCELLED or FAILED_WITH_ERROR. Encryption progress
 * arrives through setProgressValue and fills uploadedBytes, which getDefaultContext reports
 * against the item's size.
 */
package com.zenrodor.java.e.e.filesystemtoapi;

import com.annimon.stream.Stream;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.common.async.ProgressListener;
import com.zenrodor.java.fileencryption.AccessDeniedException;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.container.file.header.HeaderException;
import com.zenrodor.java.mobile.FileInfo;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.location.event.bus.events.ItemReadyEvent;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.AccessDeniedError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.HeaderMissingError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.TaskException;
import com.zenrodor.java.e.e.error.UploadRunningError;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Persisted by ORMLite; the item column is a foreign key with auto refresh, so loading a task row
 * also loads the fields of its referenced item.
 */
@DatabaseTable(tableName = "Task_FileSystem_To_Api")
public class FilesystemToApiTask extends AbstractMobileLocationTask implements ProgressListener, MobileLocationItemHolder {

    /**
     * Public so queries elsewhere can filter tasks by the item they hold.
     */
    public final static String MOBILE_LOCATION_ITEM_COLUMN = "mobile_location_item_fk";

    @DatabaseField(columnName = MOBILE_LOCATION_ITEM_COLUMN, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem mobileLocationItem;

    /**
     * Not annotated as a database field, so it is not stored with the row, and a restored task
     * starts at 0 bytes.
     */
    private long uploadedBytes;

    /**
     * Used by restore; ORMLite also needs a no-argument constructor to build rows.
     */
    private FilesystemToApiTask() {

    }

    /**
     * Calls init immediately, so creating a task already registers the item in the file cache and
     * publishes the IDLE stage.
     */
    public FilesystemToApiTask(com.zenrodor.java.task2.TaskListener task2, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), task2);
        this.mobileLocationItem = mobileLocationItem;
        init();
    }

    /**
     * Restores the base task state first and then takes the item from the record's source item;
     * init is not called, so no IDLE stage or parent event is published.
     */
    public static FilesystemToApiTask restore(TaskRecord record) {
        FilesystemToApiTask result = new FilesystemToApiTask();
        result.restoreState(record);
        result.mobileLocationItem = record.getSourceItem();
        return result;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return mobileLocationItem;
    }

    public long getUploadedBytes() {
        return uploadedBytes;
    }

    /**
     * Registering the item before setting its stage lets the stage update and the parent-folder
     * event refer to an item the file cache already knows.
     */
    @Override
    public void init() {
        getFileCache().registerItem(getMobileLocationItem());

        setItemStage(TaskStatus.IDLE, getMobileLocationItem());
        publishParentEvent(FolderChildrenEvent.of(getMobileLocationItem().getParentId()).setItem(getMobileLocationItem()));
    }

    /**
     * Puts the filesystem item (encrypted, if the item is encrypted) into the upload cache
     * and updates the mobile location item with the resulting file data.
     */
    @Override
    public void run() {
        // Every exit from this method replaces this RUNNING stage with FINISHED, CANCELLED or
        // FAILED_WITH_ERROR.
        setItemStage(TaskStatus.RUNNING, getMobileLocationItem());

        // Declared outside the try block so that the finally block can delete the temporary files
        // on any exit.
        LocalFile temporaryFile = null;
        File cacheMetaDataFile = null;
        try {
            temporaryFile = LocalFile.fromPath(getMobileLocationItem().getFileSystemPath());

            // A missing source file becomes an IOException, which the generic catch maps to
            // GeneralError.
            if (temporaryFile.exists() == false) {
                throw new IOException("could not find source file");
            }

            // Called before any encryption work, so a conflicting upload aborts the task before
            // the header is created or the file is encrypted.
            ensureNotBusy();

            boolean addToUploadFileCacheSucceeded;
            if (getMobileLocationItem().isEncrypted()) {
                // crypto path
                boolean forceKeepExistingFilename = getMobileLocationItem().getFileName() != null;
                if (forceKeepExistingFilename && getMobileLocationItem().getHeaderString() == null) {
                    // The catch block compares this exact message to choose HeaderMissingError, so
                    // the text must not change.
                    throw new HeaderException("No fileHeader in cache");
                }

                MobileLocationItem parentCloudFolder = getFileCache().getItemById(getMobileLocationItem().getParentId());
                // find out the final encrypted file/folder name within the given parent folder
                String newFileOrFolderName = getItemManager().findTargetName(parentCloudFolder, forceKeepExistingFilename ? getMobileLocationItem() : null, getMobileLocationItem().getDisplayName(), false);

                // a.) generate the header
                Header header = getItemManager().createHeader(parentCloudFolder, forceKeepExistingFilename ? getMobileLocationItem() : null, newFileOrFolderName);

                // Last cancellation check before the encryption, which may take a long time; the
                // token is passed on so encryption can also stop partway.
                getCancellationToken().throwIfCancelled();

                // b.) create the temporary encrypted local file
                FileInfo fileInfo = getItemManager().encryptFile(getMobileLocationItem().getFileSystemPath(), getMobileLocationItem().getDisplayName(), newFileOrFolderName, header, this, cancellationToken);
                // The encrypted output path comes from fileInfo.getId(); it gets the source file's
                // timestamp and is deleted in the finally block.
                cacheMetaDataFile = new File(fileInfo.getId());
                cacheMetaDataFile.setLastModified(temporaryFile.lastModified());

                // set info inside locationItem for further operations
                getMobileLocationItem().setFileName(fileInfo.getFileName());
                getMobileLocationItem().setFileSize(fileInfo.getLastModified());
                getMobileLocationItem().setDisplayName(fileInfo.getDisplayName());
                getMobileLocationItem().setDisplayFileSize(fileInfo.getSize());
                getMobileLocationItem().setHeader(fileInfo.getParentId(), getMobileLocationItem().getHash());
                // From here on the item points at the encrypted file, so the second ensureNotBusy
                // check and addToUploadCache work on the encrypted copy rather than the plaintext
                // source.
                getMobileLocationItem().setFileSystemPath(fileInfo.getId());

                // The item is marked ready before it is added to the upload cache, so listeners
                // can see it even if the cache step fails afterwards.
                publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());

                // check for the lastModified date so we can abort the upload if necessary
                ensureNotBusy();
                // The second argument is true on the encrypted path and false on the plain path.
                addToUploadFileCacheSucceeded = getFileCache().addToUploadCache(getMobileLocationItem(), true);
            } else {
                // no crypto path = only copy temporary source file to uploadcachepath
                getCancellationToken().throwIfCancelled();
                // Without encryption the stored name and size are the visible ones, unchanged.
                getMobileLocationItem().setFileName(getMobileLocationItem().getDisplayName());
                getMobileLocationItem().setFileSize(getMobileLocationItem().getDisplayFileSize());

                publishEvent(ItemReadyEvent.of(getMobileLocationItem()).markReady());

                // check for the lastModified date so we can abort the upload if necessary
                ensureNotBusy();
                addToUploadFileCacheSucceeded = getFileCache().addToUploadCache(getMobileLocationItem(), false);
                // There is no encryption progress on this path, so progress jumps straight to the
                // full display size, for example 5000 of 5000 bytes.
                setUploadedBytes(getMobileLocationItem().getDisplayFileSize());
            }

            // A failed cache insert is first checked against the parent folder's existing
            // children; if one has the same display name as the source file, the source path is
            // restored on the item and ItemAlreadyExistsError is thrown, which lets a parent task
            // offer conflict choices instead of a general failure.
            if (!addToUploadFileCacheSucceeded) {
                LocalFile capturedTemporaryFile = temporaryFile;    // avoid modification error in lambda

                // may be the file has already been uploaded
                List<MobileLocationItem> alreadyUploadedChildren = getFileCache().getChildren(getFileCache().getItemById(getMobileLocationItem().getParentId()));
                if (Stream.of(alreadyUploadedChildren).filter(FileNameMatchPredicate.forFile(capturedTemporaryFile)).findFirst().isPresent()) {
                    getMobileLocationItem().setFileSystemPath(capturedTemporaryFile.getPath());
                    throw new ItemAlreadyExistsError();
                }

                throw new IOException("could not add file to upload cache");
            }
            // delete the source file if it lies in the cache directory
            long sourceLastModified = temporaryFile.lastModified();
            if (temporaryFile.getUri().contains(AppInfo.getTempDirectory()) && temporaryFile.delete()) {
                getMobileLocationItem().setFileSystemPath(null);
            }
            // The upload cache copy gets the source's timestamp, which is the value ensureNotBusy
            // compares in later runs.
            File callToSetLastModified = new File(getMobileLocationItem().getUploadCachePath());
            callToSetLastModified.setLastModified(sourceLastModified);
            setItemStage(TaskStatus.FINISHED, getMobileLocationItem());

        } catch (CancelledException cancelledException) {
            // On cancellation the cache entry and the header are both removed, so a later retry
            // starts from a clean item.
            Logger.getMobileLocation().info("filesystem-to-api-task run | cancelled");
            getFileCache().removeFromUploadCache(getMobileLocationItem());
            getMobileLocationItem().setHeader(null, null);
            setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
        }

        catch (Exception exception) {
            // AccessDeniedException and header-missing failures each get their own error type, and
            // a TaskException thrown by ensureNotBusy means another upload is running; anything
            // else, including the IOExceptions above, becomes GeneralError.
            Logger.getMobileLocation().errorWithException("filesystem-to-api-task run", exception);
            if (exception instanceof AccessDeniedException) {
                setError(new AccessDeniedError());
            } else if (exception instanceof TaskException) {
                setError(new UploadRunningError());
            } else if (exception instanceof HeaderException && "No fileHeader in cache".equals(exception.getMessage())) {
                setError(new HeaderMissingError());
            } else if (exception instanceof ItemAlreadyExistsError) {
                setError((ItemAlreadyExistsError) exception);
            } else {
                setError(new GeneralError());
            }
            // Cleanup matches the cancel path, so a failed item leaves no upload cache entry or
            // header behind.
            getFileCache().removeFromUploadCache(getMobileLocationItem());
            getMobileLocationItem().setHeader(null, null);
            setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
        }

        // clean up the temporary file for the encrypted item
        finally {
            // Runs after success, cancellation and failure alike; deleting empty parent folders as
            // well keeps the per-file temporary directories from piling up.
            if (cacheMetaDataFile != null) {
                FileUtils.deleteWithEmptyParentsByPath(cacheMetaDataFile.getPath());
            }

            if (temporaryFile != null && temporaryFile.getUri().replace("file://", "").startsWith(AppInfo.getInternalsDirectory())) {
                temporaryFile.delete();
            }
        }
    }

    /**
     * Reruns only a task that is neither idle nor running, for example a failed one retried by a
     * parent task. It resets the task, runs init and then run synchronously on the calling thread;
     * calling it while the task is idle or running throws.
     */
    @Override
    public void execute2() throws Exception {
        if (!isIdle() && !isRunning()) {
            reset();
            init();
            run();
        } else {
            throw new Exception("Task is already running.");
        }
    }

    /**
     * Makes sure the item is currently not being uploaded.
     *
     * @throws CancelledException Thrown if the file in the upload cache is newer than the source file.
     * @throws TaskException      Thrown if a different upload process runs.
     */
    protected void ensureNotBusy() throws TaskException, CancelledException {
        // Refreshing first makes the path check use the item's latest cached state rather than the
        // fields held in this object. The method returns normally only when the item has no file
        // system path or no upload cache path; when both are set it always throws. If the source
        // is older than the upload copy (for example 1000 against 2000) it throws
        // CancelledException; otherwise, including equal times, it throws TaskException.
        getFileCache().refreshItem(getMobileLocationItem());

        String temporaryPath = getMobileLocationItem().getFileSystemPath();
        String uploadCachePath = getMobileLocationItem().getUploadCachePath();

        if (temporaryPath != null && uploadCachePath != null) {
            LocalFile fileSource = LocalFile.fromPath(temporaryPath);
            LocalFile fileUpload = LocalFile.fromPath(uploadCachePath);
            if (fileSource.lastModified() < fileUpload.lastModified()) {
                throw new CancelledException();
            } else {
                throw new TaskException("an upload of this file is currently running");
            }
        }
    }

    @Override
    public TaskProgress getDefaultContext() {
        // While active, progress is uploadedBytes out of fileSize, falling back to displayFileSize
        // when fileSize is 0 or less: with fileSize 0, display size 5000 and 2500 uploaded, this
        // gives 2500 of 5000.
        if (!isFinished() && !hasFailed() && !isCancelled()) {
            return TaskProgress.of(getUploadedBytes(), (getMobileLocationItem().getFileSize() > 0) ? getMobileLocationItem().getFileSize() : getMobileLocationItem().getDisplayFileSize());
        } else {
            return TaskProgress.createIndeterminate();
        }
    }

    /**
     * Receives encryption progress through setProgressValue, and on the plain path the full size
     * once.
     */
    public void setUploadedBytes(Long byteProgress) {
        uploadedBytes = byteProgress;
        if (shouldRandomlyFail()) {
            setItemStage(TaskStatus.RUNNING, getMobileLocationItem());
        }
    }

    /**
     * @param obj Another object to compare
     * @return True, if the obj is from the same class and equal according to the super class, otherwise false
     */
    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so subclasses also pass this check; the rest of the comparison is left
        // to AbstractMobileLocationTask.equals.
        return obj instanceof FilesystemToApiTask && super.equals(obj);
    }

    @Override
    public boolean isStopped() {
        return super.isStopped() || getMobileLocationItem() == null || getMobileLocationItem().isValid();
    }

    /**
     * The ProgressListener callback; a value that is not a Long throws ClassCastException, and a
     * null Long throws NullPointerException when it is unboxed into the long field.
     */
    @Override
    public void onProgress(Object value) {
        setUploadedBytes((Long) value);
    }
}
