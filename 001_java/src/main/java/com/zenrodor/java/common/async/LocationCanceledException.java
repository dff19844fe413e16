/*
 * An operation of a mobile location (encrypting or decrypting a file for it) was cancelled
 * through its cancellation token.
 */
package com.zenrodor.java.common.async;

import com.zenrodor.java.error.CancelledException;

public class LocationCanceledException extends CancelledException {
}
