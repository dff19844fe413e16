/*
 * Common checked-exception supertype for the task errors that ErrorPersister stores.
 */
package com.zenrodor.java.e.e.error;

public abstract class BaseError extends com.zenrodor.java.mobilelocation.task.error.TaskError {
	public BaseError() {
		super();
	}
}
