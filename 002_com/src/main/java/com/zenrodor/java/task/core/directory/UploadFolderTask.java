/*
 * Uploads a local folder (the item's file system path) with everything below it into a folder of
 * a mobile location, under the item's display name and encrypted as the item says: a
 * CreateFolderTask per folder, an UploadFileTask per file. An existing folder of that name ends
 * the task with a ConflictError; files that fail leave it finished with sub-task errors.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.FileSystemSnapshotIterable;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.error.ConflictError;
import com.zenrodor.java.mobilelocation.task.file.CreateFolderTask;
import com.zenrodor.java.mobilelocation.task.file.UploadFileTask;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.task.core.callback.ItemSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadFolderTask extends AbstractMobileLocationTask implements ItemSource, ChildCallback {

    private MobileLocationItem item;
    private List<AbstractMobileLocationTask> subTasks = new CopyOnWriteArrayList<>();

    private UploadFolderTask() {
    }

    public UploadFolderTask(MobileLocationItem item) {
        this(item, null);
    }

    public UploadFolderTask(MobileLocationItem item, ChildCallback parent) {
        super(item.getMobileLocation(), parent);
        this.item = item;
        this.init();
    }

    public static UploadFolderTask fromRecord(DatabaseTaskHolder record) {
        UploadFolderTask task = new UploadFolderTask();
        task.restoreState(record);
        task.item = record.getSourceItem();
        return task;
    }

    @Override
    public MobileLocationItem getItem() {
        return this.item;
    }

    public MobileLocationItem getFolder() {
        return this.item;
    }

    public List<AbstractMobileLocationTask> getSubTasks() {
        return this.subTasks;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.item);
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.item);
        this.subTasks.clear();
        try {
            FileSystemSnapshotIterable snapshot = new FileSystemSnapshotIterable(this.getMobileLocation(), this.item, this.getCancellationToken());

            // the stored folder of each local folder, by the id of its snapshot item
            Map<String, MobileLocationItem> folders = new HashMap<>();
            boolean failedSubTask = false;
            for (MobileLocationItem local : snapshot.getItems()) {
                this.getCancellationToken().throwIfCancelled();
                if (local == this.item) {
                    CreateFolderTask rootTask = new CreateFolderTask(this.item, this);
                    this.subTasks.add(rootTask);
                    if (!this.runSubTask(rootTask)) {
                        this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
                        if (this.getParent() == null && this.getError() instanceof ConflictError) {
                            this.resolveConflict(false, this.item);
                        }
                        return;
                    }
                    folders.put(this.item.getId(), this.item);
                    continue;
                }
                MobileLocationItem parent = folders.get(local.getParentId());
                if (parent == null) {
                    failedSubTask = true;
                    continue;
                }
                MobileLocationItem child = new MobileLocationItem(this.getMobileLocation(), parent.getStorageId(), parent.getId(),
                        local.getDisplayName(), local.getDisplayFileSize(), this.item.isEncrypted(), local.isDirectory());
                AbstractMobileLocationTask subTask;
                if (local.isDirectory()) {
                    subTask = new CreateFolderTask(child, this);
                } else {
                    child.setStorageLocalPath(local.getFileSystemPath());
                    subTask = new UploadFileTask(child, this);
                }
                this.subTasks.add(subTask);
                if (this.runSubTask(subTask)) {
                    if (local.isDirectory()) {
                        folders.put(local.getId(), child);
                    }
                } else {
                    failedSubTask = true;
                }
            }
            this.setItemState(failedSubTask ? TaskState.FINISHED_WITH_SUBTASK_ERROR : TaskState.FINISHED, this.item);
            this.publishParentEvent(ParentItemsEvent.of(this.item.getParentId()).setItem(this.item));
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("upload-folder-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("upload-folder-task run", e);
            this.setError(new GeneralError());
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        for (AbstractMobileLocationTask subTask : this.subTasks) {
            if (subTask.isIdle() || subTask.isRunning()) {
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

    /** A sub-task changed: a top-level upload reports its own progress. */
    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem changed) {
        if (subTask.isRunning() && this.getParent() == null) {
            MobileLocationEventBus.getBus().publishAsync(TaskEvent.of(this));
        }
    }

    @Override
    public Progress getResult() {
        if (!this.isRunning() || this.subTasks.isEmpty()) {
            return Progress.indeterminateProgress();
        }
        List<Progress> progresses = new ArrayList<>();
        for (AbstractMobileLocationTask subTask : this.subTasks) {
            progresses.add(subTask.getResult());
        }
        return Progress.ofChildren(progresses);
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
