/*
 * Base for tasks that move a directory in two steps: a PendingFolderTask on the source folder runs
 * first, then an UploadFolderTask on the target. Both children report back to this task as their
 * ChildCallback, so a subclass's accept can start the second step and settle the state. Source and
 * target items are stored as OrmLite foreign columns and refreshed on load. The two child tasks
 * have no database fields, so they are not persisted and must be rebuilt after loading.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.Progress;
import com.zenrodor.java.e.sync.TaskState;
import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDirectoryTask extends AbstractMobileLocationTask implements ChildCallback {

    public static final String SOURCE_COLUMN_NAME = "source_mobile_location_item_fk";
    public static final String TARGET_COLUMN_NAME = "target_mobile_location_item_fk";

    @DatabaseField(foreign = true, columnName = SOURCE_COLUMN_NAME, foreignAutoRefresh = true)
    protected MobileLocationItem sourceLocationItem;

    @DatabaseField(foreign = true, columnName = TARGET_COLUMN_NAME, foreignAutoRefresh = true)
    protected MobileLocationItem targetLocationItem;

    protected PendingFolderTask contentTask;
    protected UploadFolderTask directoryTask;

    /**
     * Leaves both child tasks null, so they must be created before run, cancel, getResult or reset
     * is used.
     */
    protected AbstractDirectoryTask() {
        // default constructor for OrmLite
    }

    /**
     * The task belongs to the target's mobile location, so targetLocationItem must not be null.
     */
    public AbstractDirectoryTask(MobileLocationItem sourceLocationItem, MobileLocationItem targetLocationItem) {
        super(targetLocationItem.getMobileLocation());
        this.sourceLocationItem = sourceLocationItem;
        this.targetLocationItem = targetLocationItem;
        this.contentTask = new PendingFolderTask(sourceLocationItem, this);
        this.directoryTask = new UploadFolderTask(targetLocationItem, this);
    }

    public MobileLocationItem getSourceItem() {
        return this.sourceLocationItem;
    }

    public MobileLocationItem getTargetItem() {
        return this.targetLocationItem;
    }

    public PendingFolderTask getContentTask() {
        return this.contentTask;
    }

    public UploadFolderTask getDirectoryTask() {
        return this.directoryTask;
    }

    /**
     * Registers the target with the item repository, marks both items IDLE and publishes an event
     * for the target's parent.
     */
    @Override
    public void init() {
        this.getItemRepository().addItem(this.getTargetItem());
        this.setItemsState(TaskState.IDLE, this.getSourceItem(), this.getTargetItem());
        this.publishParentEvent(ParentItemsEvent.of(this.getTargetItem().getParentId()).setItem(this.getTargetItem()));
    }

    /**
     * Only starts the content step; the directory step is started later from the subclass's
     * accept, once the content task finishes.
     */
    @Override
    public void run() {
        try {
            this.getCancellationToken().throwIfCancelled();
            this.setItemsState(TaskState.RUNNING, this.getSourceItem(), this.getTargetItem());
            this.getContentTask().run();
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("abstract-directory-task run | task cancelled");
            this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
        }
    }

    /**
     * Cancels each child still idle or running, then marks both items CANCELLED.
     */
    @Override
    public void cancel() {
        super.cancel();
        if ((this.getContentTask().isIdle() || this.getContentTask().isRunning())) {
            this.getContentTask().cancel();
        }
        if ((this.getDirectoryTask().isIdle() || this.getDirectoryTask().isRunning())) {
            this.getDirectoryTask().cancel();
        }
        this.setItemsState(TaskState.CANCELLED, this.getSourceItem(), this.getTargetItem());
    }

    /**
     * Two children always contribute; a missing directory task counts as empty progress, so the
     * total is always made of two parts.
     */
    @Override
    public Progress getResult() {
        if (this.isFinished() || this.isFinishedWithSubtaskError() || this.isCancelled() || this.isFailedWithError()) {
            return Progress.indeterminateProgress();
        }
        List<Progress> progresses = new ArrayList<>();
        progresses.add(this.getContentTask().getResult());
        if (this.getDirectoryTask() != null) {
            progresses.add(this.getDirectoryTask().getResult());
        } else {
            progresses.add(Progress.empty());
        }
        return Progress.ofChildren(progresses);
    }

    /**
     * True as soon as any single part is missing or completed, not only when all are. For example,
     * a completed content task alone makes the whole task count as completed.
     */
    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.getSourceItem() == null || this.getSourceItem().isCompleted()
                || this.getTargetItem() == null || this.getTargetItem().isCompleted() || this.getContentTask() == null
                || this.getContentTask().isCompleted() || this.getDirectoryTask() == null || this.getDirectoryTask().isCompleted();
    }

    public MobileLocationItem getSourceFolder() {
        return this.getSourceItem();
    }

    public MobileLocationItem getTargetFolder() {
        return this.getTargetItem();
    }
}
