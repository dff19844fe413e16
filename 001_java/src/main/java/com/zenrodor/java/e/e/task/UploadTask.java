/*
 * Uploads one local item in two stages: an encryption subtask turns the filesystem item into API
 * form, then an upload subtask sends it. Both subtasks are built with this task as their listener,
 * and onTaskUpdated chains them: encryption FINISHED starts the upload, and upload FINISHED marks
 * the item finished. Every stage change is written onto the shared MobileLocationItem, which init
 * also puts into the file cache and announces to the parent folder. A task rebuilt by restore gets
 * fresh subtasks but skips init. execute2 reruns a task by resetting both subtasks, calling init
 * again and then run.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.task2.TaskListener;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.filesystemtoapi.ApiUploadTask;
import com.zenrodor.java.e.e.filesystemtoapi.FilesystemToApiTask;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.Zippable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Task_Upload")
public class UploadTask extends AbstractMobileLocationTask implements TaskListener, Zippable, MobileLocationItemHolder {

    public static final String MOBILE_LOCATION_ITEM_FK = "mobile_location_item_fk";

    /**
     * With foreignAutoRefresh, ORMLite loads the full item row whenever an upload task row is
     * read.
     */
    @DatabaseField(columnName = MOBILE_LOCATION_ITEM_FK, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem mobileLocationItem;

    /**
     * Not a database column; restore refills it from the record's local path, and getIdentifier
     * returns it.
     */
    private String displayName;

    /**
     * Neither subtask is persisted; the constructor and restore both recreate them with this task
     * as listener.
     */
    private FilesystemToApiTask encryptTask;
    private ApiUploadTask uploadTask;

    /**
     * Used only by restore, which fills every field after restoreState.
     */
    private UploadTask() {

    }

    public UploadTask(MobileLocationItem mobileLocationItem) {
        this(null, mobileLocationItem);
    }

    /**
     * A null parent is allowed; the one-argument constructor passes it. displayName and both
     * subtasks must be set before init, because init copies getIdentifier() back into the item's
     * path and works on the item.
     */
    public UploadTask(TaskListener parent, MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), parent);
        this.mobileLocationItem = mobileLocationItem;
        this.displayName = mobileLocationItem.getFileSystemPath();
        this.encryptTask = new FilesystemToApiTask(this, mobileLocationItem);
        this.uploadTask = new ApiUploadTask(this, mobileLocationItem);
        init();
    }

    /**
     * Unlike the constructor, restore does not call init, so the item is not re-added to the file
     * cache or reset to IDLE.
     */
    public static UploadTask restore(TaskRecord task) {
        UploadTask result = new UploadTask();
        result.restoreState(task);
        result.displayName = task.getLocalPath();
        result.mobileLocationItem = task.getSourceItem();
        result.encryptTask = new FilesystemToApiTask(result, result.mobileLocationItem);
        result.uploadTask = new ApiUploadTask(result, result.mobileLocationItem);
        return result;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return mobileLocationItem;
    }

    public FilesystemToApiTask getEncryptTask() {
        return encryptTask;
    }

    public ApiUploadTask getUploadTask() {
        return uploadTask;
    }

    @Override
    public void init() {
        // For a newly built task this writes back the item's own path; after restore it writes the
        // record's local path.
        getMobileLocationItem().setFileSystemPath(getIdentifier());
        getFileCache().add(getMobileLocationItem());
        setItemStage(TaskStatus.IDLE, getMobileLocationItem());
        publishParentEvent(FolderChildrenEvent.of(getMobileLocationItem().getParentId()).setItem(getMobileLocationItem()));

    }

    @Override
    public void run() {

        try {

            // A task cancelled before it starts never begins encryption; the catch below marks the
            // item CANCELLED.
            getCancellationToken().throwIfCancelled();


            setItemStage(TaskStatus.RUNNING, getMobileLocationItem());


            // Only encryption is started here; the upload is started from onTaskUpdated when the
            // encrypt task reports FINISHED.
            getEncryptTask().run();

        } catch (CancelledException e) {
            Logger.getMobileLocation().info("upload-task run | task cancelled");
            setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
        }

    }

    @Override
    public void execute2() throws Exception {

        // Throws when the task is idle or running; otherwise reset and init put the task and item
        // back at IDLE before run starts encryption again.
        if (isIdle() || isRunning()) throw new Exception("Task is already running.");
        reset();
        init();
        run();
    }

    @Override
    public TaskProgress getDefaultContext() {

        // Once the task has ended in any way, progress is reported as indeterminate instead of
        // being combined from the subtasks.
        if (isFinished() || isFinishedWithSubtaskError() || isCancelled() || hasFailed()) {
            return TaskProgress.createIndeterminate();
        }

        List<TaskProgress> contexts = new ArrayList<>();

        // Encryption progress counts only for encrypted items; for a plain item the combined
        // progress has a single child, the upload.
        if (getMobileLocationItem().isEncrypted()) {
            contexts.add(getEncryptTask().getDefaultContext());
        }

        contexts.add(getUploadTask().getDefaultContext());

        return TaskProgress.ofChildren(contexts);
    }

    @Override
    public void onTaskUpdated(AbstractMobileLocationTask task, MobileLocationItem item) {

        // Called by both subtasks, so the FINISHED case checks which one reported.
        switch (task.getCurrentStage()) {
            case RUNNING: {
                setItemStage(TaskStatus.RUNNING, getMobileLocationItem());
                break;
            }
            case FINISHED: {
                // encryption is done, the upload follows
                if (task == getEncryptTask()) {
                    // Cancellation between the two stages removes the item from the cache and
                    // clears its header, as the CANCELLED case below does.
                    try {
                        getCancellationToken().throwIfCancelled();

                        getUploadTask().run();
                    } catch (CancelledException e) {
                        Logger.getMobileLocation().info("upload-task on-sub-task-changed | task cancelled");
                        getFileCache().remove(getMobileLocationItem());
                        getMobileLocationItem().setHeader(null, null);
                        setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
                    }
                    break;
                }
                // FINISHED from any task other than the two subtasks changes nothing.
                if (task == getUploadTask()) {
                    setItemStage(TaskStatus.FINISHED, getMobileLocationItem());
                }

                break;
            }
            case FAILED_WITH_ERROR: {

                // Copies the subtask's error onto this task, so the checks below and callers see
                // it through getError.
                setError(task.getError());

                // On a name conflict the item is marked failed and overwrite resolution is
                // requested for this single item.
                if (getError() instanceof ItemAlreadyExistsError) {
                    setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
                    resolveOverwrite(true, new MobileLocationItem[]{getMobileLocationItem()});
                } else {

                    // For these two error types the stage becomes FAILED_WITH_ERROR only when
                    // handleError returns true; otherwise it stays as it was.
                    if (getError() instanceof GeneralError || getError() instanceof StorageError) {
                        boolean retry = handleError(true, getMobileLocationItem());
                        if (retry) {
                            setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
                        }
                    } else {
                        setItemStage(TaskStatus.FAILED_WITH_ERROR, getMobileLocationItem());
                    }
                }

                break;
            }
            case CANCELLED: {
                getFileCache().remove(getMobileLocationItem());
                getMobileLocationItem().setHeader(null, null);
                setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
                break;
            }
            default:
                break;
        }


    }

    @Override
    public boolean isStopped() {
        return super.isStopped() || getMobileLocationItem() == null || getMobileLocationItem().isValid() || getEncryptTask() == null || getEncryptTask().isStopped() || getUploadTask() == null || getUploadTask().isStopped();
    }

    @Override
    public String getIdentifier() {
        return displayName;
    }

    @Override
    public void reset() {
        // Subtasks are reset too, so a rerun through execute2 starts both stages from the
        // beginning.
        super.reset();
        getEncryptTask().reset();
        getUploadTask().reset();
    }

    @Override
    public void cancel() {
        // Cancels both subtasks whichever stage is active, then marks the item CANCELLED.
        super.cancel();

        getEncryptTask().cancel();
        getUploadTask().cancel();


        setItemStage(TaskStatus.CANCELLED, getMobileLocationItem());
    }
}
