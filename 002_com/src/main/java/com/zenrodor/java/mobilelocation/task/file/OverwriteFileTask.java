/*
 * Stores a changed local file over an existing file of a mobile location: the local sub-task
 * puts the file (encrypted, for an encrypted item) into the upload cache, the remote sub-task
 * replaces the stored file with it.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.e.sync.api.ApiOverwriteTask;
import com.zenrodor.java.e.sync.api.FileSystemToApiTask;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.TaskManager;
import com.zenrodor.java.mobilelocation.task.callback.HasLocalPath;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;

public class OverwriteFileTask extends AbstractMobileLocationTask implements HasMobileLocationItem, HasLocalPath, TaskManager {

    private MobileLocationItem item;
    private String localPath;
    private FileSystemToApiTask localSubTask;
    private ApiOverwriteTask remoteSubTask;

    private OverwriteFileTask() {
    }

    public OverwriteFileTask(MobileLocationItem item, String localPath) {
        super(item.getMobileLocation());
        this.item = item;
        this.localPath = localPath;
        this.init();
    }

    public static OverwriteFileTask fromRecord(DatabaseTaskHolder record) {
        OverwriteFileTask task = new OverwriteFileTask();
        task.restoreState(record);
        task.item = record.getSourceItem();
        task.localPath = record.getLocalPath();
        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.item;
    }

    @Override
    public String getLocalPath() {
        return this.localPath;
    }

    public FileSystemToApiTask getLocalSubTask() {
        return this.localSubTask;
    }

    public ApiOverwriteTask getRemoteSubTask() {
        return this.remoteSubTask;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.item);
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.item);
        try {
            this.item.setStorageLocalPath(this.localPath);
            this.localSubTask = new FileSystemToApiTask(this, this.item);
            if (this.runSubTask(this.localSubTask)) {
                this.remoteSubTask = new ApiOverwriteTask(this, this.item);
                if (this.runSubTask(this.remoteSubTask)) {
                    this.setItemState(TaskState.FINISHED, this.item);
                    return;
                }
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("overwrite-file-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (this.localSubTask != null && (this.localSubTask.isIdle() || this.localSubTask.isRunning())) {
            this.localSubTask.cancel();
        }
        if (this.remoteSubTask != null && (this.remoteSubTask.isIdle() || this.remoteSubTask.isRunning())) {
            this.remoteSubTask.cancel();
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
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
