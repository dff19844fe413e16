/*
 * Moves a folder with its content to another folder of the same mobile location; the cached
 * entries of the folder and its children follow it (a MoveFileTask whose storage call moves a
 * folder; stored as MOVE_DIRECTORY).
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.file.MoveFileTask;

public class MoveFolderTask extends MoveFileTask {

    private MoveFolderTask() {
    }

    public MoveFolderTask(MobileLocationItem sourceFolder, MobileLocationItem targetFolder) {
        super(sourceFolder, targetFolder);
    }

    public static MoveFolderTask fromRecord(DatabaseTaskHolder record) {
        MoveFolderTask task = new MoveFolderTask();
        task.restoreState(record);
        task.sourceItem = record.getSourceItem();
        task.targetItem = record.getTargetItem();
        return task;
    }

    public MobileLocationItem getSourceFolder() {
        return this.getSourceItem();
    }

    public MobileLocationItem getTargetFolder() {
        return this.getTargetItem();
    }

    @Override
    protected CloudItem transfer() throws Exception {
        return this.getCloudFacade().moveDirectory(this.sourceItem.getStorageId(), this.targetItem.getParentStorageId(), this.sourceItem.getFileName(), this.sourceItem.getParentStorageId(), this.getCancellationToken());
    }

    @Override
    protected String getLogName() {
        return "move-folder-task";
    }
}
