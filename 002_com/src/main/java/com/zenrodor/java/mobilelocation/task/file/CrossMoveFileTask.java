/*
 * Moves a file from another mobile location into a folder of this one: copied as by
 * CrossCopyFileTask, then deleted in the source location.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class CrossMoveFileTask extends CrossCopyFileTask {

    protected CrossMoveFileTask() {
    }

    public CrossMoveFileTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(sourceItem, targetItem);
    }

    public static CrossMoveFileTask fromRecord(DatabaseTaskHolder record) {
        CrossMoveFileTask task = new CrossMoveFileTask();
        task.restore(record);
        return task;
    }

    @Override
    protected boolean isReplacingSource() {
        return true;
    }
}
