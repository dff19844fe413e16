/*
 * Encrypts or decrypts a folder in three chained stages driven by accept. The content task
 * finishes first, then the directory task runs with the target's local path set. Last, the crypt
 * subtask, an OverwriteTask over the source, runs. Each stage's state report moves the chain on or
 * sets the final state of both items; a cancelled crypt stage still ends as FINISHED, and a failed
 * one as FINISHED_WITH_SUBTASK_ERROR.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;
import com.j256.ormlite.table.DatabaseTable;
import lombok.Getter;

import java.io.File;

@DatabaseTable(tableName = "Task_Crypt_Directory")
public class CryptDirectoryTask extends AbstractDirectoryTask implements ChildCallback, TransferItemPair {

    @Getter
    private OverwriteTask cryptSubTask;

    private CryptDirectoryTask() {}

    public CryptDirectoryTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(sourceItem, targetItem);

        // The suffix follows the target's encryption flag; for example, a folder named Docs with
        // an encrypted target is shown as Docs_encrypted.
        String suffix = targetItem.isEncrypted() ? "_encrypted" : "_decrypted";
        this.targetLocationItem.setDisplayName(targetItem.getDisplayName() + suffix);
        this.cryptSubTask = new OverwriteTask(this, sourceItem);

        this.init();
    }

    /**
     * Rebuilds all three subtasks from the stored items without calling init, so nothing starts
     * until doRun is called.
     */
    public static CryptDirectoryTask fromState(DatabaseTaskHolder state) {
        CryptDirectoryTask task = new CryptDirectoryTask();
        task.restoreState(state);
        task.sourceLocationItem = state.getStoredSourceItem();
        task.targetLocationItem = state.getStoredTargetItem();
        task.contentTask = new PendingFolderTask(task.sourceLocationItem, task);
        task.directoryTask = new UploadFolderTask(task.targetLocationItem, task);
        task.cryptSubTask = new OverwriteTask(task, task.sourceLocationItem);
        return task;
    }

    /** The name the stored tasks are restored by (= fromState). */
    public static CryptDirectoryTask create(DatabaseTaskHolder state) {
        return fromState(state);
    }

    public boolean isTargetEncrypted() {
        return this.getTargetItem().isEncrypted();
    }

    @Override
    public void cancel() {
        super.cancel();

        // The crypt subtask is cancelled only while it is idle or running, so a completed one
        // keeps its state.
        if (this.getCryptSubTask().isIdle() || this.getCryptSubTask().isRunning()) {
            this.getCryptSubTask().cancel();
        }
    }

    @Override
    public void doRun() throws Exception {
        if (!this.isIdle() && !this.isRunning()) {
            this.reset();
            this.init();
            this.run();
        } else {
            throw new Exception("Task is already running.");
        }
    }

    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem item) {
        switch (subTask.getState()) {
            case FINISHED:
            case FINISHED_WITH_SUBTASK_ERROR:
                try {
                    if (subTask.equals(this.getContentTask())) {
                        this.getCancellationToken().throwIfCancelled();
                        // Example: a content local path of /tmp/x and a source named Docs give
                        // /tmp/x/Docs on a system using a slash separator.
                        this.getTargetItem()
                            .setFileSystemPath(
                                this.getContentTask().getLocalPath() + File.separator +
                                this.getSourceItem().getDisplayName());
                        this.getDirectoryTask().run();
                    } else if (subTask.equals(this.getDirectoryTask())) {
                        // An error in either earlier stage ends the task as
                        // FINISHED_WITH_SUBTASK_ERROR and the crypt subtask is not run.
                        if (this.getContentTask().isFinishedWithSubtaskError() ||
                            this.getDirectoryTask().isFinishedWithSubtaskError()) {
                            this.setItemsState(TaskState.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(),
                                               this.getTargetItem());
                        } else {
                            this.getCancellationToken().throwIfCancelled();
                            // The task is removed from the source's running tasks before the crypt
                            // subtask overwrites the source.
                            this.getSourceItem().removeRunningTask(this);
                            this.getCryptSubTask().run();
                        }
                    } else if (subTask.equals(this.getCryptSubTask())) {
                        this.setItemsState(TaskState.FINISHED, this.getSourceItem(), this.getTargetItem());
                    }
                } catch (CancelledException e) {
                    Logger.getMobileLocation().info("crypt-directory-task on-sub-task-changed | task cancelled");
                    this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
                }
                break;
            case CANCELLED:
                // Cancelling either earlier stage cancels the whole task, including the crypt
                // subtask if it has not completed.
                if (subTask.equals(this.getContentTask()) || subTask.equals(this.getDirectoryTask())) {
                    this.cancel();
                    this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
                } else if (subTask.equals(this.getCryptSubTask())) {
                    this.setItemsState(TaskState.FINISHED, this.getSourceItem(), this.getTargetItem());
                }
                break;
            case FAILED_WITH_ERROR:
                // The subtask's error is copied onto this task before the state is chosen from
                // which stage failed.
                this.setError(subTask.getError());
                if (subTask.equals(this.getContentTask()) || subTask.equals(this.getDirectoryTask())) {
                    this.setItemsState(TaskState.FAILED_WITH_ERROR, this.getSourceItem(), this.getTargetItem());
                } else if (subTask.equals(this.getCryptSubTask())) {
                    this.setItemsState(TaskState.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getTargetItem());
                }
                break;
            case RUNNING:
                // Running reports from the crypt subtask are ignored, so the state set after the
                // earlier stages stays unchanged.
                if (subTask != this.getCryptSubTask()) {
                    this.setItemsState(TaskState.RUNNING, this.getSourceItem(), this.getTargetItem());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isCompleted() {
        // Also counts as completed when the crypt subtask is missing or completed.
        return super.isCompleted() || (this.getCryptSubTask() == null || this.getCryptSubTask().isCompleted());
    }

    @Override
    public void reset() {
        super.reset();
        // All three subtasks are reset so that doRun can start the chain again from the content
        // task.
        this.getDirectoryTask().reset();
        this.getContentTask().reset();
        this.getCryptSubTask().reset();
    }
}
