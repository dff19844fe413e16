/*
 * Renames a folder of a mobile location (a RenameFileTask on a folder; stored as RENAME).
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.file.RenameFileTask;

public class RenameFolderTask extends RenameFileTask {

    public RenameFolderTask(MobileLocationItem folder, String newName) {
        super(folder, newName);
    }

    public MobileLocationItem getItem() {
        return this.getMobileLocationItem();
    }
}
