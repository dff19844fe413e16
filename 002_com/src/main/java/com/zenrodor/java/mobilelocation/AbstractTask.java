/*
 * Base of the transfer sub-tasks that move a file between the local disk and the upload cache
 * or the provider (FileSystemToApiTask, ApiUploadTask). It is an AbstractMobileLocationTask under
 * the names these tasks use: the item cache, crypto and storage API of the location, listeners
 * told of every state change, and a scheduler that limits how many transfers run at once.
 */
package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.mobilelocation.task.TaskManager;
import com.zenrodor.java.task2.TaskProgress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AbstractTask extends AbstractMobileLocationTask {

    /** How many transfers of all locations run at the same time. */
    private static final Scheduler SCHEDULER = new Scheduler(3);

    private final List<ChildCallback> listeners = new CopyOnWriteArrayList<>();

    private boolean holdsSlot;

    protected AbstractTask() {
    }

    protected AbstractTask(MobileLocation mobileLocation, TaskManager taskManager) {
        super(mobileLocation, taskManager);
    }

    protected void load(DatabaseTaskHolder record) {
        this.restoreState(record);
    }

    /** The item cache of the location as the transfer tasks use it (its upload side). */
    public ItemCache getItemCache() {
        return new ItemCache(this.getItemRepository());
    }

    public MobileLocationCrypto getCryptoService() {
        return this.getCrypto();
    }

    public LegacyCloudFacade getStorageApi() {
        return this.getCloudFacade();
    }

    /** The transfer slots; a slot taken by waitForSlot is given back when the task ends. */
    public Scheduler getScheduler() {
        return new Scheduler(this);
    }

    public void addListener(ChildCallback listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /** Sets the state for the item and tells the parent and the listeners. */
    public void setState(TaskState state, MobileLocationItem item) {
        if (state != TaskState.IDLE && state != TaskState.RUNNING) {
            this.releaseSlot();
        }
        this.setItemState(state, item);
        for (ChildCallback listener : this.listeners) {
            listener.accept(this, item);
        }
    }

    public boolean isPending() {
        return this.isIdle();
    }

    public boolean isInProgress() {
        return this.isRunning();
    }

    public boolean hasFailed() {
        return this.isFailedWithError();
    }

    /** True if a required value is missing (see isCompleted). */
    public boolean isInvalid() {
        return super.isCompleted();
    }

    @Override
    public boolean isCompleted() {
        return this.isInvalid();
    }

    public abstract TaskProgress getProgress();

    public abstract void restart() throws Exception;

    @Override
    public void doRun() throws Exception {
        this.restart();
    }

    @Override
    public void reset() {
        this.releaseSlot();
        super.reset();
    }

    private synchronized void releaseSlot() {
        if (this.holdsSlot) {
            this.holdsSlot = false;
            SCHEDULER.slots.release();
        }
    }

    /**
     * The upload side of a location's item cache: the file of an item waiting for its upload is
     * kept in the upload cache; once uploaded it is the current remote content and moves on to
     * the download cache.
     */
    public static class ItemCache {

        private final MobileLocationItemCache cache;

        private ItemCache(MobileLocationItemCache cache) {
            this.cache = cache;
        }

        public void register(MobileLocationItem item) {
            this.cache.createOrUpdate(item);
        }

        public MobileLocationItem findById(String itemId) {
            return this.cache.getById(itemId);
        }

        /** Marks the item as busy with a transfer. */
        public void lock(MobileLocationItem item) {
            this.cache.lock(item);
        }

        public void unlock(MobileLocationItem item) {
            this.cache.unlock(item);
        }

        /** Puts the item's file (its file system path) into the upload cache, moving or copying it. */
        public boolean addToCache(MobileLocationItem item, boolean moveFile) {
            return this.cache.addUpload(item, moveFile);
        }

        /**
         * Drops the item from the upload cache; unless deleteFile, its file is kept as the
         * downloaded content of the item.
         */
        public boolean removeFromCache(MobileLocationItem item, boolean deleteFile) {
            if (!deleteFile && item.getUploadCachePath() != null) {
                item.setFileSystemPath(item.getUploadCachePath());
                this.cache.addDownload(item, false);
            }
            return this.cache.removeUpload(item);
        }
    }

    /**
     * Limits the number of transfers running at once.
     */
    public static class Scheduler {

        private final Semaphore slots;
        private final AbstractTask task;

        private Scheduler(int slots) {
            this.slots = new Semaphore(slots, true);
            this.task = null;
        }

        private Scheduler(AbstractTask task) {
            this.slots = SCHEDULER.slots;
            this.task = task;
        }

        /** Blocks until a transfer slot is free; throws when the task is cancelled meanwhile. */
        public void waitForSlot() throws CancelledException {
            synchronized (this.task) {
                if (this.task.holdsSlot) {
                    return;
                }
            }
            try {
                while (!this.slots.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                    this.task.getCancellationToken().throwIfCancelled();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancelledException();
            }
            synchronized (this.task) {
                this.task.holdsSlot = true;
            }
        }
    }
}
