/*
 * Moves a folder with its content from another mobile location into a folder of this one: copied
 * as by CopyDirectoryFromAnotherMobileLocationTask (downloaded, then uploaded), then deleted in
 * the source location.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.e.sync.TaskState;
import com.zenrodor.java.mobilelocation.AbstractMobileLocationTask;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.file.OverwriteTask;

public class CrossMoveFolderTask extends CopyDirectoryFromAnotherMobileLocationTask {

    private OverwriteTask deleteSubTask;

    private CrossMoveFolderTask() {
    }

    public CrossMoveFolderTask(MobileLocationItem sourceFolder, MobileLocationItem targetFolder) {
        super(sourceFolder, targetFolder);
        this.init();
    }

    public static CrossMoveFolderTask fromRecord(DatabaseTaskHolder record) {
        CrossMoveFolderTask task = new CrossMoveFolderTask();
        task.restoreState(record);
        task.sourceLocationItem = record.getSourceItem();
        task.targetLocationItem = record.getTargetItem();
        task.contentTask = new PendingFolderTask(task.sourceLocationItem, task);
        task.directoryTask = new UploadFolderTask(task.targetLocationItem, task);
        return task;
    }

    /** Once the folder is stored in this location, the source folder is deleted. */
    @Override
    public void accept(AbstractMobileLocationTask subTask, MobileLocationItem item) {
        if (subTask.equals(this.getDirectoryTask()) && subTask.isFinished()) {
            this.deleteSubTask = new OverwriteTask(this, this.getSourceItem());
            this.deleteSubTask.run();
            if (!this.deleteSubTask.isFinished()) {
                this.setError(this.deleteSubTask.getError());
                this.setItemsState(TaskState.FINISHED_WITH_SUBTASK_ERROR, this.getSourceItem(), this.getTargetItem());
                return;
            }
        } else if (subTask.equals(this.deleteSubTask)) {
            return;
        }
        super.accept(subTask, item);
    }
}
