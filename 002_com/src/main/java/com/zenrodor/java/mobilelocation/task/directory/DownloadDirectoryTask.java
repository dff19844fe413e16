/*
 * Downloads a folder of a mobile location with everything below it into a new temporary local
 * folder (DownloadDirectoryToTask: into a chosen one): the folder is created there under its
 * display name, sub-folders follow the tree and every file is downloaded (and decrypted) by a
 * DownloadFileToTask sub-task. Files that fail leave the task finished with sub-task errors.
 */
package com.zenrodor.java.mobilelocation.task.directory;

import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.Snapshot;
import com.zenrodor.java.mobilelocation.task.callback.HasLocalPath;
import com.zenrodor.java.mobilelocation.task.file.DownloadFileToTask;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.task.core.callback.ItemSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadDirectoryTask extends AbstractMobileLocationTask implements ItemSource, HasLocalPath, ChildCallback {

    protected MobileLocationItem item;
    protected String localPath;
    protected List<DownloadFileToTask> subTasks = new CopyOnWriteArrayList<>();

    protected DownloadDirectoryTask() {
    }

    public DownloadDirectoryTask(MobileLocationItem item) {
        this(null, item);
    }

    public DownloadDirectoryTask(ChildCallback parent, MobileLocationItem item) {
        this(parent, item, FileHelper.getTempFilePath(UUID.randomUUID().toString()));
    }

    protected DownloadDirectoryTask(ChildCallback parent, MobileLocationItem item, String localPath) {
        super(item.getMobileLocation(), parent);
        this.item = item;
        this.localPath = localPath;
        this.init();
    }

    public static DownloadDirectoryTask fromRecord(DatabaseTaskHolder record) {
        DownloadDirectoryTask task = new DownloadDirectoryTask();
        task.restore(record);
        return task;
    }

    protected void restore(DatabaseTaskHolder record) {
        this.restoreState(record);
        this.item = record.getSourceItem();
        this.localPath = record.getLocalPath();
    }

    @Override
    public MobileLocationItem getItem() {
        return this.item;
    }

    /** The folder the downloaded folder is created in. */
    @Override
    public String getLocalPath() {
        return this.localPath;
    }

    public List<DownloadFileToTask> getSubTasks() {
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
            Snapshot snapshot = new Snapshot(this.getMobileLocation(), this.item, this.getCancellationToken());
            this.getCancellationToken().throwIfCancelled();

            // local folder of each downloaded folder, by item id
            Map<String, File> folders = new HashMap<>();
            boolean failedSubTask = false;
            for (MobileLocationItem child : snapshot.getItems()) {
                this.getCancellationToken().throwIfCancelled();
                File parentFolder = child.equals(this.item) ? new File(this.localPath) : folders.get(child.getParentId());
                if (parentFolder != null && !parentFolder.isDirectory() && !parentFolder.mkdirs()) {
                    throw new IOException("could not create folder " + parentFolder);
                }
                if (parentFolder == null) {
                    continue;
                }
                if (child.isDirectory()) {
                    File folder = new File(parentFolder, child.getDisplayName());
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("could not create folder " + folder);
                    }
                    folders.put(child.getId(), folder);
                } else {
                    DownloadFileToTask subTask = new DownloadFileToTask(this, child, parentFolder.getPath());
                    this.subTasks.add(subTask);
                    if (!this.runSubTask(subTask)) {
                        failedSubTask = true;
                    }
                }
            }
            this.setItemState(failedSubTask ? TaskState.FINISHED_WITH_SUBTASK_ERROR : TaskState.FINISHED, this.item);
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("download-directory-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("download-directory-task run", e);
            this.setError(new GeneralError());
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        for (DownloadFileToTask subTask : this.subTasks) {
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

    /** A sub-task changed: a top-level download reports its own progress. */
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
        for (DownloadFileToTask subTask : this.subTasks) {
            progresses.add(subTask.getResult());
        }
        return Progress.ofChildren(progresses);
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
