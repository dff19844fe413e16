/*
 * Checked exception with no message, thrown when the current user cannot decrypt a header.
 */
package com.zenrodor.java.encryption;

public class NoAccessException extends Exception {}
