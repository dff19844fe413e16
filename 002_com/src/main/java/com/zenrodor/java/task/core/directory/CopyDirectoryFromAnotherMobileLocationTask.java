/*
 * Copies a directory from one mobile location to another as a two-step directory task. doRun
 * resets and restarts it, and the content task runs first. accept, called by both children, copies
 * their state up, sets the target's file system path and starts the directory task once the
 * content step is done. restore rebuilds an instance from a stored DatabaseTaskHolder.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = "Task_Copy_Directory_From_Another_Mobile_Location")
public class CopyDirectoryFromAnotherMobileLocationTask extends AbstractDirectoryTask implements ChildCallback, TransferItemPair {

    protected CopyDirectoryFromAnotherMobileLocationTask() {
        // default constructor for OrmLite
    }

    /**
     * init runs only when the object is exactly this class; a subclass instance leaves this
     * constructor without init having been called.
     */
    public CopyDirectoryFromAnotherMobileLocationTask(MobileLocationItem sourceLocationItem, MobileLocationItem targetLocationItem) {
        super(sourceLocationItem, targetLocationItem);
        if (this.isSameClass(CopyDirectoryFromAnotherMobileLocationTask.class)) {
            this.init();
        }
    }

    /**
     * Restores the stored state and items, but creates the child tasks anew rather than restoring
     * them, so their progress starts over.
     */
    public static CopyDirectoryFromAnotherMobileLocationTask restore(DatabaseTaskHolder task) {
        CopyDirectoryFromAnotherMobileLocationTask targetTask = new CopyDirectoryFromAnotherMobileLocationTask();
        targetTask.restoreState(task);
        targetTask.sourceLocationItem = task.getSourceItem();
        targetTask.targetLocationItem = task.getTargetItem();
        targetTask.contentTask = new PendingFolderTask(targetTask.sourceLocationItem, targetTask);
        targetTask.directoryTask = new UploadFolderTask(targetTask.targetLocationItem, targetTask);
        return targetTask;
    }

    /**
     * Refuses to start while idle or running. Otherwise it resets, re-registers and runs, in that
     * order, so the children start clean and the items are IDLE before turning RUNNING.
     */
    @Override
    public void doRun() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }
        this.reset();
        this.init();
        this.run();
    }

    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem item) {
        switch(subTask.getState()) {
        case CANCELLED:
            // cancel already cancels the other child and marks both items CANCELLED; the target's
            // parent is then notified.
            this.cancel();
            this.publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(this.getTargetItem()));
            this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
            break;
        case FAILED_WITH_ERROR:
            this.setError(subTask.getError());
            this.publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(this.getTargetItem()));
            this.setItemsState(TaskState.FAILED_WITH_ERROR, this.getSourceItem(), this.getTargetItem());
            break;
        case FINISHED:
        case FINISHED_WITH_SUBTASK_ERROR:
            // When the content step ends, the target path is built from the content task's path
            // and the target's display name, then the directory task runs. For path /a/b and name
            // Photos with the / separator, the path becomes /a/b/Photos.
            if (subTask.equals(this.getContentTask())) {
                try {
                    this.getCancellationToken().throwIfCancelled();
                    this.getTargetItem().setFileSystemPath(this.getContentTask().getPath() + File.separator + this.getTargetItem().getDisplayName());
                    this.getDirectoryTask().run();
                } catch (CancelledException e) {
                    Logger.getMobileLocation().info("copy-directory-from-another-mobile-location-task on-sub-task-changed | task cancelled");
                    this.publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItemId(this.getTargetItem()));
                    this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
                }
            } else if (subTask.equals(this.getDirectoryTask())) {
                // A subtask error in either step makes the whole copy FINISHED_WITH_SUBTASK_ERROR.
                if (this.getContentTask().isFinishedWithSubtaskError() || this.getDirectoryTask().isFinishedWithSubtaskError()) {
                    this.setItemsState(TaskState.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getTargetItem());
                } else {
                    this.setItemsState(TaskState.FINISHED, this.getSourceItem(), this.getTargetItem());
                }
            }
            break;
        case RUNNING:
            this.setItemsState(TaskState.RUNNING, this.getSourceItem(), this.getTargetItem());
            break;
        default:
            break;
        }
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted();
    }

    /**
     * Resets the children too, so a rerun through doRun starts both steps again; both must already
     * exist.
     */
    @Override
    public void reset() {
        super.reset();
        this.getContentTask().reset();
        this.getDirectoryTask().reset();
    }

}
