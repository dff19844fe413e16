/*
 * Reports a missing login as an OfflineException, so offline handlers also catch it.
 */
package com.zenrodor.java.error;

import com.zenrodor.java.common.network.OfflineException;

public class NotAuthenticatedException extends OfflineException {
}
