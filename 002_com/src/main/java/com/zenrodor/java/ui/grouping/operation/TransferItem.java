/*
 * Wraps one mobile-location task as a row for the transfer view. At construction it tests the
 * task's type against a fixed chain of task classes, and the first match sets an operation kind, a
 * pair of storage logo labels, a pair of display paths and a size. None of these are updated
 * later. Identity, equality and hashing come only from the task id, while the name and date are
 * read from the task on each call. Attached handlers get the task as the changed property through
 * refresh, notifyItem or attachWith.
 */
package com.zenrodor.java.ui.grouping.operation;

import com.zenrodor.java.common.util.Pair;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.task.core.directory.CopyDirectoryFromAnotherMobileLocationTask;
import com.zenrodor.java.task.core.directory.CopyDirectoryTask;
import com.zenrodor.java.task.core.directory.CrossMoveFolderTask;
import com.zenrodor.java.task.core.directory.CryptDirectoryTask;
import com.zenrodor.java.task.core.directory.MoveFolderTask;
import com.zenrodor.java.task.core.directory.PendingFolderTask;
import com.zenrodor.java.mobilelocation.task.directory.DownloadDirectoryToTask;
import com.zenrodor.java.task.core.directory.UploadFolderTask;
import com.zenrodor.java.mobilelocation.task.file.CopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CrossCopyFileTask;
import com.zenrodor.java.mobilelocation.task.file.CrossMoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.DownloadFileTask;
import com.zenrodor.java.mobilelocation.task.file.MoveFileTask;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;
import com.zenrodor.java.mobilelocation.task.file.PurgeFileTask;
import com.zenrodor.java.mobilelocation.task.file.UpdateFileMetadataTask;
import com.zenrodor.java.mobilelocation.task.file.UploadFileTask;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.collection.observable.ObservableItem;
import com.zenrodor.java.ui.collection.observable.ItemHandler;
import com.zenrodor.java.ui.countries.ProviderLabels;
import com.zenrodor.java.ui.grouping.SortableItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A wrapper for pending tasks
 */
public class TransferItem implements ObservableItem, TransferItemLike, SortableItem {

    /**
     * The wrapped task; it supplies the key, name and date on each call.
     */
    private AbstractMobileLocationTask task;

    /**
     * Set once by initFromTask; it is UNKNOWN when no branch of the type chain matched.
     */
    private Operation operation;

    /**
     * First is the source storage logo and second is the target logo; the second is an empty
     * string for operations with no target side.
     */
    private Pair<String, String> locations;

    /**
     * Source and target display paths, with an empty second value for the same one-sided
     * operations as the locations.
     */
    private Pair<String, String> paths;

    /**
     * For copy, move and encrypt/decrypt this is taken from the target item or folder, for the
     * other kinds from the single item, and it is 0 for UNKNOWN.
     */
    private long size;

    /**
     * Handlers receive change notifications in the order they were attached.
     */
    private List<ItemHandler> propertyChangedListeners = new ArrayList<>();

    /**
     * Any exception thrown by the task's getters while classifying propagates, so callers must be
     * ready to drop the task.
     */
    public TransferItem(AbstractMobileLocationTask task) throws Exception {
        initFromTask(task);
        refresh(task);
    }

    /**
     * Only the first branch whose isInstanceOf check succeeds runs, so the order of the chain
     * decides the result for a task that passes more than one check.
     */
    private void initFromTask(AbstractMobileLocationTask task) throws Exception {
        this.task = task;

        if (task.isInstanceOf(UploadFileTask.class)) {
            // upload file
            this.operation = Operation.UPLOAD;
            // The local side is always labelled with the LOCAL logo and the remote side with the
            // task's own location type.
            locations = new Pair<>(ProviderLabels.getLogo(StorageType.LOCAL), ProviderLabels.getLogo(task.getMobileLocation().getStorageType()));

            // The local path is shown as given, while the remote path goes through the location's
            // getDisplayPath.
            paths = new Pair<>(((UploadFileTask) task).getLocalPath(), task.getMobileLocation().getDisplayPath(((UploadFileTask)task).getItem()));
            this.size = ((UploadFileTask) task).getItem().getSize();
        }
        else if (task.isInstanceOf(PurgeFileTask.class)) {
            // download to local location
            this.operation = Operation.DOWNLOAD;
            // This case is one-sided, so the target label and the target path are both empty
            // strings.
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), "");
            String source = task.getMobileLocation().getDisplayPath(((PurgeFileTask) task).getItem());

