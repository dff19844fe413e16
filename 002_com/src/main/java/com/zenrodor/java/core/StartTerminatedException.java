/*
 * Checked signal that the user aborted the credentials prompt, ending startup.
 */
package com.zenrodor.java.core;

final class StartTerminatedException extends Exception {
}
