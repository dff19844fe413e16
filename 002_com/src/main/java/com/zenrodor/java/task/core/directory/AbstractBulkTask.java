/*
 * Coordinates a batch of child tasks for one item or for one source/target pair. Children are
 * queued in pendingTasks, and the single background runner started by startRunner takes them one
 * at a time and passes each to handleSubTask. handleSubTask applies a stored conflict policy,
 * retries general errors, or publishes an event and blocks on handlerSemaphore until a handler
 * answers. Subclasses supply merge, rename, overwrite, skip and cleanup, and call tryFinish,
 * checkCancelled and checkFailed to settle the batch's state from its children's states.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.ApplyAllConflictHandler;
import com.zenrodor.java.mobilelocation.ConflictHandler;
import com.zenrodor.java.mobilelocation.ConflictResolution;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.data.config.TaskConfig;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.location.sync.ItemsEvent;
import com.zenrodor.java.location.sync.TaskResultEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.task.core.callback.ItemSource;
import com.zenrodor.java.task.core.callback.TransferItemPair;
import com.zenrodor.java.mobilelocation.task.error.ConflictError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.mobilelocation.task.file.CopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CreateFolderTask;
import com.zenrodor.java.mobilelocation.task.file.UploadFileTask;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public abstract class AbstractBulkTask extends AbstractMobileLocationTask {

    /**
     * A copy-on-write list, so the loops in this class can iterate it while it is being changed
     * without a ConcurrentModificationException.
     */
    protected List<AbstractMobileLocationTask> subTasks;
    /**
     * Gives the expected item count. getResult skips padding when it is null, but tryFinish,
     * checkCancelled and checkFailed read it without a null check, so it must be set before they
     * run.
     */
    protected TaskConfig config;
    /**
     * Has one thread, so the runner loop and every handleSubTask call it makes run strictly one
     * after another.
     */
    protected ExecutorService executor;
    /**
     * Holds children waiting for the runner. An empty queue is one of the conditions that
     * tryFinish, checkCancelled and checkFailed require.
     */
    protected BlockingQueue<AbstractMobileLocationTask> pendingTasks;
    /**
     * Stores the answer for file conflicts; null means each conflict is asked about through an
     * event. It is set when a handler answer carries applyToAllConflicts.
     */
    protected ConflictResolution fileConflictPolicy;
    protected ConflictResolution directoryConflictPolicy;
    /**
     * Created with zero permits and replaced on reset.
     */
    protected Semaphore taskSemaphore;
    /**
     * Starts with zero permits. handleSubTask blocks on it after publishing an event until the
     * handler releases one permit.
     */
    protected Semaphore handlerSemaphore;

    /**
     * Sets up the same list, executor, queue and zero-permit semaphores as the other constructor,
     * but through the superclass's no-argument constructor.
     */
    protected AbstractBulkTask() {
        this.subTasks = new CopyOnWriteArrayList<>();
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingTasks = new LinkedBlockingQueue<>();
        this.taskSemaphore = new Semaphore(0);
        this.handlerSemaphore = new Semaphore(0);
    }

    protected AbstractBulkTask(MobileLocation mobileLocation) {
        this(mobileLocation, null);
    }

    protected AbstractBulkTask(MobileLocation mobileLocation, ChildCallback childCallback) {
        super(mobileLocation, childCallback);
        this.subTasks = new CopyOnWriteArrayList<>();
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingTasks = new LinkedBlockingQueue<>();
        this.taskSemaphore = new Semaphore(0);
        this.handlerSemaphore = new Semaphore(0);
    }

    public List<AbstractMobileLocationTask> getSubTasks() {
        return subTasks;
    }

    public TaskConfig getConfig() {
        return config;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public BlockingQueue<AbstractMobileLocationTask> getPendingTasks() {
        return pendingTasks;
    }

    public ConflictResolution getFileConflictPolicy() {
        return fileConflictPolicy;
    }

    public ConflictResolution getDirectoryConflictPolicy() {
        return directoryConflictPolicy;
    }

    public Semaphore getTaskSemaphore() {
        return taskSemaphore;
    }

    public Semaphore getHandlerSemaphore() {
        return handlerSemaphore;
    }

    /**
     * Reports indeterminate progress once the task has ended, or when it has no children and is
     * neither idle nor running. Otherwise it combines each child's progress, padded with empty
     * entries up to the configured item count. For example, 5 configured items with 2 children
     * started give 2 real and 3 empty entries, so finished children count against the whole batch.
     */
    @Override
    public Progress getResult() {
        if ((this.getSubTasks().isEmpty() && !this.isIdle() && !this.isRunning())
                || this.isFinished() || this.isFinishedWithSubtaskError() || this.isCancelled() || this.isFailedWithError()) {
            return Progress.indeterminateProgress();
        }
        List<Progress> progresses= new ArrayList<>();
        for (AbstractMobileLocationTask task : this.getSubTasks()) {
            progresses.add(task.getResult());
        }
        if (this.getConfig() != null) {
            while (progresses.size() < this.getConfig().getItems().size()) {
                progresses.add(Progress.empty());
            }
        }
        return Progress.ofChildren(progresses);
    }

    /**
     * True when any child failed or was cancelled; unlike tryFinish, this check also counts
     * cancelled children.
     */
    public boolean hasFailedSubTask() {
        boolean hasFailedSubTask = false;
        for (AbstractMobileLocationTask subTask : this.getSubTasks()) {
            if ((subTask.isFailedWithError() || subTask.isCancelled())) {
                hasFailedSubTask = true;
                break;
            }
        }
        return hasFailedSubTask;
    }

    /**
     * Cancels this task, then each child still idle or running; finished children keep their
     * state. The state is then set on the task's own item, chosen by which interface the concrete
     * class implements.
     */
    @Override
    public void cancel() {
        super.cancel();
        for (AbstractMobileLocationTask subTask : this.getSubTasks()) {
            if ((subTask.isIdle() || subTask.isRunning())) {
                subTask.cancel();
            }
        }
        if (this instanceof ItemSource) {
            // A single-item task marks its own item; a transfer pair marks both source and target.
            this.setItemState(TaskState.CANCELLED, ((ItemSource) this).getItem());
        } else if (this instanceof TransferItemPair) {
            this.setItemsState(TaskState.CANCELLED, ((TransferItemPair) this).getSourceItem(), ((TransferItemPair) this).getTargetItem());
        }
    }

    /**
     * Submits the runner loop to the single executor thread. A second call queues another loop
     * that can start only after the first one ends.
     */
    public void startRunner() {
        this.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // The cancellation check runs only between children and take blocks while the
                    // queue is empty, so a cancel during an empty-queue wait is noticed only after
                    // the next child arrives or the thread is interrupted.
                    while (true) {
                        getCancellationToken().throwIfCancelled();
                        AbstractMobileLocationTask subTask = getPendingTasks().take();
                        // Passes on the task's own item or, for a transfer pair, the target item.
                        // handleSubTask compares it with a CreateFolderTask's item to decide
                        // whether RENAME is offered.
                        if (AbstractBulkTask.this instanceof ItemSource) {
                            handleSubTask(subTask, ((ItemSource) AbstractBulkTask.this).getItem());
                        } else if (AbstractBulkTask.this instanceof TransferItemPair) {
                            handleSubTask(subTask, ((TransferItemPair) AbstractBulkTask.this).getTargetItem());
                        }
                    }
                } catch (InterruptedException e) {
                    // On interrupt, the children still queued are handled in place. Iterating does
                    // not remove them, so the queue keeps them.
                    for (AbstractMobileLocationTask subTask : getPendingTasks()) {
                        if (AbstractBulkTask.this instanceof ItemSource) {
                            handleSubTask(subTask, ((ItemSource) AbstractBulkTask.this).getItem());
                        } else if (AbstractBulkTask.this instanceof TransferItemPair) {
                            handleSubTask(subTask, ((TransferItemPair) AbstractBulkTask.this).getTargetItem());
                        }
                    }
                } catch (CancelledException e) {
                    // Cancellation ends the loop and leaves any queued children unhandled.
                    Logger.getMobileLocation().info("abstract-bulk-task start-runner | task cancelled");
                }
            }
        });
    }

    /**
     * Settles the batch once every configured item has a child, the queue is empty and no child is
     * idle or running; otherwise it returns false and changes nothing. Any failed child gives
     * FINISHED_WITH_SUBTASK_ERROR, but cancelled children do not, so a batch of only finished and
     * cancelled children ends as FINISHED.
     */
    public boolean tryFinish(MobileLocationItem... items) {
        if (this.getSubTasks().size() == this.getConfig().getItems().size() && this.getPendingTasks().isEmpty()) {
            boolean hasFailedSubTask = false;
            for (AbstractMobileLocationTask subTask : this.getSubTasks()) {
                if (subTask.isIdle() || subTask.isRunning()) {
                    return false;
                } else if (subTask.isFailedWithError()) {
                    hasFailedSubTask = true;
                }
            }
            if (hasFailedSubTask) {
                this.setItemsState(TaskState.FINISHED_WITH_SUBTASK_ERROR, items);
            } else {
                this.setItemsState(TaskState.FINISHED, items);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Cancels the batch in two cases, both needing an empty queue: the first child is cancelled,
     * or every item has a child, there are at least two, and every child after the first is
     * cancelled. Example: [running, cancelled, cancelled] for 3 items cancels, but [running,
     * cancelled] for 3 items does not. The list must not be empty, because get(0) is read first.
     */
    public void checkCancelled(MobileLocationItem... items) {
        if (this.getPendingTasks().isEmpty() && this.getSubTasks().get(0).isCancelled()) {
            this.setItemsState(TaskState.CANCELLED, items);
            // cleanup also runs inside setItemsState for CANCELLED, so it runs twice here and must
            // tolerate repeated calls.
            this.cleanup();
        } else if (this.getPendingTasks().isEmpty() && this.getSubTasks().size() == this.getConfig().getItems().size() && this.getSubTasks().size() > 1) {
            for (int index = 1; index < this.getSubTasks().size(); index++) {
                if (!this.getSubTasks().get(index).isCancelled()) {
                    return;
                }
            }
            // Reaches the first child as well, if it is still idle or running.
            this.cancel();
            this.setItemsState(TaskState.CANCELLED, items);
            this.cleanup();
        }
    }

    /**
     * Mirrors checkCancelled for failures. A failed first child passes its own error up, while
     * failure of every later child, with the first not failed, is reported as a new GeneralError.
     */
    public void checkFailed(MobileLocationItem... items) {
        if (this.getPendingTasks().isEmpty() && this.getSubTasks().get(0).isFailedWithError()) {
            this.setError(this.getSubTasks().get(0).getError());
            this.setItemsState(TaskState.FAILED_WITH_ERROR, items);
            this.cleanup();
        } else if (this.getPendingTasks().isEmpty() && this.getSubTasks().size() == this.getConfig().getItems().size() && this.getSubTasks().size() > 1) {
            for (int index = 1; index < this.getSubTasks().size(); index++) {
                if (!this.getSubTasks().get(index).isFailedWithError()) {
                    return;
                }
            }
            this.setError(new GeneralError());
            this.setItemsState(TaskState.FAILED_WITH_ERROR, items);
            this.cleanup();
        }
    }

    /**
     * Every change to CANCELLED or FAILED_WITH_ERROR made through this method also runs cleanup,
     * including changes made by cancel and the check methods.
     */
    @Override
    public void setItemsState(TaskState taskState, MobileLocationItem... items) {
        super.setItemsState(taskState, items);
        if (taskState == TaskState.CANCELLED || taskState == TaskState.FAILED_WITH_ERROR) {
            this.cleanup();
        }
    }

    /**
     * Deals with one child from the queue and returns only once that child is handled. A stored
     * policy is applied at once, and a general error is retried automatically up to three times.
     * Otherwise an event is published and the runner thread waits on handlerSemaphore for the
     * answer, so only one prompt is open at a time.
     */
    public void handleSubTask(AbstractMobileLocationTask subTask, MobileLocationItem item) {
        // Stored policies are applied without looking at the child's error. Any other non-null
        // policy value returns with nothing done.
        if (subTask instanceof CreateFolderTask && this.getDirectoryConflictPolicy() != null) {
            if (this.getDirectoryConflictPolicy() == ConflictResolution.MERGE) {
                merge((CreateFolderTask) subTask);
                return;
            } else if (this.getDirectoryConflictPolicy() == ConflictResolution.SKIP) {
                skip(subTask);
                return;
            }
            return;
        } else if ((subTask instanceof UploadFileTask || subTask instanceof CopyFileTask)
                && this.getFileConflictPolicy() != null) {
            if (this.getFileConflictPolicy() == ConflictResolution.OVERWRITE) {
                overwrite(subTask);
                return;
            } else if (this.getFileConflictPolicy() == ConflictResolution.SKIP) {
                skip(subTask);
                return;
            }
            return;
        }
        // Which answers are allowed depends on the child type; errorLocationItem is the item the
        // conflict is reported for.
        if (subTask.getError() instanceof ConflictError) {
            EnumSet<ConflictResolution> conflictHandlerResolutions = null;
            MobileLocationItem errorLocationItem = null;
            if (subTask instanceof UploadFileTask) {
                conflictHandlerResolutions = EnumSet.of(ConflictResolution.OVERWRITE, ConflictResolution.SKIP);
                errorLocationItem = ((UploadFileTask) subTask).getLocationItem();
            } else if (subTask instanceof CreateFolderTask) {
                // RENAME is offered only when the folder being created is the batch's own item,
                // not a nested folder.
                if (((CreateFolderTask) subTask).getLocationItem().equals(item)) {
                    conflictHandlerResolutions = EnumSet.of(ConflictResolution.MERGE, ConflictResolution.RENAME, ConflictResolution.SKIP);
                } else {
                    conflictHandlerResolutions = EnumSet.of(ConflictResolution.MERGE, ConflictResolution.SKIP);
                }
                errorLocationItem = ((CreateFolderTask) subTask).getLocationItem();
            } else if (subTask instanceof CopyFileTask) {
                conflictHandlerResolutions = EnumSet.of(ConflictResolution.OVERWRITE, ConflictResolution.SKIP);
                errorLocationItem = ((CopyFileTask) subTask).getTargetItem();
            }
            // Published asynchronously, so the handler may run after this method reaches the
            // acquire below. Every handler path releases one permit, which ends that wait.
            MobileLocationEventBus.getInstance().publishAsync(new ItemsEvent(errorLocationItem, true, new ApplyAllConflictHandler() {

                @Override
                public void handle(ConflictResolution resolution, boolean applyToAllConflicts) {
                    switch (resolution) {
                    case MERGE:
                        // With applyToAllConflicts the answer is stored, so later children of the
                        // same kind take the policy branch at the top and are not prompted.
                        if (applyToAllConflicts) {
                            directoryConflictPolicy = ConflictResolution.MERGE;
                        }
                        merge((CreateFolderTask) subTask);
                        break;
                    case RENAME:
                        // RENAME applies to this conflict only and is never stored as a policy.
                        rename((CreateFolderTask) subTask);
                        break;
                    case OVERWRITE:
                        if (applyToAllConflicts) {
                            fileConflictPolicy = ConflictResolution.OVERWRITE;
                        }
                        overwrite(subTask);
                        break;
                    case SKIP:
                        if (applyToAllConflicts) {
                            if (subTask instanceof CreateFolderTask) {
                                directoryConflictPolicy = ConflictResolution.SKIP;
                            } else if (subTask instanceof UploadFileTask || subTask instanceof CopyFileTask) {
                                fileConflictPolicy = ConflictResolution.SKIP;
                            }
                        }
                        skip(subTask);
                        break;
                    default:
                        break;
                    }
                    getHandlerSemaphore().release();
                }

                // Cancelling the prompt cancels the whole batch, skips this child and still
                // releases the waiting runner.
                @Override
                public void cancel() {
                    AbstractBulkTask.this.cancel();
                    skip(subTask);
                    getHandlerSemaphore().release();
                }

            }, conflictHandlerResolutions));
        } else if (subTask.getError() instanceof GeneralError) {
            // Retry counts 0, 1 and 2 each earn an automatic retry after a random pause of 1000 to
            // 1999 ms; at count 3 the user is asked instead.
            if (subTask.getRetryCount() < 3) {
                subTask.incrementRetryCount();
                try {
                    int sleepMillis = 1000 + (int) (Math.random() * 1000);
                    Logger.getMobileLocation().info("abstract-bulk-task handle-error | run internal retry count: " + subTask.getRetryCount() + " sleepMillis: " + sleepMillis);
                    Thread.sleep(sleepMillis);
                    // Moving the child out of idle and running lets a doRun that refuses idle or
                    // running tasks, as CopyDirectoryFromAnotherMobileLocationTask.doRun does,
                    // start again.
                    subTask.setState(TaskState.FAILED_WITH_ERROR);
                    subTask.doRun();
                    // Returns without waiting on handlerSemaphore, since no event was published.
                    return;
                } catch (Exception e) {
                    // A failed restart falls through to asking the user.
                    Logger.getMobileLocation().errorWithThrowable("abstract-bulk-task handle-error | retry failed", e);
                }
            }
            // Only SKIP and RETRY are acted on. A manual RETRY calls doRun without the pause, the
            // retry count change or the state change used above.
            MobileLocationEventBus.getInstance().publishAsync(new TaskResultEvent(subTask, new ConflictHandler() {

                @Override
                public void handle(ConflictResolution resolution) {
                    switch (resolution) {
                    case SKIP:
                        skip(subTask);
                        break;
                    case RETRY:
                        try {
                            subTask.doRun();
                        } catch (Exception e) {
                            Logger.getMobileLocation().errorWithThrowable("abstract-bulk-task handle-error | GeneralError retry failed", e);
                        }
                        break;
                    default:
                        break;
                    }
                    getHandlerSemaphore().release();
                }

                @Override
                public void cancel() {
                    AbstractBulkTask.this.cancel();
                    skip(subTask);
                    getHandlerSemaphore().release();
                }

            }));
        }
        // An interrupt is logged and ends the wait, returning control to the runner loop.
        try {
            getHandlerSemaphore().acquire();
        } catch (InterruptedException e) {
            Logger.getMobileLocation().errorWithThrowable("abstract-bulk-task handle-error", e);
        }
    }

    /**
     * Returns the batch to an unconfigured state by clearing children, queue, config and stored
     * policies. Both semaphores are replaced with fresh zero-permit ones, so permits left from
     * earlier answers cannot satisfy a later wait; the executor is kept.
     */
    @Override
    public void reset() {
        super.reset();
        this.getSubTasks().clear();
        this.config = null;
        this.getPendingTasks().clear();
        this.fileConflictPolicy = null;
        this.directoryConflictPolicy = null;
        this.taskSemaphore = new Semaphore(0);
        this.handlerSemaphore = new Semaphore(0);
    }

    /**
     * These resolution hooks run on the runner thread inside handleSubTask for stored policies,
     * and on whichever thread calls the handler for prompted answers.
     */
    public abstract void merge(CreateFolderTask subTask);
    public abstract void rename(CreateFolderTask subTask);
    public abstract void overwrite(AbstractMobileLocationTask subTask);
    public abstract void skip(AbstractMobileLocationTask subTask);
    /**
     * Called from setItemsState on every CANCELLED or FAILED_WITH_ERROR change and from the check
     * methods, so it can run several times.
     */
    public abstract void cleanup();

}
