/*
 * Error of a sync task that needs the provider while the machine is offline (stored as NO_INTERNET).
 */
package com.zenrodor.java.mobilelocation.sync.error;

import com.zenrodor.java.e.e.error.NoInternetError;

public class OfflineError extends NoInternetError {
}
