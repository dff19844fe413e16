/*
 * Failure of the account provider while SyncService checks whether the signed-in user has
 * changed (isProtected); the session refresh treats it like any other refresh failure.
 */
package com.zenrodor.java.core.cloud.exception;

public class ProviderException extends Exception {}
