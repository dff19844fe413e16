/*
 * Creates a folder in a mobile location. An encrypted folder gets an encrypted name and a
 * FolderKey.bch header file holding its key. A name that already exists ends the task with a
 * ConflictError (a top-level task then asks the user how to go on).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.core.crypto.header.KeyHeader;
import com.zenrodor.java.e.e.error.GeneralError;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.location.sync.ParentItemsEvent;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationCrypto;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.error.ConflictError;
import com.zenrodor.java.task.core.callback.HasMobileLocationItem;

import java.io.File;

public class CreateFolderTask extends AbstractMobileLocationTask implements HasMobileLocationItem {

    private MobileLocationItem item;

    private CreateFolderTask() {
    }

    public CreateFolderTask(MobileLocationItem item) {
        this(item, null);
    }

    public CreateFolderTask(MobileLocationItem item, ChildCallback parent) {
        super(item.getMobileLocation(), parent);
        this.item = item;
        this.init();
    }

    public static CreateFolderTask fromRecord(DatabaseTaskHolder record) {
        CreateFolderTask task = new CreateFolderTask();
        task.restoreState(record);
        task.item = record.getSourceItem();
        return task;
    }

    @Override
    public MobileLocationItem getMobileLocationItem() {
        return this.item;
    }

    public MobileLocationItem getItem() {
        return this.item;
    }

    public MobileLocationItem getLocationItem() {
        return this.item;
    }

    @Override
    public void init() {
        this.getItemRepository().createOrUpdate(this.item);
        this.setItemState(TaskState.IDLE, this.item);
        this.publishParentEvent(ParentItemsEvent.of(this.item.getParentId()).setItem(this.item));
    }

    @Override
    public void run() {
        this.setItemState(TaskState.RUNNING, this.item);
        File headerFile = null;
        try {
            MobileLocationItem parent = this.getItemRepository().getById(this.item.getParentId());
            KeyHeader parentKey = this.getItemKey(parent);
            String folderName = this.toStorageName(this.item.getDisplayName(), this.item.isEncrypted(), true, parentKey);
            this.getCancellationToken().throwIfCancelled();

            if (this.getCloudFacade().existsDirectory(this.item.getParentStorageId(), folderName, this.getCancellationToken())) {
                this.setError(new ConflictError());
                this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
                if (this.getParent() == null) {
                    this.resolveConflict(false, this.item);
                }
                return;
            }

            CloudItem folder = this.getCloudFacade().createFolder(this.item.getParentStorageId(), folderName, this.getCancellationToken());
            if (folder == null) {
                throw new java.io.IOException("created folder not found: " + folderName);
            }
            this.item.setFileName(folderName);
            this.item.updateFrom(folder);

            if (this.item.isEncrypted()) {
                // the folder key is stored in the folder itself
                headerFile = this.getCrypto().createHeaderFile(folderName, parentKey);
                CloudItem headerItem = this.getCloudFacade().uploadFile(folder.getId(), headerFile.getPath(), null, this.getCancellationToken());
                KeyHeader folderKey = this.getCrypto().getKeyForFile(headerFile);
                this.item.setHeader(this.getCrypto().storeKey(folderKey), headerItem != null ? headerItem.computeHash() : null);
            }

            this.item.setPlaceholder(false);
            this.getItemRepository().createOrUpdate(this.item);
            this.setItemState(TaskState.FINISHED, this.item);
            this.publishParentEvent(ParentItemsEvent.of(this.item.getParentId()).setItem(this.item));
        } catch (CancelledException e) {
            Logger.getMobileLocation().info("create-folder-task run | cancelled");
            this.setItemState(TaskState.CANCELLED, this.item);
        } catch (Exception e) {
            Logger.getMobileLocation().errorWithThrowable("create-folder-task run", e);
            this.setError(new GeneralError());
            this.setItemState(TaskState.FAILED_WITH_ERROR, this.item);
        } finally {
            if (headerFile != null && headerFile.getName().equals(MobileLocationCrypto.folderKeyName + MobileLocationCrypto.headerExtension)) {
                headerFile.delete();
            }
        }
    }

    @Override
    public void doRun() throws Exception {
        if (this.isIdle() || this.isRunning()) {
            throw new Exception("Task is already running.");
        }
        this.reset();
        this.init();
        this.run();
    }

    @Override
    public boolean isCompleted() {
        return super.isCompleted() || this.item == null || this.item.isCompleted();
    }
}
