/*
 * Subclass of CryptoException that adds no fields, constructors or methods.
 */
package com.zenrodor.java.migration.error;

public class KeyCacheException extends CryptoException {}
