/*
 * Uploads a local file into a folder of a mobile location: the local sub-task puts the file
 * (encrypted, for an encrypted item) into the upload cache, the cloud sub-task uploads it. A file
 * name that already exists in the folder ends the task with a FileExistsError.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.e.sync.api.ApiUploadTask;
import com.zenrodor.java.e.sync.api.FileSystemToApiTask;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.TaskManager;
import com.zenrodor.java.mobilelocation.task.callback.HasLocalPath;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;

import java.util.ArrayList;
import java.util.List;

public class UploadFileTask extends AbstractMobileLocationTask implements HasMobileLocationItem, HasLocalPath, TaskManager {

    private MobileLocationItem item;
    private String localPath;
    private FileSystemToApiTask localSubTask;
    private ApiUploadTask cloudSubTask;

    private UploadFileTask() {
    }

    public UploadFileTask(MobileLocationItem item) {
        this(item, null);
    }

    public UploadFileTask(MobileLocationItem item, ChildCallback parent) {
        super(item.getMobileLocation(), parent);
        this.item = item;
        this.localPath = item.getSourcePath();
        this.init();
    }

    public static UploadFileTask fromRecord(DatabaseTaskHolder record) {
        UploadFileTask task = new UploadFileTask();
        task.restoreState(record);
        task.item = record.getSourceItem();
        task.localPath = record.getLocalPath();
        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.item;
    }

    public MobileLocationItem getItem() {
        return this.item;
    }

    public MobileLocationItem getLocationItem() {
        return this.item;
    }

    @Override
    public String getLocalPath() {
        return this.localPath;
    }

    public FileSystemToApiTask getLocalSubTask() {
        return this.localSubTask;
    }

    public ApiUploadTask getCloudSubTask() {
        return this.cloudSubTask;
    }

    @Override
    public void init() {
        this.getItemRepository().createOrUpdate(this.item);
        this.setItemState(TaskState.IDLE, this.item);
        this.publishParentEvent(ParentItemsEvent.of(this.item.getParentId()).setItem(this.item));
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.item);
        try {
            if (this.item.getSourcePath() == null) {
                this.item.setStorageLocalPath(this.localPath);
            }
            this.localSubTask = new FileSystemToApiTask(this, this.item);
            if (this.runSubTask(this.localSubTask)) {
                this.cloudSubTask = new ApiUploadTask(this, this.item);
                if (this.runSubTask(this.cloudSubTask)) {
                    this.item.setPlaceholder(false);
                    this.getItemRepository().createOrUpdate(this.item);
                    this.setItemState(TaskState.FINISHED, this.item);
                    this.publishParentEvent(ParentItemsEvent.of(this.item.getParentId()).setItem(this.item));
                    return;
                }
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
            if (this.getParent() == null && this.getError() instanceof ItemAlreadyExistsError) {
                this.resolveConflict(false, this.item);
            }
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("upload-file-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        if (this.localSubTask != null && (this.localSubTask.isIdle() || this.localSubTask.isRunning())) {
            this.localSubTask.cancel();
        }
        if (this.cloudSubTask != null && (this.cloudSubTask.isIdle() || this.cloudSubTask.isRunning())) {
            this.cloudSubTask.cancel();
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

    /** A sub-task changed: a top-level upload reports its own progress. */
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
        progresses.add(this.localSubTask != null ? this.localSubTask.getResult() : Progress.empty());
        progresses.add(this.cloudSubTask != null ? this.cloudSubTask.getResult() : Progress.empty());
        return Progress.ofChildren(progresses);
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
