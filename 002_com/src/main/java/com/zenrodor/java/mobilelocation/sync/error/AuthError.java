/*
 * Error of a sync task whose item cannot be read with the user's keys (NoAccessException); stored as ACCESS_DENIED.
 */
package com.zenrodor.java.mobilelocation.sync.error;

import com.zenrodor.java.e.e.error.AccessDeniedError;

public class AuthError extends AccessDeniedError {
}
