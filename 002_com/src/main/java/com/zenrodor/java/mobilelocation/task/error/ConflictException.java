/*
 * Thrown inside the transfer tasks when the item collides with another one: the file name exists
 * already, or an upload of the same file is still running. The tasks end with FileExistsError or
 * UploadRunningError for it.
 */
package com.zenrodor.java.mobilelocation.task.error;

public class ConflictException extends Exception {

    public ConflictException(String message) {
        super(message);
    }
}
