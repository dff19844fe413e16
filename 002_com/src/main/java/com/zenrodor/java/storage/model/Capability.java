package com.zenrodor.java.storage.model;

/*
 * What a storage operator can do: the operations it supports natively and the checks it needs.
 */
public enum Capability {

    DOWNLOAD_FOLDER,    // 0
    UPLOAD_FOLDER,      // 1
    RENAME_FOLDER,      // 2
    RENAME_FILE,        // 3
    COPY_FOLDER,        // 4
    COPY_FILE,          // 5
    MOVE_FOLDER,        // 6
    MOVE_FILE,          // 7
    CHECK_ONLINE_CONNECTED,     // 8
    CHECK_SUBFOLDER_ENCRYPTED,  // 9
    FULL_TOPLEVEL_ACCESS        // 10: the operator may list and write the storage's top level

}
