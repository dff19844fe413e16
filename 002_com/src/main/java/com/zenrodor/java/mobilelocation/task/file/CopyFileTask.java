/*
 * Copies a file to another folder of the same mobile location. The copy keeps the file's stored
 * name, size and header; the cached files of the source are copied to the target (a
 * MoveFileTask whose storage call copies; stored as COPY).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class CopyFileTask extends MoveFileTask {

    protected CopyFileTask() {
    }

    public CopyFileTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        this(null, sourceItem, targetItem);
    }

    public CopyFileTask(ChildCallback parent, MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(parent, sourceItem, targetItem);
    }

    public static CopyFileTask fromRecord(DatabaseTaskHolder record) {
        CopyFileTask task = new CopyFileTask();
        task.restoreState(record);
        task.sourceItem = record.getSourceItem();
        task.targetItem = record.getTargetItem();
        return task;
    }

    @Override
    protected CloudItem transfer() throws Exception {
        return this.getCloudFacade().copyFile(this.sourceItem.getStorageId(), this.targetItem.getParentStorageId(), this.sourceItem.getFileName(), this.sourceItem.getParentStorageId(), this.getCancellationToken());
    }

    @Override
    protected void updateCache() {
        this.getItemRepository().copy(this.sourceItem, this.targetItem);
    }

    @Override
    protected String getLogName() {
        return "copy-file-task";
    }
}
