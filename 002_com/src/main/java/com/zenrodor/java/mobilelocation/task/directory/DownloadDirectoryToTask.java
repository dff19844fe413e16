/*
 * Downloads a folder of a mobile location into a chosen local folder (stored as
 * DOWNLOAD_DIRECTORY_TO).
 */
package com.zenrodor.java.mobilelocation.task.directory;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class DownloadDirectoryToTask extends DownloadDirectoryTask {

    protected DownloadDirectoryToTask() {
    }

    public DownloadDirectoryToTask(MobileLocationItem item, String localPath) {
        this(null, item, localPath);
    }

    public DownloadDirectoryToTask(ChildCallback parent, MobileLocationItem item, String localPath) {
        super(parent, item, localPath);
    }

    public static DownloadDirectoryToTask fromRecord(DatabaseTaskHolder record) {
        DownloadDirectoryToTask task = new DownloadDirectoryToTask();
        task.restore(record);
        return task;
    }
}
