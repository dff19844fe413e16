/*
 * Stores a file again as a new item: the source sub-task loads the plain file (downloaded and
 * decrypted), the target sub-task uploads it as the target item (encrypted or not, as the target
 * says) and, where the source gives way, the crypt sub-task deletes it. Encrypting or decrypting
 * a file in place (MobileLocation.removeItem / restoreItem) is such a task; CrossCopyFileTask and
 * CrossMoveFileTask do the same between two mobile locations.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.task.core.callback.TransferItemPair;

import java.util.ArrayList;
import java.util.List;

public class CryptFileTask extends AbstractMobileLocationTask implements TransferItemPair, ChildCallback {

    protected MobileLocationItem sourceItem;
    protected MobileLocationItem targetItem;
    protected PurgeFileTask sourceSubTask;
    protected UploadFileTask targetSubTask;
    protected OverwriteTask cryptSubTask;

    protected CryptFileTask() {
    }

    public CryptFileTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(targetItem.getMobileLocation());
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;
        this.init();
    }

    public static CryptFileTask fromRecord(DatabaseTaskHolder record) {
        CryptFileTask task = new CryptFileTask();
        task.restore(record);
        return task;
    }

    protected void restore(DatabaseTaskHolder record) {
        this.restoreState(record);
        this.sourceItem = record.getSourceItem();
        this.targetItem = record.getTargetItem();
    }

    @Override
    public MobileLocationItem getSourceItem() {
        return this.sourceItem;
    }

    @Override
    public MobileLocationItem getTargetItem() {
        return this.targetItem;
    }

    public MobileLocationItem getSourceMobileLocationItem() {
        return this.sourceItem;
    }

    public MobileLocationItem getTargetMobileLocationItem() {
        return this.targetItem;
    }

    public PurgeFileTask getSourceSubTask() {
        return this.sourceSubTask;
    }

    public UploadFileTask getTargetSubTask() {
        return this.targetSubTask;
    }

    public OverwriteTask getCryptSubTask() {
        return this.cryptSubTask;
    }

    /** True if the file is stored encrypted by this task. */
    public boolean isEncrypting() {
        return this.targetItem.isEncrypted();
    }

    /** Whether the source is deleted once the target is stored. */
    protected boolean isReplacingSource() {
        return true;
    }

    @Override
    public void init() {
        this.getItemRepository().createOrUpdate(this.targetItem);
        this.setItemsState(TaskState.IDLE, this.sourceItem, this.targetItem);
        this.publishParentEvent(ParentItemsEvent.of(this.targetItem.getParentId()).setItem(this.targetItem));
    }

    @Override
    public void run() {
        this.setItemsState(TaskState.RUNNING, this.sourceItem, this.targetItem);
        try {
            this.sourceSubTask = new PurgeFileTask(this, this.sourceItem);
            if (this.runSubTask(this.sourceSubTask)) {
                this.targetItem.setStorageLocalPath(this.sourceItem.getPresentationCachePath());
                this.targetSubTask = new UploadFileTask(this.targetItem, this);
                if (this.runSubTask(this.targetSubTask)) {
                    if (this.isReplacingSource()) {
                        this.cryptSubTask = new OverwriteTask(this, this.sourceItem);
                        if (!this.runSubTask(this.cryptSubTask)) {
                            this.setItemsState(TaskState.FINISHED_WITH_SUBTASK_ERROR, this.sourceItem, this.targetItem);
                            return;
                        }
                    }
                    this.setItemsState(TaskState.FINISHED, this.sourceItem, this.targetItem);
                    this.publishParentEvent(ParentItemsEvent.of(this.targetItem.getParentId()).setItem(this.targetItem));
                    return;
                }
            }
            this.setItemsState(TaskState.FAILED_WITH_ERROR, this.sourceItem, this.targetItem);
            if (this.getParent() == null && this.getError() instanceof ItemAlreadyExistsError) {
                this.resolveConflict(false, this.sourceItem, this.targetItem);
            }
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("crypt-file-task run | cancelled");
            this.setItemsState(TaskState.CANCELLED, this.sourceItem, this.targetItem);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        for (AbstractMobileLocationTask subTask : new AbstractMobileLocationTask[] {this.sourceSubTask, this.targetSubTask, this.cryptSubTask}) {
            if (subTask != null && (subTask.isIdle() || subTask.isRunning())) {
                subTask.cancel();
            }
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

    /** A sub-task changed: a top-level task reports its own progress. */
    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem changed) {
        if (subTask.isRunning() && this.getParent() == null) {
            MobileLocationEventBus.getBus().publishAsync(TaskEvent.of(this));
        }
    }

    @Override
    public Progress getResult() {
        if (!this.isIdle() && !this.isRunning()) {
            return Progress.indeterminateProgress();
        }
        List<Progress> progresses = new ArrayList<>();
        progresses.add(this.sourceSubTask != null ? this.sourceSubTask.getResult() : Progress.empty());
        progresses.add(this.targetSubTask != null ? this.targetSubTask.getResult() : Progress.empty());
        return Progress.ofChildren(progresses);
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.sourceItem == null || this.sourceItem.isCompleted()
                || this.targetItem == null || this.targetItem.isCompleted();
    }
}
