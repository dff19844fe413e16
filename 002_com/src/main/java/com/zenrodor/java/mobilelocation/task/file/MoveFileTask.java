/*
 * Moves a file to another folder of the same mobile location; the item keeps its stored name,
 * size and header, and the source's cache entry and cached files go to the target. A target name
 * that already exists ends the task with a ConflictError. CopyFileTask and ExtractTask (rename)
 * are moves with another storage call.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.error.ConflictError;
import com.zenrodor.java.task.core.callback.TransferItemPair;

public class MoveFileTask extends AbstractMobileLocationTask implements TransferItemPair {

    protected MobileLocationItem sourceItem;
    protected MobileLocationItem targetItem;

    protected MoveFileTask() {
    }

    public MoveFileTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        this(null, sourceItem, targetItem);
    }

    public MoveFileTask(ChildCallback parent, MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(targetItem.getMobileLocation(), parent);
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;
        this.init();
    }

    public static MoveFileTask fromRecord(DatabaseTaskHolder record) {
        MoveFileTask task = new MoveFileTask();
        task.restoreState(record);
        task.sourceItem = record.getSourceItem();
        task.targetItem = record.getTargetItem();
        return task;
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

    public MobileLocationItem getStoredSourceItem() {
        return this.sourceItem;
    }

    public MobileLocationItem getStoredTargetItem() {
        return this.targetItem;
    }

    @Override
    public void init() {
        this.getItemRepository().createOrUpdate(this.targetItem);
        this.setItemsState(TaskState.IDLE, this.sourceItem, this.targetItem);
        this.publishParentEvent(ParentItemsEvent.of(this.targetItem.getParentId()).setItem(this.targetItem));
    }

    /** The storage call of this task: moves the source into the target's folder. */
    protected CloudItem transfer() throws Exception {
        return this.getCloudFacade().moveFile(this.sourceItem.getStorageId(), this.targetItem.getParentStorageId(), this.sourceItem.getFileName(), this.sourceItem.getParentStorageId(), this.getCancellationToken());
    }

    /** The name the item gets in the target folder. */
    protected String getTargetFileName() throws Exception {
        return this.sourceItem.getFileName();
    }

    /** Moves the cached files and the cache entry of the source to the target. */
    protected void updateCache() {
        this.getItemRepository().move(this.sourceItem, this.targetItem);
        this.publishParentEvent(ParentItemsEvent.of(this.sourceItem.getParentId()).setItemId(this.sourceItem));
    }

    @Override
    public void run() {
        this.setItemsState(TaskState.RUNNING, this.sourceItem, this.targetItem);
        try {
            this.getCancellationToken().throwIfCancelled();
            String targetName = this.getTargetFileName();
            boolean exists = this.sourceItem.isDirectory()
                    ? this.getCloudFacade().existsDirectory(this.targetItem.getParentStorageId(), targetName, this.getCancellationToken())
                    : this.getCloudFacade().existsFile(this.targetItem.getParentStorageId(), targetName, this.getCancellationToken());
            if (exists) {
                this.setError(new ConflictError());
                this.setItemsState(TaskState.FAILED_WITH_ERROR, this.sourceItem, this.targetItem);
                if (this.getParent() == null) {
                    this.resolveConflict(false, this.sourceItem, this.targetItem);
                }
                return;
            }

            CloudItem result = this.transfer();
            if (result == null) {
                throw new java.io.IOException("transferred item not found: " + targetName);
            }
            this.targetItem.updateFrom(result);
            this.targetItem.setHeader(this.sourceItem.getHeaderString(), this.sourceItem.getHeaderHash());
            this.getCrypto().decorateItem(this.targetItem);
            this.updateCache();
            this.setItemsState(TaskState.FINISHED, this.sourceItem, this.targetItem);
            this.publishParentEvent(ParentItemsEvent.of(this.targetItem.getParentId()).setItem(this.targetItem));
        } catch (CancelledException e) {
            Logger.getMobileLocation().info(this.getLogName() + " run | cancelled");
            this.setItemsState(TaskState.CANCELLED, this.sourceItem, this.targetItem);
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable(this.getLogName() + " run", e);
            this.setError(new GeneralError());
            this.setItemsState(TaskState.FAILED_WITH_ERROR, this.sourceItem, this.targetItem);
        }
    }

    protected String getLogName() {
        return "move-file-task";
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

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.sourceItem == null || this.sourceItem.isCompleted()
                || this.targetItem == null || this.targetItem.isCompleted();
    }
}
