/*
 * Downloads a file of a mobile location to a chosen local path (a DownloadFileTask that always
 * has one; stored as DOWNLOAD_TO).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.DatabaseTaskHolder;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class DownloadFileToTask extends DownloadFileTask {

    protected DownloadFileToTask() {
    }

    public DownloadFileToTask(MobileLocationItem item, String localPath) {
        this(null, item, localPath);
    }

    public DownloadFileToTask(ChildCallback parent, MobileLocationItem item, String localPath) {
        super(parent, item, requirePath(localPath));
    }

    public static DownloadFileToTask fromRecord(DatabaseTaskHolder record) {
        DownloadFileToTask task = new DownloadFileToTask();
        task.restore(record);
        return task;
    }

    private static String requirePath(String localPath) {
        if (localPath == null || localPath.isEmpty()) {
            throw new IllegalArgumentException("a download to a local path needs the path");
        }
        return localPath;
    }
}
