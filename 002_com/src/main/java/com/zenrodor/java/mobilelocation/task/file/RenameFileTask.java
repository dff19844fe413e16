/*
 * Renames a file (or, as RenameFolderTask, a folder) of a mobile location. The primary sub-task
 * renames the stored item (an ExtractTask: the item keeps its metadata, the cache entry moves to
 * the new name); when the file was loaded for opening, the secondary sub-task loads it again
 * under the new name.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.error.ConflictError;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;

public class RenameFileTask extends AbstractMobileLocationTask implements HasMobileLocationItem, ChildCallback {

    protected MobileLocationItem item;
    protected String newName;
    protected ExtractTask primarySubTask;
    protected PurgeFileTask secondarySubTask;

    protected RenameFileTask() {
    }

    public RenameFileTask(MobileLocationItem item, String newName) {
        super(item.getMobileLocation());
        this.item = item;
        this.newName = newName;
        this.init();
    }

    public static RenameFileTask fromRecord(DatabaseTaskHolder record) {
        RenameFileTask task = new RenameFileTask();
        task.restoreState(record);
        task.item = record.getSourceItem();
        task.newName = record.getTargetItem() != null ? record.getTargetItem().getDisplayName() : null;
        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.item;
    }

    public String getNewName() {
        return this.newName;
    }

    public ExtractTask getPrimarySubTask() {
        return this.primarySubTask;
    }

    public PurgeFileTask getSecondarySubTask() {
        return this.secondarySubTask;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.item);
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.item);
        try {
            boolean presented = this.item.getPresentationCachePath() != null;
            MobileLocationItem renamed = new MobileLocationItem(this.getMobileLocation(), this.item.getParentStorageId(), this.item.getParentId(),
                    this.newName, this.item.getDisplayFileSize(), this.item.isEncrypted(), this.item.isDirectory());
            renamed.setFileSize(this.item.getFileSize());
            this.primarySubTask = new ExtractTask(this, this.item, renamed);
            // the sub-task's cache move cancels the running tasks of the source item: not this one
            this.item.removeRunningTask(this);
            if (!this.runSubTask(this.primarySubTask)) {
                this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
                if (this.getParent() == null && this.getError() instanceof ConflictError) {
                    this.resolveConflict(false, this.item, renamed);
                }
                return;
            }
            if (presented && !renamed.isDirectory()) {
                this.secondarySubTask = new PurgeFileTask(this, renamed);
                if (!this.runSubTask(this.secondarySubTask)) {
                    this.setItemState(TaskState.FINISHED_WITH_SUBTASK_ERROR, this.item);
                    return;
                }
            }
            this.item = renamed;
            this.setItemState(TaskState.FINISHED, this.item);
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("rename-file-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (this.primarySubTask != null && (this.primarySubTask.isIdle() || this.primarySubTask.isRunning())) {
            this.primarySubTask.cancel();
        }
        if (this.secondarySubTask != null && (this.secondarySubTask.isIdle() || this.secondarySubTask.isRunning())) {
            this.secondarySubTask.cancel();
        }
    }

    @Override
    public void doRun() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }
        this.reset();
        this.init();
        this.run();
    }

    /** A sub-task changed: a top-level rename reports its own progress. */
    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem changed) {
        if (subTask.isRunning() && this.getParent() == null) {
            MobileLocationEventBus.getBus().publishAsync(TaskEvent.of(this));
        }
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
