/*
 * Deletes a file or folder of a mobile location from the storage and from the location's item
 * cache; the folder view is told that the item is gone.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;

public class DeleteFileTask extends AbstractMobileLocationTask implements HasMobileLocationItem {

    protected MobileLocationItem item;

    protected DeleteFileTask() {
    }

    public DeleteFileTask(MobileLocationItem item) {
        this(null, item);
    }

    public DeleteFileTask(ChildCallback parent, MobileLocationItem item) {
        super(item.getMobileLocation(), parent);
        this.item = item;
        this.init();
    }

    public static DeleteFileTask fromRecord(DatabaseTaskHolder record) {
        DeleteFileTask task = new DeleteFileTask();
        task.restoreState(record);
        task.item = record.getSourceItem();
        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.item;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.item);
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.item);
        try {
            this.getCancellationToken().throwIfCancelled();
            if (this.item.getStorageId() != null) {
                if (this.item.isDirectory()) {
                    this.getCloudFacade().deleteDirectory(this.item.getStorageId(), this.getCancellationToken());
                } else {
                    this.getCloudFacade().deleteFile(this.item.getStorageId(), this.getCancellationToken());
                }
            }
            this.getItemRepository().remove(this.item);
            this.publishParentEvent(ParentItemsEvent.of(this.item.getParentId()).setItemId(this.item));
            this.setItemState(TaskState.FINISHED, this.item);
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("delete-file-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("delete-file-task run", e);
            this.setError(new GeneralError());
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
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

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
