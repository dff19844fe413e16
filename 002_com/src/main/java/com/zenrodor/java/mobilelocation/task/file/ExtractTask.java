/*
 * Renames a file in its folder and keeps its metadata (MobileLocation.renameItemKeepMeta): the
 * target is the same file under the new display name; encrypted files get the matching stored
 * name. A MoveFileTask whose storage call renames (stored as MOVE).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class ExtractTask extends MoveFileTask {

    public ExtractTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        this(null, sourceItem, targetItem);
    }

    public ExtractTask(ChildCallback parent, MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(parent, sourceItem, targetItem);
    }

    @Override
    protected String getTargetFileName() throws Exception {
        return this.toStorageName(this.targetItem.getDisplayName(), this.sourceItem.isEncrypted(), this.sourceItem.isDirectory(), this.getItemKey(this.sourceItem));
    }

    @Override
    protected CloudItem transfer() throws Exception {
        String name = this.getTargetFileName();
        if (this.sourceItem.isDirectory()) {
            return this.getCloudFacade().renameDirectory(this.sourceItem.getStorageId(), this.sourceItem.getParentStorageId(), name, this.getCancellationToken());
        }
        return this.getCloudFacade().renameFile(this.sourceItem.getStorageId(), this.sourceItem.getParentStorageId(), name, this.getCancellationToken());
    }

    @Override
    protected String getLogName() {
        return "extract-task";
    }
}
