/*
 * Base class for mobile-location tasks that are stored in the database. ORMLite persists the id,
 * owning location, state, timestamps and error, and restoreState rebuilds a task from a
 * DatabaseTaskHolder. Subclasses supply init, run and doRun, and runAsync hands doRun to the
 * location's executor. While a task works, it reports each item through setItemState, which either
 * forwards to a ChildCallback parent or, for a top-level task, registers the task, tracks it on
 * the item and publishes events on the MobileLocationEventBus. Conflicts and general errors go
 * through resolveConflict and handleGeneralError, which rerun doRun or ask the user through bus
 * events that carry handler callbacks.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.core.crypto.KeyValidationException;
import com.zenrodor.java.core.crypto.filename.FileNameCryptoException;
import com.zenrodor.java.core.crypto.header.KeyHeader;
import com.zenrodor.java.core.crypto.header.KeyHeaderException;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.storage.events.MobileLocationEventBus;
import com.zenrodor.java.location.sync.ItemStateEvent;
import com.zenrodor.java.location.sync.ItemsEvent;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.location.sync.TaskEvent;
import com.zenrodor.java.location.sync.TaskResultEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.task.TaskConfiguration;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.e.e.error.ErrorPersister;
import com.zenrodor.java.mobilelocation.task.exception.FileAlreadyExistsError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.mobilelocation.task.error.TaskError;
import com.zenrodor.java.mobilelocation.task.error.UnknownError;
import com.zenrodor.java.mobilelocation.task.file.ExtractTask;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;
import com.zenrodor.java.task.core.directory.UploadFolderTask;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;
import java.util.EnumSet;
import java.util.UUID;

public abstract class AbstractMobileLocationTask implements Completable {
    protected static final String COLUMN_ID = "id";
    protected static final String COLUMN_MOBILE_LOCATION_FK = "mobile_location_fk";
    protected static final String COLUMN_CURRENT_STAGE = "current_stage";
    protected static final String COLUMN_CREATED = "created";
    protected static final String COLUMN_LAST_UPDATED = "last_updated";
    protected static final String COLUMN_ERROR = "error";

    /**
     * Primary key: a random UUID string for a new task, or the stored id after restoreState.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true)
    protected String id;

    /**
     * Foreign key to the owning location. ORMLite keeps only its id in this column, and every
     * repository, crypto and cloud getter below dereferences this field.
     */
    @DatabaseField(columnName = COLUMN_MOBILE_LOCATION_FK, foreign = true)
    protected MobileLocation mobileLocation;

    @DatabaseField(columnName = COLUMN_CURRENT_STAGE)
    protected TaskState state;

    @DatabaseField(columnName = COLUMN_CREATED)
    protected Date created;

    @DatabaseField(columnName = COLUMN_LAST_UPDATED)
    protected Date lastUpdated;

    /**
     * Stored through ErrorPersister. isCompleted expects it to be non-null whenever state is
     * FAILED_WITH_ERROR.
     */
    @DatabaseField(columnName = COLUMN_ERROR, persisterClass = ErrorPersister.class)
    protected TaskError error;

    /**
     * Not a database field, so every task built from a row starts at zero. handleGeneralError uses
     * it for its three internal retries.
     */
    private int retryCount = 0;

    /**
     * Not persisted. When set, item states go to the parent, and no conflict or error dialog event
     * is published.
     */
    protected ChildCallback parent;

    /**
     * reset replaces this token, so a cancellation from an earlier run does not carry into the
     * next one.
     */
    protected CancellationToken cancellationToken = new CancellationToken();

    /**
     * No-argument constructor for ORMLite, which needs one to build instances from rows. Fields
     * stay null until the database or restoreState fills them.
     */
    protected AbstractMobileLocationTask() {
    }

    /**
     * Copies every stored field from the holder. A task saved as RUNNING or IDLE is treated as
     * interrupted and comes back as FAILED_WITH_ERROR with a GeneralError. For example, a task
     * persisted mid-run reloads as failed, not as running.
     */
    protected void restoreState(DatabaseTaskHolder task) {
        this.id = task.id;
        this.mobileLocation = task.mobileLocation;
        this.state = task.currentStage;
        this.created = task.created;
        this.lastUpdated = task.lastUpdated;
        this.error = task.error;

        if(getState() == TaskState.RUNNING
                || getState() == TaskState.IDLE) {
            this.state = TaskState.FAILED_WITH_ERROR;
            this.error = new GeneralError();
        }
    }

    /**
     * New task: fresh UUID id, created and lastUpdated set to the same Date instance, and state
     * IDLE.
     */
    protected AbstractMobileLocationTask(MobileLocation mobileLocation) {
        this.id = UUID.randomUUID().toString();
        this.mobileLocation = mobileLocation;
        this.created = this.lastUpdated = new Date();
        this.state = TaskState.IDLE;
    }

    protected AbstractMobileLocationTask(MobileLocation mobileLocation, ChildCallback parent) {
        this(mobileLocation);
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public ChildCallback getParent() {
        return parent;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Bumps the same counter that handleGeneralError checks against its limit of three, so calls
     * here use up internal retries there.
     */
    public void incrementRetryCount() {
        retryCount += 1;
    }

    public CancellationToken getCancellationToken() {
        return cancellationToken;
    }

    public MobileLocation getMobileLocation() {
        return mobileLocation;
    }

    /**
     * All repository access goes through the location's folder tree, so a null mobileLocation
     * throws NullPointerException here.
     */
    public MobileLocationItemCache getItemRepository() {
        return this.mobileLocation.getFolderTree();
    }

    public MobileLocationCrypto getCrypto() {
        return this.mobileLocation.getCrypto();
    }

    public LegacyCloudFacade getCloudFacade() {
        return this.mobileLocation.getCloudFacade();
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public TaskError getError() {
        return error;
    }

    protected void setError(TaskError error) {
        this.error = error;
    }

    public boolean isIdle() {
        if(this.state == TaskState.IDLE) return true;
        return false;
    }

    public boolean isRunning() {
        if(this.state == TaskState.RUNNING) return true;
        return false;
    }

    public boolean isCancelled() {
        if(this.state == TaskState.CANCELLED) return true;
        return false;
    }

    public boolean isFinished() {
        if(this.state == TaskState.FINISHED) return true;
        return false;
    }

    public boolean isFinishedWithSubtaskError() {
        if(this.state == TaskState.FINISHED_WITH_SUBTASK_ERROR) return true;
        return false;
    }

    public boolean isFailedWithError() {
        if(this.state == TaskState.FAILED_WITH_ERROR) return true;
        return false;
    }

    /**
     * Only signals the token; state is left unchanged.
     */
    public void cancel() {
        this.getCancellationToken().cancel();
    }

    public TaskConfiguration getConfiguration() {
        return TaskConfiguration.getDefault();
    }

    public abstract void init();

    public abstract void run();

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    /**
     * Runs doRun on the location's executor and returns at once. Any exception is only logged, so
     * the outcome is visible only through state and bus events.
     */
    public void runAsync() {
        getMobileLocation().getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doRun();
                } catch (Exception e) {
                    Logger.getMobileLocation().errorWithThrowable("abstract-mobile-location-task resolve-error-with-retry-async", e);
                }
            }
        });
    }

    public abstract void doRun() throws Exception;

    /**
     * Handles files that already exist
     * @param priority true if the last item should be marked cache-only and its parent notified
     * @param items the affected items; the last one is the conflicting item
     */
    public void resolveConflict(final boolean priority, final MobileLocationItem... items) {
        // items must be non-empty; an empty array throws ArrayIndexOutOfBoundsException here.
        MobileLocationItem lastItem = items[items.length - 1];

        if (priority) {
            lastItem.setCacheOnly(true);
            getItemRepository().createOrUpdate(lastItem);
            publishParentEvent(ParentItemsEvent.of(lastItem.getParentId()).setItemId(lastItem));
        }

        // With a parent set, no dialog event is published and the method returns after the
        // priority step.
        if (getParent() == null) {
            // The event offers only OVERWRITE and SKIP. The handler runs later, once a decision
            // arrives through the bus.
            MobileLocationEventBus.getBus().publishAsync(new ItemsEvent(lastItem, false, new ApplyAllConflictHandler() {
                @Override
                public void handle(ConflictResolution decision, boolean skipAll) {
                    // SKIP cancels every item passed in, each through setItemState, so cache
                    // flags, task tracking and events stay in step.
                    if (decision == ConflictResolution.SKIP) {
                        for(MobileLocationItem item : items) {
                            setItemState(TaskState.CANCELLED, item);
                        }
                    }
                    else if (decision == ConflictResolution.OVERWRITE) {
                        // Looks for the sibling under the same parent with the same display name,
                        // which is the existing item the conflict concerns. The first match wins.
                        MobileLocationItem tempDestItem = null;
                        for (MobileLocationItem item : getItemRepository().getChildren(getItemRepository().getById(lastItem.getParentId()))) {
                            if (item.getDisplayName().equals(lastItem.getDisplayName())) {
                                tempDestItem = item;
                                break;
                            }
                        }
                        // The overwrite runs synchronously on this thread. doRun is tried again
                        // only when it finishes, and a failed retry is only logged.
                        OverwriteTask overwriteTask = new OverwriteTask(tempDestItem);
                        overwriteTask.run();
                        if (overwriteTask.isFinished()) {
                            try {
                                doRun();
                            } catch (Exception e) {
                                Logger.getMobileLocation().errorWithThrowable("abstract-mobile-location_task handle-item-already-exists-error | retry failed", e);
                            }
                        }
                    }
                }

                @Override
                public void cancel() {
                    getCancellationToken().cancel();
                    for(MobileLocationItem item : items) {
                        setItemState(TaskState.CANCELLED, item);
                    }
                }
            }, EnumSet.of(ConflictResolution.OVERWRITE, ConflictResolution.SKIP)));
        }
    }

    // Retries internally up to three times; returns false if an internal retry was run
    public boolean handleGeneralError(boolean priority, MobileLocationItem... items) {
        // Worked case: the first three calls each sleep and rerun doRun, and return false when
        // that returns normally. A fourth call, or any call whose rerun throws, falls through to
        // the failure path.
        boolean failure = false;

        if (retryCount < 3) {
            retryCount +=1;
            try {
                // Math.random() * 1000 truncates to 0..999, so the pause is 1000 to 1999 ms.
                int sleepMillis = 1000 + (int) (Math.random() * 1000);
                Logger.getMobileLocation().info("abstract-mobile-location-task handle-general-error | run internal retry count: " + retryCount + " sleepMillis: " + sleepMillis);
                Thread.sleep(sleepMillis);
                // The rerun starts from FAILED_WITH_ERROR rather than whatever state the failed
                // attempt left.
                this.state = TaskState.FAILED_WITH_ERROR;
                doRun();
                return failure;
            } catch (Exception e) {
                Logger.getMobileLocation().errorWithThrowable("abstract-mobile-location-task handle-general-error | retry failed", e);
            }
        }
        failure = true;

        // Same as in resolveConflict: the last item is marked cache-only and saved before its
        // parent folder is notified, so items must be non-empty here too.
        if (priority) {
            MobileLocationItem last = items[items.length - 1];
            last.setCacheOnly(true);
            getItemRepository().createOrUpdate(last);
            publishParentEvent(ParentItemsEvent.of(last.getParentId()).setItemId(last));
        }

        if (getParent() == null) {
            // Only RETRY acts; any other decision leaves the task as it is. The result of that
            // retry is not reported back, and a throw is only logged.
            MobileLocationEventBus.getBus().publishAsync(new TaskResultEvent(this, new ErrorDecisionHandler() {
                @Override
                public void onErrorDecision(ConflictResolution decision) {
                    switch (decision) {
                        case RETRY: {
                            try {
                                doRun();
                            } catch (Exception e) {
                                Logger.getMobileLocation().errorWithThrowable("abstract-mobile-location-task handle-general-error | retry decision failed", e);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void cancel() {
                    getCancellationToken().cancel();
                    for (MobileLocationItem item : items) {
                        setItemState(TaskState.CANCELLED, item);
                    }
                }
            }));
        }
        // true when no internal retry completed, either because retries ran out or because the
        // rerun threw.
        return failure;
    }

    /**
     * true with probability 0.125, about one call in eight.
     */
    public boolean isRandomlySelected() {
        if(Math.random() < 0.125) return true;
        return false;
    }

    /**
     * Stamps state and lastUpdated on the task itself, so with several items the task keeps the
     * state from the last call. CANCELLED and FAILED_WITH_ERROR mark the item cache-only, RUNNING
     * clears that flag, and each change is saved at once; other states leave the flag alone.
     */
    public void setItemState(TaskState state, MobileLocationItem item) {
        this.state = state;
        lastUpdated = new Date();

        if (state == TaskState.CANCELLED || state == TaskState.FAILED_WITH_ERROR) {
            item.setCacheOnly(true);
            getItemRepository().createOrUpdate(item);
        }
        else if (state == TaskState.RUNNING) {
            item.setCacheOnly(false);
            getItemRepository().createOrUpdate(item);
        }

        // A child task only reports to its parent. The location registration, running-task
        // tracking and events below apply to top-level tasks.
        if (getParent() != null) {
            getParent().accept(this, item);
        }
        else {
            getMobileLocation().addTask(this);

            // IDLE or RUNNING attaches the task to the item, and any other state detaches it. If
            // addRunningTask throws FileAlreadyExistsError, error becomes UnknownError while state
            // keeps its new value.
            if(state == TaskState.IDLE | state == TaskState.RUNNING) {
                try {
                    item.addRunningTask(this);
                } catch (FileAlreadyExistsError fileAlreadyExistsError) {
                    setError(new UnknownError());
                }
            }
            else {
                item.removeRunningTask(this);
            }

            // One event for the task list and one for the item, published on every state change of
            // a top-level task.
            MobileLocationEventBus.getBus().publishAsync(TaskEvent.of(this));
            MobileLocationEventBus.getBus().publishAsync(ItemStateEvent.of(item).markFailed());
        }
    }

    /**
     * Each item is handled in turn, so the parent callback or the event pair fires once per item.
     */
    public void setItemsState(TaskState state, MobileLocationItem... items) {
        for (MobileLocationItem item : items) {
            setItemState(state, item);
        }
    }

    /**
     * Saves the event's item before publishing, so listeners that read the repository see the
     * change.
     */
    public void publishItemChange(ItemStateEvent event) {
        getItemRepository().createOrUpdate(event.getItem());
        MobileLocationEventBus.getBus().publishAsync(event);
    }

    /**
     * A task with a parent publishes only if it is an OverwriteTask, ExtractTask or
     * UploadFolderTask; other subtasks drop the event. A task without a parent always publishes.
     */
    public void publishParentEvent(ParentItemsEvent event) {
        if (getParent() != null) {
            if (!(this instanceof OverwriteTask) && !(this instanceof ExtractTask) && !(this instanceof UploadFolderTask)) {
                return;
            }
        }
        MobileLocationEventBus.getBus().publishAsync(event);
    }

    @Override
    public boolean equals(Object o) {
        // Equal when the ids match and both locations compare equal. A null mobileLocation on this
        // task gives false.
        if(o instanceof AbstractMobileLocationTask) {
            if(((AbstractMobileLocationTask) o).id.equals(this.id) && this.mobileLocation != null && ((AbstractMobileLocationTask) o).mobileLocation.equals(this.mobileLocation)) {
                return true;
            }
        }
        return false;
    }

    public boolean isSameClass(Object o) {
        if(o != null) {
            return this.getClass().equals(o);
        }
        return false;
    }

    // true if a required value is missing
    @Override
    public boolean isCompleted() {
        // Example: a failed task whose error is null makes the last check false, so the method
        // returns true.
        if(getMobileLocation() != null
                && getCreated() != null
                && getLastUpdated() != null
                && getState() != null
                && (!isFailedWithError() || getError() != null)) {
            return false;
        }
        return true;
    }

    /**
     * Fresh token, state back to IDLE; error and retryCount are kept.
     */
    public void reset() {
        this.cancellationToken = new CancellationToken();
        this.setState(TaskState.IDLE);
    }

    /**
     * The progress of this task; a task that counts no bytes shows an indeterminate progress.
     */
    public Progress getResult() {
        return Progress.indeterminateProgress();
    }

    /** The name the activity list checks the kind of a task by. */
    public boolean isInstanceOf(Class<?> type) {
        return type.isInstance(this);
    }

    /**
     * Runs a sub-task on the caller's thread to its end. A cancelled sub-task cancels this task;
     * a failed one hands its error to this task.
     *
     * @return true if the sub-task finished
     */
    protected boolean runSubTask(AbstractMobileLocationTask subTask) throws CancelledException {
        // Checked before starting, so a cancelled task never launches the sub-task.
        this.getCancellationToken().throwIfCancelled();
        subTask.run();
        // A cancelled sub-task turns into a CancelledException, so the caller's run unwinds too.
        if (subTask.isCancelled()) {
            throw new CancelledException();
        }
        // Only the error is taken over; this task's state is left for the caller to set.
        if (subTask.isFailedWithError()) {
            this.setError(subTask.getError());
            return false;
        }
        return true;
    }

    /**
     * The key of an encrypted item (its stored header), or null for a plain item.
     */
    protected KeyHeader getItemKey(MobileLocationItem item) throws KeyValidationException, KeyHeaderException {
        // An encrypted item without a stored header also yields null, the same as a plain one.
        if (item == null || !item.isEncrypted() || item.getHeaderString() == null) {
            return null;
        }
        return this.getCrypto().getKeyById(item.getHeaderString());
    }

    /**
     * The name an item is stored under: plain items keep their display name; encrypted ones get an
     * encrypted name when names are encrypted, and encrypted files the ".bc" suffix.
     */
    protected String toStorageName(String displayName, boolean encrypted, boolean isDirectory, KeyHeader key) throws KeyValidationException, FileNameCryptoException {
        if (!encrypted) {
            return displayName;
        }
        // the crypto encrypts names as folder names; a stored encrypted file always ends in .bc
        String name = this.getCrypto().encryptFileName(displayName, key);
        // For example, a file named a.txt gets encryptFileName's result plus ".bc", while a
        // directory gets the encrypted name alone.
        return isDirectory ? name : name + ".bc";
    }

    /** The names the activity list reads the state by. */
    public boolean isFailed() {
        return this.isFailedWithError();
    }

    /** True once the task has ended (finished, failed or cancelled). */
    public boolean isTerminated() {
        // Any state other than IDLE or RUNNING counts, including FINISHED_WITH_SUBTASK_ERROR; a
        // null state counts as well.
        return !this.isIdle() && !this.isRunning();
    }

    /**
     * The date shown is the last state change, which setItemState refreshes, not the creation
     * time.
     */
    public Date getDate() {
        return this.getLastUpdated();
    }
}
