/*
 * Moves one item into its encrypted or decrypted counterpart by chaining three subtasks: a
 * DownloadTask on the source, an UploadTask on the target and a DeleteTask that deletes the source.
 * run starts only the download. Every later step is started from onTaskUpdated when the previous
 * subtask reports FINISHED, so download, upload and delete always happen in that order. Source and
 * target are persisted through ORMLite foreign keys, while the subtasks are not stored and are
 * rebuilt in fromRecord. Stage changes are mirrored onto both items at once, and reset and cancel
 * cascade to all three subtasks.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.location.event.bus.events.FolderChildrenEvent;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.StorageError;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Task_Crypt")
public class CryptTask extends AbstractMobileLocationTask implements com.zenrodor.java.mobile.task.Task2, ItemPairTask {

    /**
     * Column names for the two foreign keys; they must match the columns of already stored
     * Task_Crypt rows.
     */
    public static final String SOURCE_ITEM_FK_COLUMN = "source_mobile_location_item_fk";
    public static final String TARGET_ITEM_FK_COLUMN = "target_mobile_location_item_fk";

    /**
     * foreignAutoRefresh makes ORMLite load the referenced item whenever a task row is read, so
     * the item is usable right after a query.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = SOURCE_ITEM_FK_COLUMN)
    private MobileLocationItem sourceItem;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = TARGET_ITEM_FK_COLUMN)
    private MobileLocationItem targetItem;
    /**
     * The subtasks carry no DatabaseField and are never stored; both the constructor and
     * fromRecord create them from the items.
     */
    private DownloadTask downloadTask;
    private UploadTask uploadTask;
    private DeleteTask deleteTask;

    /**
     * Only for internal use
     */
    private CryptTask() {
    }

    public CryptTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        this(sourceItem, targetItem, null);
    }

    /**
     * Runs against the target's location; the optional parent task is null when reached through
     * the public constructor.
     */
    private CryptTask(MobileLocationItem sourceItem, MobileLocationItem targetItem, com.zenrodor.java.mobile.task.Task2 task) {
        super(targetItem.getMobileLocation(), task);
        // The target name gets the crypt direction appended before its extension
        final String suffix = targetItem.isEncrypted() ? "_encrypted" : "_decrypted";
        String name = targetItem.getDisplayName();
        String modifiedSuffix = suffix;
        // Only the last dot counts: an encrypted target "report.pdf" becomes
        // "report_encrypted.pdf", "a.b.txt" becomes "a.b_encrypted.txt", and "notes" with no dot
        // becomes "notes_encrypted", or "notes_decrypted" for a decrypted target.
        if (targetItem.getDisplayName().contains(".")) {
            name = targetItem.getDisplayName().substring(0, targetItem.getDisplayName().lastIndexOf("."));
            modifiedSuffix = modifiedSuffix + targetItem.getDisplayName().substring(targetItem.getDisplayName().lastIndexOf("."));
        }
        this.sourceItem = sourceItem;
        this.targetItem = targetItem;
        // The target item is renamed in place, so the caller's object carries the new name as
        // well.
        this.targetItem.setDisplayName(name + modifiedSuffix);
        // Each subtask is built with this task as its parent, and onTaskUpdated tells them apart
        // by identity.
        this.downloadTask = new DownloadTask(this, sourceItem);
        this.uploadTask = new UploadTask(this, targetItem);
        this.deleteTask = new DeleteTask(this, sourceItem);
        // init must come after the fields are assigned, because it reads both items.
        this.init();
    }

    /**
     * Restores a stored task without calling init, so the target is not renamed again, not
     * re-added to the file cache and not announced again; the subtasks are created fresh against
     * the restored items.
     */
    public static CryptTask fromRecord(TaskRecord taskRecord) {
        CryptTask cryptTask = new CryptTask();
        cryptTask.restoreState(taskRecord);
        cryptTask.sourceItem = taskRecord.getSourceItem();
        cryptTask.targetItem = taskRecord.getTargetItem();
        cryptTask.downloadTask = new DownloadTask(cryptTask, cryptTask.sourceItem);
        cryptTask.uploadTask = new UploadTask(cryptTask, cryptTask.targetItem);
        cryptTask.deleteTask = new DeleteTask(cryptTask, cryptTask.sourceItem);
        return cryptTask;
    }

    @Override
    public MobileLocationItem getFirstItem() {
        return sourceItem;
    }

    @Override
    public MobileLocationItem getSecondItem() {
        return targetItem;
    }

    public DownloadTask getDownloadTask() {
        return downloadTask;
    }

    public UploadTask getUploadTask() {
        return uploadTask;
    }

    public DeleteTask getDeleteTask() {
        return deleteTask;
    }

    public boolean isTargetEncrypted() {
        return this.getSecondItem().isEncrypted();
    }

    /** The activity list's name for isTargetEncrypted. */
    public boolean isEncrypting() {
        return isTargetEncrypted();
    }

    @Override
    public void init() {
        // Registers the target with the file cache, marks both items idle and publishes a children
        // event that places the target under its parent folder.
        this.getFileCache().addItem(this.getSecondItem());

        this.setItemsStage(TaskStatus.IDLE, getFirstItem(), getSecondItem());
        this.publishEvent(FolderChildrenEvent.of(getSecondItem().getParentId())
                .setItem(getSecondItem()));
    }

    @Override
    public void run() {
        try {
            // A task cancelled before it starts never marks its items as running.
            this.getCancellationToken().throwIfCancelled();
            this.setItemsStage(TaskStatus.RUNNING, getFirstItem(), getSecondItem());
            // Only the download starts here; the upload and the delete are chained from
            // onTaskUpdated.
            this.getDownloadTask().run();
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("crypt-task run | task cancelled");
            this.setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem());
        }
    }

    @Override
    public void execute2() throws Exception {
        // A restart is refused while the task is idle or running, so only a task in another stage
        // is reset, re-initialised and run again.
        if (this.isIdle() || this.isRunning())
            throw new Exception("Task is already running.");

        this.reset();
        this.init();
        this.run();
    }

    @Override
    public TaskProgress getDefaultContext() {
        // Terminal stages report indeterminate progress instead of reading the subtasks.
        if (this.isFinished() || this.isFinishedWithSubtaskError() || isCancelled()|| this.hasFailed()) {
            return TaskProgress.createIndeterminate();
        }

        // Only the download and the upload contribute to progress; the delete step is not counted.
        final List<TaskProgress> tasks = new ArrayList<>();
        tasks.add(getDownloadTask().getDefaultContext());
        tasks.add(getUploadTask().getDefaultContext());
        return TaskProgress.ofChildren(tasks);
    }

    @Override
    public void onTaskUpdated(AbstractMobileLocationTask task, MobileLocationItem locationItem) {

        // Dispatches on the stage of the reporting subtask; stages not listed here are ignored.
        switch (task.getCurrentStage()) {
            case FINISHED:
                try {
                    // Checked before each chained step, so a cancel between subtasks stops the
                    // chain.
                    this.getCancellationToken().throwIfCancelled();
                    if (task == this.getDownloadTask()) {
                        // Points the target at the source's presentation cache path before the
                        // upload starts, so the upload sends the file found there.
                        this.getSecondItem().setFileSystemPath(this.getFirstItem().getPresentationCachePath());
                        this.getUploadTask().run();
                    } else if (task == this.getUploadTask()) {
                        // The source is released from this task before its deletion starts.
                        this.getFirstItem().removeRunningTask(this);
                        this.getDeleteTask().run();
                    } else if (task == this.getDeleteTask()) {
                        // Both items reach FINISHED only after the source has been deleted.
                        this.setItemsStage(TaskStatus.FINISHED, getFirstItem(), getSecondItem());
                    }
                } catch (CancelledException e) {
                    Logger.getMobileLocation().info("crypt-task on-sub-task-changed | task cancelled");
                    this.setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem());
                }
                break;
            case CANCELLED:
                this.setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem());
                break;
            case FAILED_WITH_ERROR:
                this.setError(task.getError());
                // An ItemAlreadyExistsError marks both items failed and then hands them to
                // resolveOverwrite.
                if (this.getError() instanceof ItemAlreadyExistsError) {
                    this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem());
                    this.resolveOverwrite(true, getFirstItem(), getSecondItem());
                } else if (this.getError() instanceof GeneralError || this.getError() instanceof StorageError) {
                    // For general and storage errors, handleError decides the outcome; the items
                    // are marked failed only when it returns true.
                    if (this.handleError(true, getFirstItem(), getSecondItem())) {
                        this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem());
                    }
                } else {
                    this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, getFirstItem(), getSecondItem());
                }
                break;
            case RUNNING:
                // Running reports from the delete step are ignored, so the items' stage is left
                // unchanged while the source is removed.
                if (task != this.getDeleteTask()) {
                    this.setItemsStage(TaskStatus.RUNNING, getFirstItem(), getSecondItem());
                }
                break;
        }
    }

    @Override
    public boolean isStopped() {
        // A missing item or subtask counts as stopped, and a stopped subtask stops the whole task.
        return super.isStopped() || this.getFirstItem() == null || this.getFirstItem().isValid() ||
                this.getSecondItem() == null || this.getSecondItem().isValid() ||
                this.getDownloadTask() == null || this.getDownloadTask().isStopped() ||
                this.getUploadTask() == null || this.getUploadTask().isStopped() ||
                this.getDeleteTask() == null || this.getDeleteTask().isStopped();
    }

    @Override
    public void reset() {
        super.reset();
        this.getDownloadTask().reset();
        this.getUploadTask().reset();
        this.getDeleteTask().reset();
    }

    @Override
    public void cancel() {
        // Cancels every subtask and then marks both items cancelled, however far the chain had
        // got.
        super.cancel();
        this.getDownloadTask().cancel();
        this.getUploadTask().cancel();
        this.getDeleteTask().cancel();
        this.setItemsStage(TaskStatus.CANCELLED, getFirstItem(), getSecondItem());
    }
}
