/*
 * Overwrites an item's remote copy in two chained steps: a FilesystemToApiTask copy step, then an
 * ApiOverwriteTask move step that starts when the copy step reports FINISHED. The item's
 * file-system path at creation is kept as the task identifier, and init writes it back into the
 * item. Before the copy step runs, a cached sibling with the same display name is removed when the
 * item's presentation cache path and file-system path differ. Both steps are rebuilt rather than
 * stored, and cancel, reset and isStopped are passed on to both of them.
 */
package com.zenrodor.java.e.e.task;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.mobile.task.Task2;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.filesystemtoapi.ApiOverwriteTask;
import com.zenrodor.java.e.e.filesystemtoapi.FilesystemToApiTask;
import com.zenrodor.java.e.e.taskcontracts.MobileLocationItemHolder;
import com.zenrodor.java.e.e.taskcontracts.Zippable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Task_Overwrite")
public class OverwriteTask extends com.zenrodor.java.mobile.AbstractMobileLocationTask implements Task2, Zippable, MobileLocationItemHolder {

    /**
     * The mobile location item foreign key column name
     */
    public static final String mobileLocationItemFkColumn = "mobile_location_item_fk";

    /**
     * Stored as a foreign key; foreignAutoRefresh loads the full item when the task row is
     * queried.
     */
    @DatabaseField(columnName = OverwriteTask.mobileLocationItemFkColumn, foreign = true, foreignAutoRefresh = true)
    private MobileLocationItem mobileLocationItem;

    /**
     * Not database fields; fromRecord creates both steps again for the restored item.
     */
    private FilesystemToApiTask copyStep;
    private ApiOverwriteTask moveStep;

    @SuppressWarnings("unused")
    private OverwriteTask() {
    }

    /**
     * Construct a new {@link OverwriteTask} object
     *
     * @param mobileLocationItem The mobile location item
     */
    public OverwriteTask(final MobileLocationItem mobileLocationItem) {
        // Tasks created through this constructor have no parent task.
        this(null, mobileLocationItem);
    }

    private OverwriteTask(final Task2 parentTask, final MobileLocationItem mobileLocationItem) {
        super(mobileLocationItem.getMobileLocation(), parentTask);

        this.mobileLocationItem = mobileLocationItem;
        // The item's current file-system path becomes the identifier. It must be set before init,
        // which copies it back into the item.
        this.originalName = mobileLocationItem.getFileSystemPath();
        this.copyStep = new FilesystemToApiTask(this, mobileLocationItem);
        this.moveStep = new ApiOverwriteTask(this, mobileLocationItem);

        this.init();
    }

    /**
     * Restores a stored task without running init. The identifier comes from the record's local
     * path rather than from the item, and both steps are rebuilt for the restored item.
     */
    public static OverwriteTask fromRecord(final TaskRecord record) {
        final OverwriteTask task = new OverwriteTask();
        task.restoreState(record);
        task.originalName = record.getLocalPath();
        task.mobileLocationItem = record.getSourceItem();
        task.copyStep = new FilesystemToApiTask(task, task.mobileLocationItem);
        task.moveStep = new ApiOverwriteTask(task, task.mobileLocationItem);
        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.mobileLocationItem;
    }

    /**
     * Gets the copy step.
     *
     * @return The copy step
     */
    public FilesystemToApiTask getCopyStep() {
        return this.copyStep;
    }

    /**
     * Gets the move step.
     *
     * @return The move step
     */
    public ApiOverwriteTask getMoveStep() {
        return this.moveStep;
    }

    @Override
    public void init() {
        // Resets the item's file-system path to the identifier, caches the item and marks it IDLE,
        // so every execute2 starts from the same path.
        this.getMobileLocationItem().setFileSystemPath(this.getIdentifier());
        this.getFileCache().save(this.getMobileLocationItem());
        this.setItemStage(TaskStatus.IDLE, this.getMobileLocationItem());
    }

