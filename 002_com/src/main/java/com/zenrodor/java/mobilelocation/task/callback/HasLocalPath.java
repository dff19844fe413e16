/*
 * A task that works with a file outside the location (the local file it uploads from or
 * downloads to); the path is stored with the task.
 */
package com.zenrodor.java.mobilelocation.task.callback;

public interface HasLocalPath {
    String getLocalPath();
}
