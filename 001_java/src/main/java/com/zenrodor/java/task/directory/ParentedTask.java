/*
 * Base class for a folder-level task that spreads its work across subtasks. A Walker in
 * walker collects the folder's entries, started subtasks are kept in subTasks, and subtasks
 * that need attention go into subTaskQueue. A single-thread runner started by startRunner takes
 * them from the queue one at a time and calls handleSubTaskError, which applies a remembered
 * conflict policy or publishes an event and blocks on decisionSemaphore until a resolver answers.
 * completeIfDone, handleCancelledSubTask and handleFailedSubTask compare the subtask count with
 * the walker's collected count to choose the final stage. Subclasses supply the actions for merge,
 * rename, overwrite, skip and completion.
 */
package com.zenrodor.java.task.directory;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobile.ConflictAction;
import com.zenrodor.java.mobile.ConflictResolver;
import com.zenrodor.java.mobile.FailedTaskHandler;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.mobile.AbstractMobileLocationTask;
import com.zenrodor.java.location.event.bus.MobileLocationEventBus;
import com.zenrodor.java.location.event.bus.events.ItemAlreadyExistsEvent;
import com.zenrodor.java.location.event.bus.events.OperationFailedEvent;
import com.zenrodor.java.task2.TaskProgress;
import com.zenrodor.java.task2.TaskStatus;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.e.error.ItemAlreadyExistsError;
import com.zenrodor.java.e.e.task.CopyTask;
import com.zenrodor.java.e.e.task.CreateNewFolderTask;
import com.zenrodor.java.e.e.task.UploadTask;
import com.zenrodor.java.e.e.taskcontracts.SourceTargetTask;
import com.zenrodor.java.e.e.taskcontracts.DirectoryTask;
import com.zenrodor.java.e.walk.walker.CollectingWalker;
import com.zenrodor.java.mobile.MobileTask;
import com.zenrodor.java.mobile.task.ParentTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

public abstract class ParentedTask extends AbstractMobileLocationTask implements ParentTask {

    /**
     * A copy-on-write list, so cancel and getDefaultContext can iterate it while other threads add
     * subtasks.
     */
    private List<AbstractMobileLocationTask> subTasks;
    protected CollectingWalker walker;
    /**
     * A single thread, so queued subtasks and their user decisions are handled strictly one after
     * another.
     */
    private ExecutorService executor;
    private BlockingQueue<AbstractMobileLocationTask> subTaskQueue;
    /**
     * A null value means the user is asked for each conflict; a resolver call with remember set
     * fills it in, and reset clears it.
     */
    ConflictAction fileConflictPolicy;                                                                  //how any conflicts of the files inside this folder should be treated
    ConflictAction folderConflictPolicy;                                                                //how any conflicts of the folders inside this folder should be treated
    private Semaphore slotSemaphore;
    /**
     * Starts with no permits, so acquire blocks until a resolver or cancel callback releases one;
     * each published decision releases exactly once.
     */
    private Semaphore decisionSemaphore;                                                                //used to wait for the user's decision in case of any conflict

    /**
     * Builds the same fresh queue, list, executor and semaphores as the other constructor, but
     * leaves location and parent to the default AbstractMobileLocationTask constructor.
     */
    ParentedTask() {
        executor = Executors.newSingleThreadExecutor();
        subTaskQueue = new LinkedBlockingQueue<>();
        subTasks = new CopyOnWriteArrayList<>();
        slotSemaphore = new Semaphore(0);
        decisionSemaphore = new Semaphore(0);
    }

    ParentedTask(MobileLocation mobileLocation) {
        this(mobileLocation, null);
    }

    /**
     * Every instance gets its own executor, queue and semaphores.
     */
    ParentedTask(MobileLocation mobileLocation, com.zenrodor.java.task2.TaskListener parent) {
        super(mobileLocation, parent);
        executor = Executors.newSingleThreadExecutor();
        subTaskQueue = new LinkedBlockingQueue<>();
        subTasks = new CopyOnWriteArrayList<>();
        slotSemaphore = new Semaphore(0);
        decisionSemaphore = new Semaphore(0);
    }

    public List<AbstractMobileLocationTask> getSubTasks() {
        return subTasks;
    }

