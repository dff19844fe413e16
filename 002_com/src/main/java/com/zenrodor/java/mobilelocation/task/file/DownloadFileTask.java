/*
 * Downloads a file of a mobile location: the primary sub-task loads the stored file into the
 * download cache, the secondary one decrypts it (or takes it as it is) into the presentation
 * cache. With a local path the result is then copied there (into it, when it is a folder).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.e.sync.api.ApiDownloadTask;
import com.zenrodor.java.e.sync.api.ApiToFileSystemTask;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.callback.HasLocalPath;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class DownloadFileTask extends AbstractMobileLocationTask implements HasMobileLocationItem, HasLocalPath, ChildCallback {

    protected MobileLocationItem item;
    protected String localPath;
    protected ApiDownloadTask primarySubTask;
    protected ApiToFileSystemTask secondarySubTask;

    protected DownloadFileTask() {
    }

    public DownloadFileTask(MobileLocationItem item, String localPath) {
        this(null, item, localPath);
    }

    public DownloadFileTask(ChildCallback parent, MobileLocationItem item, String localPath) {
        super(item.getMobileLocation(), parent);
        this.item = item;
        this.localPath = localPath;
        this.init();
    }

    public static DownloadFileTask fromRecord(DatabaseTaskHolder record) {
        DownloadFileTask task = new DownloadFileTask();
        task.restore(record);
        return task;
    }

    protected void restore(DatabaseTaskHolder record) {
        this.restoreState(record);
        this.item = record.getSourceItem();
        this.localPath = record.getLocalPath();
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.item;
    }

    public MobileLocationItem getItem() {
        return this.item;
    }

    @Override
    public String getLocalPath() {
        return this.localPath;
    }

    public ApiDownloadTask getPrimarySubTask() {
        return this.primarySubTask;
    }

    public ApiToFileSystemTask getSecondarySubTask() {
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
            this.primarySubTask = new ApiDownloadTask(this, this.item);
            if (this.runSubTask(this.primarySubTask)) {
                this.secondarySubTask = new ApiToFileSystemTask(this, this.item);
                if (this.runSubTask(this.secondarySubTask)) {
                    if (this.localPath != null) {
                        this.copyToLocalPath();
                    }
                    this.setItemState(TaskState.FINISHED, this.item);
                    return;
                }
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("download-file-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        } catch (IOException e) {
            Logger.getMobileLocation().errorWithThrowable("download-file-task run", e);
            this.setError(new GeneralError());
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
        }
    }

    /** Copies the plain file from the presentation cache to the local path. */
    protected void copyToLocalPath() throws IOException {
        String presented = this.item.getPresentationCachePath();
        if (presented == null) {
            throw new IOException("no presentation file of " + this.item.getId());
        }
        File target = new File(this.localPath);
        if (target.isDirectory()) {
            target = new File(target, this.item.getDisplayName());
        }
        Files.copy(new File(presented).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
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

    /** A sub-task changed: a top-level download reports its own progress. */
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
        progresses.add(this.primarySubTask != null ? this.primarySubTask.getResult() : Progress.empty());
        progresses.add(this.secondarySubTask != null ? this.secondarySubTask.getResult() : Progress.empty());
        return Progress.ofChildren(progresses);
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
