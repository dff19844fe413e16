/*
 * Refreshes the listing of one folder in two phases, with childItems holding the current merged
 * result. Phase 1 diffs the current children against the cached database children. Phase 2 runs
 * when online or when the connectivity check capability is off, and diffs against the cloud
 * listing. Each phase publishes one ParentItemsEvent for the folder, carrying added items and the
 * ids of removed ones. A key file named FolderKey.bch in the listing is read into the folder's
 * header first, and changed or new subfolders get threads that preload their own key file.
 * Failures end in FAILED_WITH_ERROR with an auth, offline or general error, and cancellation ends
 * in CANCELLED.
 */
package com.zenrodor.java.e.sync;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.model.Capability;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.common.network.OfflineException;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.common.util.NetworkHelper;
import com.zenrodor.java.encryption.NoAccessException;
import com.zenrodor.java.header.FileHeaderView;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocation;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.mobilelocation.sync.error.AuthError;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.mobilelocation.sync.error.OfflineError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RefreshChildrenTask extends AbstractMobileLocationTask {

    private MobileLocationItem folderItem;         // Folder to refresh
    /**
     * Replaced by the result of each phase in run, so phase 2 diffs against what phase 1 produced.
     */
    private List<MobileLocationItem> childItems;   // Child items of the folder

    public RefreshChildrenTask(MobileLocation mobileLocation, MobileLocationItem folderItem, List<MobileLocationItem> childItems) {
        super(mobileLocation);
        this.folderItem = folderItem;
        this.childItems = childItems;
        // Marks the folder item IDLE as soon as the task exists.
        init();
    }

    public MobileLocationItem getFolderItem() {
        return this.folderItem;
    }

    public List<MobileLocationItem> getChildItems() {
        return this.childItems;
    }

    @Override
    public void init() {
        this.setItemState(TaskState.IDLE, this.getFolderItem());
    }

    @Override
    public void run() {
        try {
            this.setItemState(TaskState.RUNNING, this.getFolderItem());

            // Runs before the access and offline checks, so a reparent event goes out even when
            // the refresh then fails.
            reparentChildren();

            // handle access to folder
            if (!this.getFolderItem().hasAccess()) {
                // Mapped to AuthError by the catch below.
                throw new NoAccessException();
            }
            // The offline check applies only when the cloud facade enables it. A folder already
            // marked offline-available passes, so phase 1 can still show its cached children
            // without a network.
            if (this.getCloudFacade().isOperationEnabled(Capability.CHECK_ONLINE_CONNECTED)) {
                if (!NetworkHelper.isOnline() && !this.getFolderItem().isOfflineAvailable()) {
                    throw new OfflineException();
                }
            }

            // PHASE 1: show content from database, if available
            List<MobileLocationItem> databaseChildren = this.getItemRepository().getCachedChildren(this.getFolderItem());
            // Phase 1 publishes its own event, so cached content reaches the UI before the network
            // call below.
            this.childItems = diffChildren(this.getChildItems(), databaseChildren);

            // PHASE 2: show content from api and set offline-availability
            if (!this.getCloudFacade().isOperationEnabled(Capability.CHECK_ONLINE_CONNECTED) || NetworkHelper.isOnline()) {
                // Uses the same capability test as above: with the check disabled the listing is
                // always attempted, and with it enabled only while online.
                List<CloudItem> apiChildren = this.getCloudFacade().listFolder(this.getFolderItem().getStorageId(), this.getCancellationToken());
                this.childItems = makeAndReportApiDiff(this.getChildItems(), apiChildren);
                // Marking the folder offline-available after a successful listing lets a later
                // offline run pass the check at the top instead of failing with OfflineException.
                this.getFolderItem().setOfflineAvailable(true);
                this.getItemRepository().save(this.getFolderItem());
            }

            this.setItemState(TaskState.FINISHED, this.getFolderItem());
        } catch (CancelledException e) {
            // Caught before the general handler, so cancellation sets no error and ends in
            // CANCELLED.
            Logger.getMobileLocation().info("refresh-children-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.getFolderItem());
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("refresh-children-task run", e);
            if (e instanceof NoAccessException) {
                this.setError(new AuthError());
            } else if (e instanceof OfflineException) {
                this.setError(new OfflineError());
            } else {
                this.setError(new GeneralError());
            }
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.getFolderItem());
        }
    }

    /**
     * Throws while the task is idle or running. Otherwise it re-initialises to IDLE and runs
     * synchronously on the caller's thread.
     */
    @Override
    public void doRun() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        } else {
            init();
            run();
        }
    }

    /**
     * Only the first child's parent id is compared with the folder id. If they differ, one event
     * for this folder is published carrying the ids of all children. An empty list publishes
     * nothing.
     */
    public void reparentChildren() {
        // In case children are not child of the folder, reparent them (Move Task)
        if ((this.getChildItems().size() > 0) && !this.getChildItems().get(0).getParentId().equals(this.getFolderItem().getId())) {
            this.publishParentEvent(ParentItemsEvent.of(this.getFolderItem().getId()).addItemIds(this.getChildItems()));
        }
    }

    /**
     * PHASE1: Diff the content of the folder with the database, publish diff to the ui, return new content
     * If a file is not in the database it is removed
     * @param items The Items of the folder
     * @param databaseItems The Items of the folder stored in the database
     * @return The updated Items of the folder
     */
    public List<MobileLocationItem> diffChildren(List<MobileLocationItem> items, List<MobileLocationItem> databaseItems) throws CancelledException {
        // Membership uses MobileLocationItem equality. Trace: items [A, B] and database [B, C]
        // give removed [A], kept [B] and added [C], so the result is [C, B] and the event carries
        // C plus A's id.
        List<MobileLocationItem> addedItems = new ArrayList<>();
        List<MobileLocationItem> diffedItems = new ArrayList<>();
        List<MobileLocationItem> removedItems = new ArrayList<>();
        // Add or remove Items if database has changed, update existing
        for (MobileLocationItem item : items) {
            // Checked once per item, so a cancel stops the diff between items and no event is
            // published.
            this.getCancellationToken().throwIfCancelled();
            if (!databaseItems.contains(item)) {
                // Item has been deleted
                removedItems.add(item);
            } else {
                // applyHiddenState also saves each kept item to the repository.
                applyHiddenState(item);
                diffedItems.add(item);
            }
        }

        for (MobileLocationItem dbItem : databaseItems) {
            this.getCancellationToken().throwIfCancelled();
            // Cache-only database entries are never treated as new, so they appear only if already
            // in the current list.
            if (!dbItem.isCacheOnly() && !items.contains(dbItem)) {
                // Item has been added
                applyHiddenState(dbItem);
                addedItems.add(dbItem);
            }
        }

        // Add added items in the top, keep everything else
        List<MobileLocationItem> result = new ArrayList<>();
        // New items go first, then surviving items in their previous order.
        result.addAll(addedItems);
        result.addAll(diffedItems);
        result.removeAll(removedItems);

        // Added items travel as full objects, removed ones only as ids.
        this.publishParentEvent(ParentItemsEvent.of(this.getFolderItem().getId())
                .setItems(addedItems)
                .addItemIds(removedItems)
        );

        return result;
    }

    // PHASE 2
    public MobileLocationItem createChildItem(CloudItem cloudStorageItem) {
        // Reuses the item already in the folder tree for this cloud id, so its existing state
        // survives; otherwise a fresh item is parented to this folder. Either way it loses
        // placeholder status, is refreshed from the cloud data and is added to the crypto index.
        MobileLocationItem childItem = this.getMobileLocation().getFolderTree().findItem(cloudStorageItem.getId());
        if (childItem == null) {
            childItem = new MobileLocationItem(this.getMobileLocation(), this.getFolderItem().getId());
        }
        childItem.setPlaceholder(false);
        childItem.updateFrom(cloudStorageItem);

        this.getCrypto().addToIndex(childItem);

        return childItem;
    }

    /**
     * PHASE2: Diff remote and local items and send the difference to the UI.
     * @return Merged local and remote items, filter out deleted items
     * @throws NoAccessException
     * @throws CancelledException
     */
    public List<MobileLocationItem> makeAndReportApiDiff(List<MobileLocationItem> items, List<CloudItem> apiItems) throws NoAccessException, CancelledException {
        // Matching is by local storage id against cloud id, a nested scan of items times apiItems
        // comparisons. The returned list holds added, then changed, then unchanged items.
        // removedItems below collects the unchanged matches, which stay in the result but are not
        // sent in the event.
        List<MobileLocationItem> addedItems = new ArrayList<>();
        List<MobileLocationItem> diffedItems = new ArrayList<>();
        List<MobileLocationItem> removedItems = new ArrayList<>();

        List<MobileLocationItem> deletedItems = new ArrayList<>();
        List<Thread> childItemThreads = new ArrayList<>();

        CloudItem headerApiItem = null;
        // Only the first entry named FolderKey.bch is used. It is read before the children, so the
        // folder header is current while they are processed.
        for (CloudItem apiItem : apiItems) {
            if (apiItem.getName().equals("FolderKey.bch")) {
                headerApiItem = apiItem;
                break;
            }
        }

        if (headerApiItem != null) {
            //Find the correct Folder Key
            readFolderHeader(this.getFolderItem(), headerApiItem);
        }

        for (CloudItem apiItem : apiItems) {
            // The key file is never matched, added or listed.
            if (apiItem.getName().equals("FolderKey.bch")) {
                // Do not show the FolderKey itself
                continue;
            }

            boolean isExistingItem = false;
            for (MobileLocationItem item : items) {
                // Checked on every comparison, so a cancel interrupts even a long inner scan.
                this.getCancellationToken().throwIfCancelled();
                if (!item.getStorageId().equals(apiItem.getId())) {
                    continue;
                }
                isExistingItem = true;

                // Found a match
                if (item.updateFrom(apiItem)) {
                    // updateFrom returned true, so the item changed and is re-indexed. Unchanged
                    // items skip indexing and any subfolder preload.
                    this.getCrypto().addToIndex(item);

                    // Updating
                    if (item.isDirectory()) {
                        // Try to preload the folder key for the subfolder
                        Thread childThread = createRefreshThread(item);
                        // The thread starts at once; it is joined below only when that capability
                        // is enabled.
                        childItemThreads.add(childThread);
                        childThread.start();
                    }
                    applyHiddenState(item);
                    diffedItems.add(item);
                } else {
                    // Unchanged
                    applyHiddenState(item);
                    // Unchanged items still end up in the returned list.
                    removedItems.add(item);
                }

                // Storage ids are taken as unique: the first match ends the scan.
                break;
            }

            if (!isExistingItem) {
                // Adding
                MobileLocationItem childItem = createChildItem(apiItem);
                if (childItem.isDirectory()) {
                    // Try to preload the folder key for the subfolder
                    Thread childThread = createRefreshThread(childItem);
                    childItemThreads.add(childThread);
                    childThread.start();
                }
                applyHiddenState(childItem);
                // An item that createChildItem found in the folder tree still counts as added,
                // because it was not in the current list.
                addedItems.add(childItem);
            }
        }

        // Remove all local items that are not in the API
        for (MobileLocationItem item : items) {
            this.getCancellationToken().throwIfCancelled();
            // An item counts as deleted only if no API entry, the key file included, shares its
            // storage id.
            boolean isDeletedItem = true;
            for (CloudItem apiItem : apiItems) {
                if (apiItem.getId().equals(item.getStorageId())) {
                    isDeletedItem = false;
                    break;
                }
            }
            // Do not delete placeholders with a running task
            if (isDeletedItem && item.getRunningTasks().isEmpty()) {
                // An item missing remotely but with running tasks is neither deleted nor reported.
                // Because the result holds only matched items, it still drops out of the returned
                // list.
                deletedItems.add(item);
                if (!item.isCacheOnly()) {
                    // remove item from db if it was not implicitely added (like a cache item)
                    this.getItemRepository().deleteItem(item);
                }
            }
        }

        // Wait for childthreads
        if (this.getCloudFacade().isOperationEnabled(Capability.CHECK_SUBFOLDER_ENCRYPTED)) {
            // Waits up to five seconds per thread, so three subfolder threads can delay the result
            // by up to 15 seconds. Without the capability the method does not wait at all. An
            // interrupt is logged and the loop moves on.
            for (Thread childThread : childItemThreads) {
                try {
                    childThread.join(5 * 1000);
                } catch (InterruptedException e2) {
                    Logger.getMobileLocation().errorWithThrowable("refresh-children-task make-and-report-api-diff | check directory children thread list", e2);
                }
            }
        }

        List<MobileLocationItem> result = new ArrayList<>();
        result.addAll(addedItems);
        result.addAll(diffedItems);
        result.addAll(removedItems);

        // Changed items are not part of this event; only new items and the ids of deleted ones
        // are.
        this.publishParentEvent(ParentItemsEvent.of(this.getFolderItem().getId())
                .setItems(addedItems)
                .addItemIds(deletedItems)
        );

        return result;
    }

    /**
     * Get the folderKey of the given Folder
     * @param mobileLocationItem The item of the folder
     */
    public void readFolderHeader(MobileLocationItem mobileLocationItem, CloudItem folderKeyItem) throws CancelledException {

        // The read is skipped when a header is stored and its hash matches the key file's computed
        // hash. This return comes before the try, so the item is not saved and its encrypted flag
        // is left as is.
        if (mobileLocationItem.getHeaderString() != null && mobileLocationItem.getHeaderHash().equals(folderKeyItem.computeHash())) {
            // Header already set
            return;
        }

        String folderKeyFilePath = null;
        // The key file is downloaded to a temporary path that the finally block removes.
        try {
            // Get folderKey
            folderKeyFilePath = this.getCloudFacade().downloadFile(folderKeyItem.getId(), null, getCancellationToken());
            File folderKeyFile = new File(folderKeyFilePath);

            // Parse folderKey
            FileHeaderView folderKeyHeader = this.getCrypto().parseHeader(folderKeyFile);
            String headerString = this.getCrypto().readHeaderString(folderKeyHeader);

            // Stores the header with the key file's hash, so the check above skips the next read
            // of an unchanged key.
            mobileLocationItem.setHeader(headerString, folderKeyItem.computeHash());

        } catch (CloudStorageException e) {
            // A storage failure is only logged and leaves access unchanged.
            Logger.getMobileLocation().errorWithThrowable("refresh-children-task read-folder-header", e);

        }catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("refresh-children-task read-folder-header", e);
            // Any other failure marks the folder as having no access.
            mobileLocationItem.setAccess(false);

        } finally {
            // Runs on every path past the early return, so even a failed read leaves the folder
            // flagged encrypted and saved.
            mobileLocationItem.setEncrypted(true);
            this.getItemRepository().save(mobileLocationItem);
            FileHelper.deleteFile(folderKeyFilePath);
        }

    }

    /**
     * An item is hidden only when the location hides system files and its display name starts with
     * a dot. With hiding on, ".cache" is hidden and "notes.txt" is not; with hiding off nothing
     * is. Every call saves the item.
     */
    public void applyHiddenState(MobileLocationItem item) {
        if (this.getMobileLocation().isHideSystemFiles() && item.getDisplayName().startsWith(".")) {
            item.setHidden(true);
        } else {
            item.setHidden(false);
        }
        this.getItemRepository().save(item);
    }

    /**
     * Returns an unstarted thread that looks up FolderKey.bch inside the given subfolder and, if
     * found, reads it into that subfolder's header. The thread shares this task's cancellation
     * token. Cancellation is swallowed silently and storage errors are only logged.
     */
    public Thread createRefreshThread(MobileLocationItem childItem) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                CloudItem childFolderkeyItem;
                try {
                    childFolderkeyItem = getCloudFacade().getFile("FolderKey.bch", childItem.getStorageId(), getCancellationToken());
                    if (childFolderkeyItem != null) {
                        readFolderHeader(childItem, childFolderkeyItem);
                    }
                } catch (CancelledException e) {
                } catch (CloudStorageException e) {
                    Logger.getMobileLocation().errorWithThrowable("refresh-children-task read-folder-header | could not get metadata of child header", e);
                }
            }
        });
    }

    /**
     * Nothing to reset, and doRun in this class does not call it.
     */
    @Override
    public void reset() {
    }

    /**
     * Equal only to another RefreshChildrenTask that the superclass also judges equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RefreshChildrenTask) {
            if (super.equals(o)) {
                return true;
            }
        }
        return false;
    }
}