    public CollectingWalker getWalker() {
        return walker;
    }

    /**
     * The folder download's name for getWalker: the snapshot of the folder tree.
     */
    public CollectingWalker getSnapshot() {
        return getWalker();
    }

    ExecutorService getExecutor() {
        return executor;
    }

    public BlockingQueue<AbstractMobileLocationTask> getSubTaskQueue() {
        return subTaskQueue;
    }

    /**
     * The folder download's name for getSubTaskQueue: the failed sub-tasks waiting for the
     * runner. Its sub-tasks report through onTaskUpdated, so every one queued is an AbstractMobileLocationTask.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Collection<MobileTask> getFailedSubTasks() {
        return (Collection) getSubTaskQueue();
    }

    ConflictAction getFileConflictPolicy() {
        return fileConflictPolicy;
    }

    ConflictAction getFolderConflictPolicy() {
        return folderConflictPolicy;
    }

    Semaphore getSlotSemaphore() {
        return slotSemaphore;
    }

    Semaphore getDecisionSemaphore() {
        return decisionSemaphore;
    }

    /**
     * A task that has no subtasks and is neither idle nor running, or that has reached any end
     * stage, reports indeterminate progress. Otherwise active subtasks without progress are
     * skipped and the list is padded with zeros up to the walker's collected count. For example,
     * with 5 collected entries, one reported child and one active indeterminate child, the result
     * is 1 child plus 4 zeros.
     */
    @Override
    public TaskProgress getDefaultContext() {
        if (getSubTasks().isEmpty() && isIdle() == false && isRunning() == false) {
            return TaskProgress.createIndeterminate();
        } else if (isFinished() || isFinishedWithSubtaskError() || isCancelled() || hasFailed()) {
            return TaskProgress.createIndeterminate();
        } else {
            List<TaskProgress> childProgresses = new ArrayList<>();
            for (AbstractMobileLocationTask s : getSubTasks()) {
                // if no progress is available, do not add it to the list
                if (s.getDefaultContext().isIndeterminate() && (s.isIdle() || s.isRunning())) {
                    continue;
                }
                childProgresses.add(s.getDefaultContext());
            }
            // if the parent has something collected, fill all up missing children progresses up with zero!
            if (getWalker() != null) {
                while (childProgresses.size() < getWalker().getCollected().size()) {
                    childProgresses.add(TaskProgress.createZero());
                }
            }
            return TaskProgress.ofChildren(childProgresses);
        }
    }

