/*
 * Checked exception of the 002 tasks: an item already has a running task, or the target name
 * already exists. The 001 tasks throw it as e.e.error.TaskException.
 */
package com.zenrodor.java.mobilelocation.task.exception;

public class FileAlreadyExistsError extends Exception {

	public FileAlreadyExistsError(String message) {
		super(message);
	}
}
