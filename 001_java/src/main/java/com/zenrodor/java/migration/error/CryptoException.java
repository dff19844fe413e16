/*
 * Root checked exception of the migration errors; it holds no message or state.
 */
package com.zenrodor.java.migration.error;

public class CryptoException extends Exception {}
