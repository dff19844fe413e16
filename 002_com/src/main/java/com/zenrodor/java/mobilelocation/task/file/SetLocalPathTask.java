/*
 * Gives a file of a mobile location a local copy: the file is downloaded (remote sub-task) and
 * decrypted (local sub-task) to the local path set on the item (MobileLocation.setLocalPath).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.api.ApiDownloadTask;
import com.zenrodor.java.e.sync.api.ApiToFileSystemTask;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class SetLocalPathTask extends DownloadFileToTask {

    public SetLocalPathTask(MobileLocationItem item) {
        super(item, item.getSourcePath());
    }

    public ApiDownloadTask getRemoteSubTask() {
        return this.getPrimarySubTask();
    }

    public ApiToFileSystemTask getLocalSubTask() {
        return this.getSecondarySubTask();
    }
}
