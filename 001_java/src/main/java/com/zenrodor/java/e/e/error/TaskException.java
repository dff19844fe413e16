/*
 * Checked exception carrying a message; the tasks throw it when the target name already exists
 * remotely, and their catch blocks turn it into ItemAlreadyExistsError.
 */
package com.zenrodor.java.e.e.error;

import com.zenrodor.java.mobilelocation.task.exception.FileAlreadyExistsError;

/**
 * thrown when the item already exists
 */
public class TaskException extends FileAlreadyExistsError {
	/**
	 * Instantiates a new Task exception.
	 *  @param message the message
	 */
	public TaskException(String message) {
		super (message);
	}
}
