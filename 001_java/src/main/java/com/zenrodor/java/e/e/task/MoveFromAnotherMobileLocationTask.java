/*
 * Moves an item from one mobile location into another by reusing the copy chain of the parent
 * class and adding a DeleteTask step at the end. The chain is driven by events. When the source
 * (download) task reports FINISHED, the target (upload) task starts. When the upload finishes,
 * this task is detached from the source item and the crypt sub task starts. When the sub task
 * finishes, both items are marked finished. Failures and cancellations from any of the three child
 * tasks come back through onTaskUpdated, which always sets the stage of both items together.
 */
package com.zenrodor.java.e.e.task;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.TaskRecord;
import com.zenrodor.java.mobile.task.Task2;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.error.StorageError;
import com.zenrodor.java.e.e.taskcontracts.ItemPairTask;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Task_Move_From_Another_Mobile_Location")
public class MoveFromAnotherMobileLocationTask extends CopyFromAnotherMobileLocationTask implements Task2, ItemPairTask {

    /**
     * Third step of the chain, bound to the source item and started only after the target task
     * finishes. It has no database annotation, so fromRecord has to build it again.
     */
    private DeleteTask subTask;

    @SuppressWarnings("unused")
    private MoveFromAnotherMobileLocationTask() {
    }

    /**
     * Constructs a new {@link MoveFromAnotherMobileLocationTask} object.
     *
     * @param sourceMobileLocationItem The source mobile location item
     * @param targetMobileLocationItem The target mobile location item
     */
    public MoveFromAnotherMobileLocationTask(final MobileLocationItem sourceMobileLocationItem, final MobileLocationItem targetMobileLocationItem) {
        super(sourceMobileLocationItem, targetMobileLocationItem);

        // Created after super so getFirstItem already returns the source item; init is called only
        // once the sub task exists.
        this.subTask = new DeleteTask(this, this.getFirstItem());

        this.init();
    }

    /**
     * Rebuilds a task from its record. The shared state and both items are restored first, then
     * the download, upload and crypt tasks are recreated because none of them is stored. The
     * private constructor is used, so init is not run here.
     */
    public static MoveFromAnotherMobileLocationTask fromRecord(final TaskRecord record) {
        final MoveFromAnotherMobileLocationTask task = new MoveFromAnotherMobileLocationTask();
        task.restoreState(record);
        task.sourceMobileLocationItem = record.getSourceItem();
        task.targetMobileLocationItem = record.getTargetItem();
        task.sourceTask = new DownloadTask(task, task.sourceMobileLocationItem);
        task.targetTask = new UploadTask(task, task.targetMobileLocationItem);
        task.subTask = new DeleteTask(task, task.sourceMobileLocationItem);
        return task;
    }

    /**
     * Gets the sub task.
     *
     * @return The sub task
     */
    public DeleteTask getSubTask() {
        return this.subTask;
    }

    @Override
    public void init() {
        super.init();
    }

    /**
     * Refuses to start while idle or running, so only a task that has already stopped can be
     * executed again. reset clears this task and its sub task before init stages the items again
     * and run restarts the chain.
     */
    @Override
    public void execute2() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }

        this.reset();
        this.init();

        this.run();
    }

    /**
     * Callback from the child tasks. Identity comparison (==) decides which step reported, so only
     * the exact instances held by this task move the chain forward.
     */
    @Override
    public void onTaskUpdated(final com.zenrodor.java.mobile.AbstractMobileLocationTask task, final MobileLocationItem item) {
        switch (task.getCurrentStage()) {
            case RUNNING:
                // RUNNING from the crypt sub task is ignored; only download and upload activity
                // sets both items to RUNNING.
                if (task != this.subTask) {
                    this.setItemsStage(TaskStatus.RUNNING, this.getFirstItem(), this.getSecondItem());
                }

                break;
            case FINISHED:
                try {
                    if (task == this.getSourceTask()) {
                        this.getCancellationToken().throwIfCancelled();
                        // The upload reads from the path the download wrote to, so the target's
                        // file-system path must be set before the target task runs.
                        this.getSecondItem().setFileSystemPath(this.getFirstItem().getPresentationCachePath());
                        this.getTargetTask().run();
                    } else if (task == this.getTargetTask()) {
                        this.getCancellationToken().throwIfCancelled();
                        // This task is removed from the source item's running tasks before the
                        // crypt step works on that same item.
                        this.getFirstItem().removeRunningTask(this);
                        this.getSubTask().run();
                    } else if (task == this.getSubTask()) {
                        this.setItemsStage(TaskStatus.FINISHED, this.getFirstItem(), this.getSecondItem());
                    }
                } catch (CancelledException e) {
                    Logger.getMobileLocation().info("move" + "-from-another-mobile-location-task" + " on-sub-task-changed | task cancelled");
                    this.setItemsStage(TaskStatus.CANCELLED, this.getFirstItem(), this.getSecondItem());
                }

                break;
            case CANCELLED:
                this.setItemsStage(TaskStatus.CANCELLED, this.getFirstItem(), this.getSecondItem());
                break;
            // The child's error becomes this task's error. An existing target goes to overwrite
            // resolution. General and storage errors go through handleError, which decides whether
            // the items are marked failed. Any other error marks them failed directly.
            case FAILED_WITH_ERROR:
                this.setError(task.getError());

                if (this.getError() instanceof ItemAlreadyExistsError) {
                    this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
                    this.resolveOverwrite(true, this.getFirstItem(), this.getSecondItem());
                } else if ((this.getError() instanceof GeneralError) || (this.getError() instanceof StorageError)) {
                    if (this.handleError(true, this.getFirstItem(), this.getSecondItem())) {
                        this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
                    }
                } else {
                    this.setItemsStage(TaskStatus.FAILED_WITH_ERROR, this.getFirstItem(), this.getSecondItem());
                }

                break;
            default:
                break;
        }
    }

    /**
     * Also counts as stopped when the sub task is missing or has stopped itself.
     */
    @Override
    public boolean isStopped() {
        return super.isStopped()
                || (this.getSubTask() == null)
                || this.getSubTask().isStopped();
    }

    @Override
    public void reset() {
        super.reset();

        // The sub task is a field of this class only, so it must be reset here after the inherited
        // steps.
        this.getSubTask().reset();
    }

    @Override
    public void cancel() {
        super.cancel();

        // Cancellation is passed on to the sub task as well, so a running crypt step stops with
        // the rest of the chain.
        this.getSubTask().cancel();
    }
}
