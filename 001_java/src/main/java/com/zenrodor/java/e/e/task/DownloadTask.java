/*
 * Fetches one item in two steps: an ApiDownloadTask transfers it, and when that reports FINISHED
 * an ApiToFileSystemTask runs, after which the item is marked finished. run starts only the
 * transfer. The follow-up step and all stage mirroring happen in onTaskUpdated, which tells the
 * two subtasks apart by identity. The item is persisted as a foreign key, while the subtasks are
 * rebuilt on construction and in fromRecord. Subclasses such as DownloadFileTask reuse the same
 * fields and chaining, and the protected constructor leaves init to them.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.filesystemtoapi.ApiDownloadTask;
import com.zenrodor.java.e.e.filesystemtoapi.ApiToFileSystemTask;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Task_Download")
public class DownloadTask extends com.zenrodor.java.mobile.AbstractMobileLocationTask implements com.zenrodor.java.mobile.task.Task2, MobileLocationItemHolder {

    public static final String ITEM_FK_COLUMN = "mobile_location_item_fk";

    /**
     * Protected so that subclasses restoring from a record can assign it directly.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = ITEM_FK_COLUMN)
    protected MobileLocationItem mobileLocationItem;

    /**
     * Package-private so that DownloadFileTask.fromRecord can rebuild them; neither is persisted.
     */
    ApiDownloadTask transferTask;
    ApiToFileSystemTask decryptTask;

    /**
     * Only for internal use
     */
    protected DownloadTask() {
    }

    public DownloadTask(MobileLocationItem mobileLocationItem) {
        this(null, mobileLocationItem);
    }

    /**
     * Both subtasks are created before the init check, so a subclass can rely on them existing.
     */
    protected DownloadTask(com.zenrodor.java.mobile.task.Task2 task, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), task);

        this.mobileLocationItem = mobileLocationItem;
        this.transferTask = new ApiDownloadTask(this, mobileLocationItem);
        this.decryptTask = new ApiToFileSystemTask(this, mobileLocationItem);

        // init runs here only when the object is exactly a DownloadTask; a subclass calls init
        // itself once its own fields are set, as DownloadFileTask does after storing targetPath.
        if (this.isSameClass(DownloadTask.class)) {
            this.init();
        }
    }

    /**
     * Restores the stage and the item from a record and recreates both subtasks; init is not
     * called.
     */
    public static DownloadTask fromRecord(TaskRecord taskRecord) {
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.restoreState(taskRecord);
        downloadTask.mobileLocationItem = taskRecord.getSourceItem();
        downloadTask.transferTask = new ApiDownloadTask(downloadTask, downloadTask.mobileLocationItem);
        downloadTask.decryptTask = new ApiToFileSystemTask(downloadTask, downloadTask.mobileLocationItem);
        return downloadTask;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    public ApiDownloadTask getTransferTask() {
        return this.transferTask;
    }

    public ApiToFileSystemTask getDecryptTask() {
        return this.decryptTask;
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
            // Only the transfer starts here; the second step is started from onTaskUpdated.
            this.getTransferTask().run();
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("download-task run | task cancelled");
            this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
        }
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
    public TaskProgress getDefaultContext() {
        // Terminal stages report indeterminate progress.
        if (isFinished() || isFinishedWithSubtaskError() || isCancelled() || hasFailed()) {
            return TaskProgress.createIndeterminate();
        }

        final List<TaskProgress> tasks = new ArrayList<>();
        // The decrypt step contributes progress only for encrypted items; for a plain item the
        // list holds just the transfer progress.
        if (this.getMobileLocationItem().isEncrypted()) {
            tasks.add(this.getDecryptTask().getDefaultContext());
        }

        tasks.add(this.getTransferTask().getDefaultContext());
        return TaskProgress.ofChildren(tasks);
    }

    @Override
    public void onTaskUpdated(AbstractMobileLocationTask task, MobileLocationItem locationItem) {
        switch (task.getCurrentStage()) {
            case FINISHED:
                // Once the transfer finishes, the second step always runs, whether or not the item
                // is encrypted.
                if (task == this.getTransferTask()) {
                    try {
                        this.getCancellationToken().throwIfCancelled();
                        this.getDecryptTask().run();
                    } catch (CancelledException e) {
                        Logger.getMobileLocation().info("download-task on-sub-task-changed | task cancelled");
                        this.setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
                    }
                } else if (task == this.getDecryptTask()) {
                    // The item is marked finished only after the second step completes.
                    this.setItemStage(TaskStatus.FINISHED, this.getMobileLocationItem());
                }
                break;
            case CANCELLED:
                this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
                break;
            case FAILED_WITH_ERROR:
                this.setError(task.getError());
                // For general and storage errors, handleError decides whether the item is marked
                // failed; any other error fails it at once.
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
        // A missing item or subtask counts as stopped, as does either subtask reporting stopped.
        return super.isStopped() || this.getMobileLocationItem() == null || this.getMobileLocationItem().isValid() ||
                this.getTransferTask() == null || this.getTransferTask().isStopped() ||
                this.getDecryptTask() == null || this.getDecryptTask().isStopped();
    }

    @Override
    public void reset() {
        super.reset();
        // Reset and cancel always reach both subtasks; cancel then marks the item cancelled.
        this.getTransferTask().reset();
        this.getDecryptTask().reset();
    }

    @Override
    public void cancel() {
        super.cancel();
        this.getTransferTask().cancel();
        this.getDecryptTask().cancel();
        this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
    }
}
