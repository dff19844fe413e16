/*
 * Extends the download chain with a final copy. Once the second subtask finishes, the file at the
 * item's presentation cache path is passed to FileUtils.copyFile along with the persisted target
 * path and the item's display name. The target path also serves as the task's identifier, and a
 * task without one counts as stopped. Transfer, cancellation and error handling follow
 * DownloadTask, with the copy result deciding between FINISHED and a GeneralError failure.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.mobile.task.Task2;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.Zippable;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.filesystemtoapi.ApiDownloadTask;
import com.zenrodor.java.e.e.filesystemtoapi.ApiToFileSystemTask;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Task_Download_To")
public class DownloadFileTask extends DownloadTask implements Task2, Zippable, MobileLocationItemHolder {
    /**
     * Name of the column that holds the destination path in Task_Download_To rows.
     */
    static final String TARGET_PATH_COLUMN = "target_path";

    @DatabaseField(columnName = TARGET_PATH_COLUMN)
    private String targetPath;

    /**
     * Only for internal use
     */
    private DownloadFileTask() {
    }

    public DownloadFileTask(MobileLocationItem mobileLocationItem, String targetPath) {
        this(null, mobileLocationItem, targetPath);
    }

    /**
     * The parent constructor skips init for subclasses, so init runs here, after targetPath is
     * set.
     */
    public DownloadFileTask(Task2 task, MobileLocationItem mobileLocationItem, String targetPath) {
        super(task, mobileLocationItem);

        this.targetPath = targetPath;
        this.init();
    }

    /**
     * Rebuilds the inherited fields and subtasks directly, takes the destination from the record's
     * local path, and does not call init.
     */
    public static DownloadFileTask fromRecord(TaskRecord taskRecord) {
        DownloadFileTask downloadFileTask = new DownloadFileTask();
        downloadFileTask.restoreState(taskRecord);
        downloadFileTask.mobileLocationItem = taskRecord.getSourceItem();
        downloadFileTask.transferTask = new ApiDownloadTask(downloadFileTask, downloadFileTask.mobileLocationItem);
        downloadFileTask.decryptTask = new ApiToFileSystemTask(downloadFileTask, downloadFileTask.mobileLocationItem);
        downloadFileTask.targetPath = taskRecord.getLocalPath();
        return downloadFileTask;
    }

    @Override
    public String getIdentifier() {
        return this.targetPath;
    }

    @Override
    public void execute2() throws Exception {
        if (this.isIdle() || this.isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();
        this.run();
    }

    @Override
    public void onTaskUpdated(com.zenrodor.java.mobile.AbstractMobileLocationTask task, MobileLocationItem locationItem) {
        switch (task.getCurrentStage()) {
            case FINISHED:
                if (task == this.getTransferTask()) {
                    try {
                        this.getCancellationToken().throwIfCancelled();
                        this.getDecryptTask().run();
                    } catch (CancelledException e) {
                        Logger.getMobileLocation().info("download-to-task on-sub-task-changed | task cancelled");
                        this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
                    }
                } else if (task == this.getDecryptTask()) {
                    // The cached file, the target path from getIdentifier and the item's display
                    // name go to FileUtils.copyFile; only a true result finishes the item.
                    if (FileUtils.copyFile(LocalFile.fromPath(this.getMobileLocationItem().getPresentationCachePath()), this.getIdentifier(), this.getMobileLocationItem().getDisplayName())) {
                        this.setItemStage(TaskStatus.FINISHED, this.getMobileLocationItem());
                    } else {
                        // A failed copy is reported as a GeneralError but, unlike subtask errors,
                        // it skips handleError and fails the item at once.
                        this.setError(new GeneralError());
                        this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
                    }
                }
                break;
            case CANCELLED:
                this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
                break;
            case FAILED_WITH_ERROR:
                this.setError(task.getError());
                // Subtask errors follow the same rule as in DownloadTask: handleError decides for
                // general and storage errors, and any other error fails the item directly.
                if (this.getError() instanceof GeneralError || this.getError() instanceof StorageError) {
                    if (this.handleError(false, this.getMobileLocationItem())) {
                        this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
                    }
                } else {
                    this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
                }
                break;
            case RUNNING:
                this.setItemStage(TaskStatus.RUNNING, this.getMobileLocationItem());
                break;
        }
    }

    @Override
    public boolean isStopped() {
        // Without a target path there is nowhere to copy to, so the task counts as stopped.
        return super.isStopped() || this.getIdentifier() == null;
    }

    @Override
    public void cancel() {
        // Cancels both subtasks and marks the item cancelled, just as DownloadTask does.
        super.cancel();
        this.getTransferTask().cancel();
        this.getDecryptTask().cancel();
        this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
    }
}