    /**
     * Iterates through all subtasks.
     *
     * @return Returns true if one of the subtask's status is cancelled or failed.
     */
    public boolean hasAbortedSubTask() {
        for (AbstractMobileLocationTask task2 : getSubTasks()) {
            if (task2.hasFailed() || task2.isCancelled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only subtasks that are still idle or running are cancelled; the SourceTargetTask branch goes
     * through the overridden setItemsStage, so onCompleted runs from there.
     */
    @Override
    public void cancel() {
        super.cancel();
        getExecutor().shutdownNow();
        for (AbstractMobileLocationTask task2 : getSubTasks()) {
            if (task2.isIdle() || task2.isRunning()) {
                task2.cancel();
            }
        }
        if (this instanceof DirectoryTask) {
            setItemStage(TaskStatus.CANCELLED, ((DirectoryTask) this).getItem());
        } else if (this instanceof SourceTargetTask) {
            setItemsStage(TaskStatus.CANCELLED, ((SourceTargetTask) this).getSourceItem(), ((SourceTargetTask) this).getTargetItem());
        }
    }

    /**
     * Spawns a runner, that will take subtasks from {@link #getSubTaskQueue()} and process them.
     */
    public void startRunner() {
        // The loop checks cancellation before each take; cancel and every end stage shut the
        // executor down, which interrupts a blocked take and ends the runner. A queued subtask whose parent
        // is neither a DirectoryTask nor a SourceTargetTask is removed from the queue without
        // handling.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        getCancellationToken().throwIfCancelled();
                        // Blocks until a subtask is queued; handleSubTaskError may then block
                        // again while it waits for a user decision.
                        final AbstractMobileLocationTask task = getSubTaskQueue().take();
                        if (ParentedTask.this instanceof DirectoryTask) {
                            handleSubTaskError(task, ((DirectoryTask) ParentedTask.this).getItem());
                        } else if (ParentedTask.this instanceof SourceTargetTask) {
                            handleSubTaskError(task, ((SourceTargetTask) ParentedTask.this).getTargetItem());
                        }
                    }
                } catch (InterruptedException e) {

                    //handle the tasks still left in the queue
                    for (final AbstractMobileLocationTask task : getSubTaskQueue()) {
                        // After an interrupt, the remaining subtasks are iterated without being
                        // removed from the queue, so each one is still handled.
                        if (ParentedTask.this instanceof DirectoryTask) {
                            handleSubTaskError(task, ((DirectoryTask) ParentedTask.this).getItem());
                        } else if (ParentedTask.this instanceof SourceTargetTask) {
                            handleSubTaskError(task, ((SourceTargetTask) ParentedTask.this).getTargetItem());
                        }
                    }
                } catch (CancelledException e) {
                    Logger.getMobileLocation().info("abstract-bulk-task start-runner | task cancelled");
                }
            }
        });
    }

    /**
     * The folder download's name for startRunner, called when the task is set up.
     */
    public void update() {
        startRunner();
    }

    /**
     * The folder download's name for completeIfDone.
     */
    public boolean finishIfAllChildrenDone(MobileLocationItem... items) {
        return completeIfDone(items);
    }

    /**
     * The folder download's name for handleCancelledSubTask.
     */
    public void handleCancellation(MobileLocationItem... items) {
        handleCancelledSubTask(items);
    }

    /**
     * If all tasks/files of this bulk task have been processed, this method will set the state of the bulk task to finished.
     */
    public boolean completeIfDone(MobileLocationItem... items) {

        // Not done until every collected entry has a subtask and nothing is waiting in the queue.
        if (getSubTasks().size() != getWalker().getCollected().size() || !getSubTaskQueue().isEmpty()) {
            return false;
        }

        boolean failedAnyDownload = false;
        for (AbstractMobileLocationTask task2 : getSubTasks()) {
            // Any idle or running subtask means the work is not finished; cancelled subtasks count
            // as done and do not mark an error.
            if (task2.isIdle() || task2.isRunning()) {
                return false;
            } else {
                if (task2.hasFailed()) {
                    failedAnyDownload = true;
                }
            }
        }

        // With 3 collected entries and 3 subtasks, two finished and one failed, the stage becomes
        // FINISHED_WITH_SUBTASK_ERROR and the method returns true.
        if (failedAnyDownload) {
            setItemsStage(TaskStatus.FINISHED_WITH_SUBTASK_ERROR, items);
        } else {
            setItemsStage(TaskStatus.FINISHED, items);
        }

        return true;
    }

    /**
     * If this is the last task out of the set of subtasks that comes back to this method with a cancellation, the current parented task will set the stage to cancelled.
     */
    public void handleCancelledSubTask(MobileLocationItem... items) {
        // If the queue is empty and the first subtask was cancelled, the whole task is cancelled
        // right away.
        if (getSubTaskQueue().isEmpty() == true && getSubTasks().get(0).isCancelled()) {
            setItemsStage(TaskStatus.CANCELLED, items);
            return;
        }
        //executed if the cancelled task is the last task added to the subtasks
        if (getSubTaskQueue().isEmpty() == true && getSubTasks().size() == getWalker().getCollected().size() && getSubTasks().size() > 1) {
            // Starts at index 1; every later subtask must be cancelled before the parent cancels
            // itself and its remaining work.
            for (int i = 1; i < getSubTasks().size(); i++) {
                if (getSubTasks().get(i).isCancelled() == false) {
                    return;
                }
            }
            this.cancel();
            setItemsStage(TaskStatus.CANCELLED, items);
        }
    }

    /**
     * Follows the same rules as handleCancelledSubTask: if the first subtask failed, its error is
     * copied up; if every later subtask failed, GeneralError is set instead.
     */
    void handleFailedSubTask(MobileLocationItem... items) {
        if (getSubTaskQueue().isEmpty() == true && getSubTasks().get(0).hasFailed()) {
            setError(getSubTasks().get(0).getError());
            setItemsStage(TaskStatus.FAILED_WITH_ERROR, items);
            return;
        }
        //executed if the failed task is the last task added to the subtasks
        if (getSubTaskQueue().isEmpty()
                && getSubTasks().size() == getWalker().getCollected().size() && getSubTasks().size() > 1) {
            for (int i = 1; i < getSubTasks().size(); i++) {
                if (getSubTasks().get(i).hasFailed() == false) {
                    return;
                }
            }
            setError(new GeneralError()); //if all these subtasks failed, a general error will be set here
            setItemsStage(TaskStatus.FAILED_WITH_ERROR, items);
        }
    }

    /**
     * CANCELLED and FAILED_WITH_ERROR always call onCompleted here, whichever path set them; the
     * finished stages do not.
     */
    @Override
    public void setItemsStage(TaskStatus status, MobileLocationItem... items) {
        super.setItemsStage(status, items);
        if (status == TaskStatus.CANCELLED || status == TaskStatus.FAILED_WITH_ERROR) {
            this.onCompleted();
        }
        if (status != TaskStatus.IDLE && status != TaskStatus.RUNNING) {
            getExecutor().shutdownNow();
        }
    }

    /**
     * Handles the error of a given subtask, either by a remembered conflict decision
     * or by publishing an event and waiting for the user's decision.
     */
    void handleSubTaskError(final AbstractMobileLocationTask subTask, final MobileLocationItem parentItem) {
        // A remembered policy is applied without waiting for a decision; a folder policy applies
        // only to folder creation conflicts, a file policy only to upload and copy conflicts.
        if (subTask instanceof CreateNewFolderTask && getFolderConflictPolicy() != null
                && subTask.getError() instanceof ItemAlreadyExistsError) {
            if (getFolderConflictPolicy() == ConflictAction.MERGE) {
                onMerge((CreateNewFolderTask)subTask);
            } else if (getFolderConflictPolicy() == ConflictAction.SKIP) {
                onSkip(subTask);
            }
        } else if (
                (subTask instanceof UploadTask
                        || subTask instanceof CopyTask)
                        && getFileConflictPolicy() != null
                        && subTask.getError() instanceof ItemAlreadyExistsError) {
            if (getFileConflictPolicy() == ConflictAction.OVERWRITE) {
                onOverwrite(subTask);
            } else if (getFileConflictPolicy() == ConflictAction.SKIP) {
                onSkip(subTask);
            }
        } else {
            // With no remembered policy, the conflict choices depend on the subtask type. Uploads
            // and copies may overwrite or skip, and a copy's conflicting item is its second item.
            if (subTask.getError() instanceof ItemAlreadyExistsError) {
                EnumSet<ConflictAction> possibleActions = null;
                MobileLocationItem targetItem = null;
                if (subTask instanceof UploadTask) {
                    possibleActions = EnumSet.of(ConflictAction.OVERWRITE, ConflictAction.SKIP);
                    targetItem = ((UploadTask) subTask).getMobileLocationItem();
                } else if (subTask instanceof CreateNewFolderTask) {
                    // RENAME is offered only when the folder being created is the item this parent
                    // task reports.
                    if (((CreateNewFolderTask) subTask).getMobileLocationItem().equals(parentItem)) {
                        possibleActions = EnumSet.of(ConflictAction.MERGE, ConflictAction.RENAME, ConflictAction.SKIP);
                    } else {
                        possibleActions = EnumSet.of(ConflictAction.MERGE, ConflictAction.SKIP);
                    }
                    targetItem = ((CreateNewFolderTask) subTask).getMobileLocationItem();
                } else if (subTask instanceof CopyTask) {
                    possibleActions = EnumSet.of(ConflictAction.OVERWRITE, ConflictAction.SKIP);
                    targetItem = ((CopyTask) subTask).getSecondItem();
                }
                MobileLocationEventBus.getBus().publishAsync(
                        new ItemAlreadyExistsEvent(
                                targetItem,
                                true,
                                new ConflictResolver() {
                                    @Override
                                    public void resolve(ConflictAction action, boolean remember) {
                                        // RENAME is never remembered, and SKIP is remembered only
                                        // for folder creation and uploads, so a copy's skip still
                                        // asks again next time.
                                        switch (action) {
                                            case MERGE:
                                                if (remember) {
                                                    folderConflictPolicy = ConflictAction.MERGE;
                                                }
                                                onMerge((CreateNewFolderTask)subTask);
                                                break;
                                            case RENAME:
                                                onRename((CreateNewFolderTask)subTask);
                                                break;
                                            case OVERWRITE:
                                                if (remember) {
                                                    fileConflictPolicy = ConflictAction.OVERWRITE;
                                                }
                                                onOverwrite(subTask);
                                                break;
                                            case SKIP:
                                                if (remember) {
                                                    if (subTask instanceof CreateNewFolderTask) {
                                                        folderConflictPolicy = ConflictAction.SKIP;
                                                    } else if (subTask instanceof UploadTask) {
                                                        fileConflictPolicy = ConflictAction.SKIP;
                                                    }
                                                }
                                                onSkip(subTask);
                                                break;
                                        }
                                        // This release wakes the runner thread blocked below,
                                        // which then moves on to the next queued subtask.
                                        getDecisionSemaphore().release();
                                    }

                                    @Override
                                    public void cancel() {
                                        ParentedTask.this.cancel();
                                        onSkip(subTask);
                                        getDecisionSemaphore().release();
                                    }
                                },
                                possibleActions
                        )
                );
            } else if (subTask.getError() instanceof GeneralError) {
                MobileLocationEventBus.getBus().publishAsync(new OperationFailedEvent(subTask, new FailedTaskHandler() {
                    @Override
                    public void resolve(ConflictAction action) {
                        switch (action) {
                            case SKIP:
                                onSkip(subTask);
                                break;
                            case RETRY:
                                // A retry runs execute2 synchronously on the resolver's thread,
                                // and its failure is only logged; the decision semaphore is
                                // released either way.
                                try {
                                    subTask.execute2();
                                } catch (Exception e) {
                                    Logger.getMobileLocation().errorWithException("abstract-bulk-task handle-error | GeneralError retry failed", e);
                                }
                                break;
                        }
                        getDecisionSemaphore().release();
                    }

                    @Override
                    public void cancel() {
                        ParentedTask.this.cancel();
                        onSkip(subTask);
                        getDecisionSemaphore().release();
                    }
                }));
            }
            // Blocks the runner thread until one of the callbacks above releases the semaphore.
            try {
                // wait for the user's decision
                getDecisionSemaphore().acquire();
            } catch (InterruptedException e) {
                Logger.getMobileLocation().errorWithException("abstract-bulk-task handle-error", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The folder tasks run again through restart; execute2 is its name in the task base.
     */
    @Override
    public void execute2() throws Exception {
        restart();
    }

    @Override
    public abstract void restart() throws Exception;

    @Override
    public void reset() {
        // Fresh semaphores are created so that permits left from earlier decisions cannot let a
        // new run skip a wait. The runner ended with the last run, so a fresh executor starts it
        // again, also for the sub-tasks a TwoItemTask resets without calling their init.
        super.reset();

        getSubTasks().clear();
        walker = null;
        getSubTaskQueue().clear();
        fileConflictPolicy = null;
        folderConflictPolicy = null;
        slotSemaphore = new Semaphore(0);
        decisionSemaphore = new Semaphore(0);
        getExecutor().shutdownNow();
        executor = Executors.newSingleThreadExecutor();
        startRunner();
    }

    /**
     * Called for folder-creation conflicts resolved as MERGE, either chosen now or remembered.
     */
    public abstract void onMerge(CreateNewFolderTask createFolderTask);

    public abstract void onRename(CreateNewFolderTask subTask);

    /**
     * Called for upload or copy conflicts resolved as OVERWRITE.
     */
    public abstract void onOverwrite(AbstractMobileLocationTask subTask);

    /**
     * Called for any skipped subtask, and also after the user cancels a decision.
     */
    public abstract void onSkip(AbstractMobileLocationTask task);

    /**
     * Runs whenever the stage is set to CANCELLED or FAILED_WITH_ERROR.
     */
    public abstract void onCompleted();
}
