/*
 * Choices passed to conflict and failure callbacks; tasks here offer OVERWRITE, SKIP or RETRY.
 */
package com.zenrodor.java.mobile;

public enum ConflictAction {

	MERGE,
	RENAME,
	OVERWRITE,
	SKIP,
	RETRY
	
}
