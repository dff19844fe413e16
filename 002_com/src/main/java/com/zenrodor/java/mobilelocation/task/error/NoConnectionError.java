/*
 * Error of a transfer that needs the network while the machine is offline (stored as NO_INTERNET).
 */
package com.zenrodor.java.mobilelocation.task.error;

import com.zenrodor.java.e.e.error.NoInternetError;

public class NoConnectionError extends NoInternetError {
}
