/*
 * Loads a file of a mobile location to open it: downloaded and decrypted into the presentation
 * cache, where the browser opens it when the task has finished (a DownloadFileTask without a
 * local path).
 */
package com.zenrodor.java.mobilelocation.task.file;

import com.zenrodor.java.e.sync.ChildCallback;
import com.zenrodor.java.mobilelocation.MobileLocationItem;

public class PurgeFileTask extends DownloadFileTask {

    public PurgeFileTask(MobileLocationItem item) {
        this(null, item);
    }

    public PurgeFileTask(ChildCallback parent, MobileLocationItem item) {
        super(parent, item, null);
    }
}
