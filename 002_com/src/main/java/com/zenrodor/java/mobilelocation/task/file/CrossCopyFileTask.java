/*
 * Copies a file from another mobile location into a folder of this one: loaded (and decrypted)
 * in the source location, stored (and encrypted, as the target says) in this one; the source
 * stays.
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class CrossCopyFileTask extends CryptFileTask {

    protected CrossCopyFileTask() {
    }

    public CrossCopyFileTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(sourceItem, targetItem);
    }

    public static CrossCopyFileTask fromRecord(DatabaseTaskHolder record) {
        CrossCopyFileTask task = new CrossCopyFileTask();
        task.restore(record);
        return task;
    }

    @Override
    protected boolean isReplacingSource() {
        return false;
    }
}
