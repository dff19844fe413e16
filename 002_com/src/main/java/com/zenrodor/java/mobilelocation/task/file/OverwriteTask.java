/*
 * Deletes an item of a mobile location to make room: the existing item a conflicting task
 * overwrites, or the source a crypt task replaced (a DeleteFileTask; stored as DELETE).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class OverwriteTask extends DeleteFileTask {

    public OverwriteTask(MobileLocationItem item) {
        super(item);
    }

    public OverwriteTask(ChildCallback parent, MobileLocationItem item) {
        super(parent, item);
    }

    public MobileLocationItem getItem() {
        return this.item;
    }
}
