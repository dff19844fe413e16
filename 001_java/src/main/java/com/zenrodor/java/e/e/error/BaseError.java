/*
 * Common checked-exception supertype for the task errors that ErrorPersister stores.
 */
package com.zenrodor.java.e.e.error;

public abstract class BaseError extends Exception {
	public BaseError() {
		super();
	}
}
