/*
 * Names of the error kinds that ErrorPersister writes to the error column.
 */
package com.zenrodor.java.e.e.error;

/**
 * error kinds, stored by name in the database
 */
public enum ErrorKind {
	ACCESS_DENIED,
	CONCURRENT_TASKS_RUNNING,
	GENERAL,
	ITEM_ALREADY_EXISTS,
	NO_INTERNET,
	HEADER_MISSING,
	UPLOAD_RUNNING,
	STORAGE
}
