/*
 * First step of the folder tasks that store a folder again (copy from another location, crypt,
 * move from another location): downloads the source folder with its content into a temporary
 * local folder, from where the UploadFolderTask stores it.
 */
package com.zenrodor.java.task.core.directory;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.MobileLocationItem;
import com.zenrodor.java.mobilelocation.task.directory.DownloadDirectoryTask;

public class PendingFolderTask extends DownloadDirectoryTask {

    public PendingFolderTask(MobileLocationItem folder, ChildCallback parent) {
        super(parent, folder);
    }

    public MobileLocationItem getFolder() {
        return this.getItem();
    }

    /** The temporary folder the source folder is downloaded into. */
    public String getPath() {
        return this.getLocalPath();
    }
}