            paths = new Pair<>(source, "");
            this.size = ((PurgeFileTask) task).getItem().getSize();
        }
        else if (task.isInstanceOf(DownloadFileTask.class)) {
            // download to another location
            operation = Operation.DOWNLOADTO;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), ProviderLabels.getLogo(StorageType.LOCAL));

            String source = task.getMobileLocation().getDisplayPath(((DownloadFileTask) task).getItem());
            // The target is the task's local path exactly as stored, not a remote display path.
            String target = ((DownloadFileTask) task).getLocalPath();

            paths = new Pair<>(source, target);
            size = ((DownloadFileTask) task).getItem().getSize();
        }
        else if (task.isInstanceOf(CopyFileTask.class)) {
            // copy inside mobile location
            operation = Operation.COPY;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), ProviderLabels.getLogo(task.getMobileLocation().getStorageType()));

            String source = task.getMobileLocation().getDisplayPath(((CopyFileTask) task).getSourceItem());
            String target = task.getMobileLocation().getDisplayPath(((CopyFileTask) task).getTargetItem());

            paths = new Pair<>(source, target);
            // Size comes from the target item, not the source.
            size = ((CopyFileTask) task).getTargetItem().getSize();
        }
        else if (task.isInstanceOf(CrossCopyFileTask.class)) {
            // copy across two mobile locations
            MobileLocationItem sourceItem = ((CrossCopyFileTask) task).getSourceItem();
            MobileLocationItem targetItem = ((CrossCopyFileTask) task).getTargetItem();

            operation = Operation.COPY;
            locations = new Pair<>(ProviderLabels.getLogo(sourceItem.getMobileLocation().getStorageType()), ProviderLabels.getLogo(targetItem.getMobileLocation().getStorageType()));

            String source = sourceItem.getMobileLocation().getDisplayPath(sourceItem);
            String target = targetItem.getMobileLocation().getDisplayPath(targetItem);

            paths = new Pair<>(source, target);
            size = ((CrossCopyFileTask)task).getTargetItem().getSize();
        }
        else if (task.isInstanceOf(MoveFileTask.class)) {
            // move inside mobile location
            operation = Operation.MOVE;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), ProviderLabels.getLogo(task.getMobileLocation().getStorageType()));

            String source = task.getMobileLocation().getDisplayPath(((MoveFileTask) task).getSourceItem());
            String target = task.getMobileLocation().getDisplayPath(((MoveFileTask) task).getTargetItem());

            paths = new Pair<>(source, target);
            size = ((MoveFileTask) task).getTargetItem().getSize();
        }
        else if (task.isInstanceOf(CrossMoveFileTask.class)) {
            // move across two mobile location
            MobileLocationItem sourceItem = ((CrossMoveFileTask) task).getSourceItem();
            MobileLocationItem targetItem = ((CrossMoveFileTask) task).getTargetItem();

            operation = Operation.MOVE;
            locations = new Pair<>(ProviderLabels.getLogo(sourceItem.getMobileLocation().getStorageType()), ProviderLabels.getLogo(targetItem.getMobileLocation().getStorageType()));

            String source = sourceItem.getMobileLocation().getDisplayPath(sourceItem);
            String target = targetItem.getMobileLocation().getDisplayPath(targetItem);

            paths = new Pair<>(source, target);
            size = ((CrossMoveFileTask) task).getTargetItem().getSize();
        }
        else if (task.isInstanceOf(UpdateFileMetadataTask.class)) {
            // encrypt/decrypt a file
            operation = ((UpdateFileMetadataTask) task).getTargetItem().isEncrypted() ? Operation.ENCRYPT : Operation.DECRYPT;
            this.locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), "");
            this.paths = new Pair<>(task.getMobileLocation().getDisplayPath(((UpdateFileMetadataTask) task).getSourceItem()), "");
            size = ((UpdateFileMetadataTask) task).getTargetItem().getSize();
        }
        else if (task.isInstanceOf(OverwriteTask.class)) {
            // delete a file
            this.operation = Operation.DELETE;
            this.locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), "");
            // This case is one-sided and reports the size of the item being removed.
            this.paths = new Pair<>(task.getMobileLocation().getDisplayPath(((OverwriteTask)task).getItem()), "");
            size = ((OverwriteTask) task).getItem().getSize();
        }
        else if (task.isInstanceOf(UploadFolderTask.class)) {
            // upload folder
            this.operation = Operation.UPLOAD;
            locations = new Pair<>(ProviderLabels.getLogo(StorageType.LOCAL), ProviderLabels.getLogo(task.getMobileLocation().getStorageType()));

            // The source is the folder's own local path and the target is the same folder rendered
            // by the remote location.
            paths = new Pair<>(((UploadFolderTask) task).getFolder().getLocalPath(), task.getMobileLocation().getDisplayPath(((UploadFolderTask)task).getFolder()));
            this.size = ((UploadFolderTask) task).getFolder().getSize();
        }
        else if (task.isInstanceOf(PendingFolderTask.class)) {
            // download folder
            this.operation = Operation.DOWNLOAD;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), "");
            String source = task.getMobileLocation().getDisplayPath(((PendingFolderTask) task).getFolder());

            paths = new Pair<>(source, "");
            this.size = ((PendingFolderTask) task).getFolder().getSize();
        }
        else if (task.isInstanceOf(DownloadDirectoryToTask.class)) {
            // download folder to a local target
            this.operation = Operation.DOWNLOADTO;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), ProviderLabels.getLogo(StorageType.LOCAL));
            String source = task.getMobileLocation().getDisplayPath(((DownloadDirectoryToTask) task).getItem());

            // The shown target joins the local path, the platform separator and the folder's
            // display name, so "dl" and "Photos" give "dl/Photos" where the separator is "/".
            String target = ((DownloadDirectoryToTask) task).getLocalPath() + java.io.File.separator + ((DownloadDirectoryToTask) task).getItem().getDisplayName();

            this.paths = new Pair<>(source, target);
            this.size = ((DownloadDirectoryToTask) task).getItem().getSize();
        }
        else if (task.isInstanceOf(CopyDirectoryTask.class)) {
            // copy folder
            operation = Operation.COPY;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), ProviderLabels.getLogo(task.getMobileLocation().getStorageType()));

            String source = task.getMobileLocation().getDisplayPath(((CopyDirectoryTask) task).getSourceFolder());
            String target = task.getMobileLocation().getDisplayPath(((CopyDirectoryTask) task).getTargetFolder());

            paths = new Pair<>(source, target);
            size = ((CopyDirectoryTask) task).getTargetFolder().getSize();
        }
        else if (task.isInstanceOf(MoveFolderTask.class)) {
            // move inside mobile location
            operation = Operation.MOVE;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), ProviderLabels.getLogo(task.getMobileLocation().getStorageType()));

            String source = task.getMobileLocation().getDisplayPath(((MoveFolderTask) task).getSourceFolder());
            String target = task.getMobileLocation().getDisplayPath(((MoveFolderTask) task).getTargetFolder());

            paths = new Pair<>(source, target);
            size = ((MoveFolderTask) task).getTargetFolder().getSize();
        }
        else if (task.isInstanceOf(CryptDirectoryTask.class)) {
            // encrypt/decrypt folder
            operation =  ((CryptDirectoryTask) task).getTargetFolder().isEncrypted() ? Operation.ENCRYPT : Operation.DECRYPT;
            locations = new Pair<>(ProviderLabels.getLogo(task.getMobileLocation().getStorageType()), "");

            paths = new Pair<>(task.getMobileLocation().getDisplayPath(((CryptDirectoryTask) task).getSourceFolder()), "");
            size = ((CryptDirectoryTask) task).getTargetFolder().getSize();
        }

        else if (task.isInstanceOf(CopyDirectoryFromAnotherMobileLocationTask.class)) {
            // copy folder across two mobile locations
            MobileLocationItem sourceItem = ((CopyDirectoryFromAnotherMobileLocationTask) task).getSourceFolder();
            MobileLocationItem targetItem = ((CopyDirectoryFromAnotherMobileLocationTask) task).getTargetFolder();

            operation = Operation.COPY;
            locations = new Pair<>(ProviderLabels.getLogo(sourceItem.getMobileLocation().getStorageType()), ProviderLabels.getLogo(targetItem.getMobileLocation().getStorageType()));

            String source = sourceItem.getMobileLocation().getDisplayPath(sourceItem);
            String target = targetItem.getMobileLocation().getDisplayPath(targetItem);

            paths = new Pair<>(source, target);
            size = ((CopyDirectoryFromAnotherMobileLocationTask) task).getTargetFolder().getSize();
        }
        else if (task.isInstanceOf(CrossMoveFolderTask.class)) {
            // move from another location
            MobileLocationItem sourceItem = ((CrossMoveFolderTask) task).getSourceFolder();
            MobileLocationItem targetItem = ((CrossMoveFolderTask) task).getTargetFolder();

            operation = Operation.MOVE;
            locations = new Pair<>(ProviderLabels.getLogo(sourceItem.getMobileLocation().getStorageType()), ProviderLabels.getLogo(targetItem.getMobileLocation().getStorageType()));

            String source = sourceItem.getMobileLocation().getDisplayPath(sourceItem);
            String target = targetItem.getMobileLocation().getDisplayPath(targetItem);

            paths = new Pair<>(source, target);
            size = ((CrossMoveFolderTask) task).getTargetFolder().getSize();
        }
        else {
            // Unrecognised tasks get empty labels and a size of 0, and TransferQueue.onTaskEvent
            // discards items left as UNKNOWN.
            operation = Operation.UNKNOWN;
            locations = new Pair<>("", "");
            paths = new Pair<>("", "");
            size = 0;
        }
    }

    @Override
    public Comparable getKey() {
        // The task id is the sole identity, used by equals, hashCode and the queue's key lookups.
        return task.getId();
    }

    @Override
    public String getName() {
        // Read from the task on every call, so it can change while the stored paths do not.
        return task.toString();
    }

    /**
     * The operation this task performs
     * @return the operation
     */
    public Operation getOperation() {
        return operation;
    }

    public AbstractMobileLocationTask getTask() {
        return task;
    }

    /**
     * From and to locations of the operation
     * @return a pair of source and destination labels for this operation
     */
    public Pair<String, String> getLocations() {
        return locations;
    }

    /**
     * File paths of the source and destination
     * @return a pair of source and destination paths for this operation
     */
    public Pair<String, String> getPaths() {
        return paths;
    }

    public Date getDate() {
        return task.getDate();
    }

    public long getSize() {
        return size;
    }

    @Override
    public void attach(ItemHandler listener) {
        // The contains check relies on the listener's equals, so attaching the same handler twice
        // still notifies it once.
        if(!propertyChangedListeners.contains(listener)) {
            propertyChangedListeners.add(listener);
        }
    }

    @Override
    public void detach(ItemHandler listener) {
        // Removes at most one entry and does nothing if the handler was never attached.
        propertyChangedListeners.remove(listener);
    }

    public void notifyListener(ItemHandler listener, AbstractMobileLocationTask property) {
        // Null handlers are skipped instead of failing.
        if(listener != null) {
            listener.handle(this, property);
        }
    }

    public void notifyListeners(AbstractMobileLocationTask property) {
        // Each attached handler is called synchronously, in attach order.
        for(ItemHandler listener : propertyChangedListeners) {
            notifyListener(listener, property);
        }
    }

    /**
     * Notifies the listeners that the wrapped task changed
     */
    public void refresh(AbstractMobileLocationTask task) {
        notifyListeners(task);
    }

    @Override
    public boolean equals(Object obj) {
        // Only keys are compared, so two items wrapping the same task id are equal even when their
        // operations differ; TransferQueue relies on this to find the existing row when a task
        // moves to another group.
        if(obj instanceof TransferItem && ((TransferItem) obj).getKey().equals(getKey())) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares, keeping the two consistent.
        return getKey().hashCode();
    }

    @Override
    public Object getPayload() {
        // The item is its own payload.
        return this;
    }

    @Override
    public void notifyItem(Object property) {
       // The property must be an AbstractMobileLocationTask, since any other type fails the cast
       // with ClassCastException.
       this.notifyListeners((AbstractMobileLocationTask) property);
    }

    @Override
    public void attachWith(ItemHandler listener, Object property) {
        // This notifies only the given handler once, without adding it to the attached list.
        notifyListener(listener, (AbstractMobileLocationTask) property);
    }
}
