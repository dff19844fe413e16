/*
 * The constants carry no fields or behaviour. Any code that relies on ordinal() depends on this
 * order, so inserting or reordering entries shifts those values, while name() stays the same.
 */
package com.zenrodor.java.e.e.taskcontracts;

/**
 * Lists the concrete task types.
 */
public enum TaskType {
    API_DOWNLOAD,
    API_OVERWRITE,
    API_TO_FILESYSTEM,
    API_UPLOAD,
    FILESYSTEM_TO_API,
    COPY_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION,
    COPY_DIRECTORY,
    CRYPT_DIRECTORY,
    DOWNLOAD_DIRECTORY,
    DOWNLOAD_DIRECTORY_TO,
    MOVE_DIRECTORY_FROM_ANOTHER_MOBILE_LOCATION,
    MOVE_DIRECTORY,
    UPLOAD_DIRECTORY,
    COPY_FROM_ANOTHER_MOBILE_LOCATION,
    COPY,
    CREATE_NEW_FOLDER,
    CRYPT,
    DELETE,
    DOWNLOAD,
    DOWNLOAD_TO,
    MOVE_FROM_ANOTHER_MOBILE_LOCATION,
    MOVE,
    OVERWRITE,
    RENAME,
    UPLOAD,
}
