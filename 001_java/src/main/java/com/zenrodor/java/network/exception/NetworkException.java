/*
 * Checked base exception for every network failure type in this package.
 */
package com.zenrodor.java.network.exception;

public class NetworkException extends Exception {}