    @Override
    public void run() {
        try {
            this.getCancellationToken().throwIfCancelled();

            this.setItemStage(TaskStatus.RUNNING, this.getMobileLocationItem());

            // Only the file-name part of the identifier is used, through NameMatchPredicate, to
            // find a sibling in the item's parent folder with a matching display name. For
            // example, an identifier ending in report.txt selects the first child displayed as
            // report.txt.
            final LocalFile localCopyPath = LocalFile.fromPath(this.getIdentifier());

            final Optional<MobileLocationItem> currentCopy = Stream.of(this.getFileCache().getChildren(getFileCache().getItemById(this.getMobileLocationItem().getParentId())))
                    .filter(NameMatchPredicate.forName(localCopyPath))
                    .findFirst();

            if(currentCopy.isPresent()) {
                final LocalFile presentationCachePath = LocalFile.fromPath(this.getMobileLocationItem().getPresentationCachePath());
                final LocalFile fileSystemPath = LocalFile.fromPath(this.getMobileLocationItem().getFileSystemPath());

                // The match is removed from the cache only when the presentation cache path is
                // known and differs from the file-system path; when both name the same file the
                // entry is kept.
                if(presentationCachePath != null) {
                    if(!presentationCachePath.equals(fileSystemPath)) {
                        this.getFileCache().removeItem(currentCopy.get(), false);
                    }
                }
            }

            // Only the copy step is started here; the move step starts from onTaskUpdated once the
            // copy step finishes.
            this.getCopyStep().run();
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("overwrite-task run | task cancelled");
            this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
        }
    }

    @Override
    public void execute2() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }

        this.reset();
        this.init();

        this.run();
    }

    @Override
    public TaskProgress getDefaultContext() {
        // Stopped tasks report indeterminate progress. Otherwise progress is built from the
        // children. The copy step counts only for encrypted items, so an encrypted item yields two
        // children and an unencrypted one yields only the move step.
        if (this.isFinished() || this.isFinishedWithSubtaskError() || this.isCancelled() || this.hasFailed()) {
            return TaskProgress.createIndeterminate();
        }

        final List<TaskProgress> children = new ArrayList<>();
        if (this.getMobileLocationItem().isEncrypted()) {
            children.add(this.getCopyStep().getDefaultContext());
        }

        children.add(this.getMoveStep().getDefaultContext());

        return TaskProgress.ofChildren(children);
    }

    @Override
    public void onTaskUpdated(final com.zenrodor.java.mobile.AbstractMobileLocationTask task, final MobileLocationItem item) {
        switch (task.getCurrentStage()) {
            case RUNNING:
                // RUNNING from either step marks the item running.
                this.setItemStage(TaskStatus.RUNNING, this.getMobileLocationItem());

                break;
            case FINISHED:
                // A finished copy step starts the move step unless the task was cancelled in
                // between; a finished move step finishes the whole task.
                if (task == this.getCopyStep()) {
                    try {
                        this.getCancellationToken().throwIfCancelled();
                        this.getMoveStep().run();
                    } catch (CancelledException e) {
                        Logger.getMobileLocation().info("overwrite-task on-sub-task-changed | task cancelled");
                        this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
                    }
                } else if (task == this.getMoveStep()) {
                    this.setItemStage(TaskStatus.FINISHED, this.getMobileLocationItem());
                }

                break;
            case CANCELLED:
                this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
                break;
            case FAILED_WITH_ERROR:
                // There is no overwrite resolution here. handleError gets false and only the
                // single item, and decides whether the item is marked failed.
                this.setError(task.getError());

                if ((this.getError() instanceof GeneralError) || (this.getError() instanceof StorageError)) {
                    if (this.handleError(false, this.getMobileLocationItem())) {
                        this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
                    }
                } else {
                    this.setItemStage(TaskStatus.FAILED_WITH_ERROR, this.getMobileLocationItem());
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean isStopped() {
        // Also counts as stopped when the item or either step is missing, or either step has
        // stopped.
        return super.isStopped()
                || (this.getMobileLocationItem() == null) || this.getMobileLocationItem().isValid()
                || (this.getCopyStep() == null) || this.getCopyStep().isStopped()
                || (this.getMoveStep() == null) || this.getMoveStep().isStopped();
    }

    @Override
    public void reset() {
        super.reset();

        // Both steps are reset after the inherited state, so a rerun starts from the copy step.
        this.getCopyStep().reset();
        this.getMoveStep().reset();
    }

    @Override
    public void cancel() {
        super.cancel();

        this.getCopyStep().cancel();
        this.getMoveStep().cancel();

        // After both steps are cancelled, the item is marked CANCELLED directly.
        this.setItemStage(TaskStatus.CANCELLED, this.getMobileLocationItem());
    }

    /**
     * Set from the item's path in the constructor or from the record's local path in fromRecord;
     * getIdentifier returns it unchanged.
     */
    private String originalName;
    @Override
    public String getIdentifier() {
        return this.originalName;
    }
}
