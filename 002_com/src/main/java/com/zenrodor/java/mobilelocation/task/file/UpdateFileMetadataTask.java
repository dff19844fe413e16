/*
 * Encrypts or decrypts a file in place (MobileLocation.removeItem / restoreItem): the target is
 * the same file with the other encryption flag (a CryptFileTask; stored as CRYPT).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class UpdateFileMetadataTask extends CryptFileTask {

    public UpdateFileMetadataTask(MobileLocationItem sourceItem, MobileLocationItem targetItem) {
        super(sourceItem, targetItem);
    }

    public boolean isTargetEncrypted() {
        return this.isEncrypting();
    }
}
