/*
 * Field-less NetworkException subtype for timeouts, with no message or cause.
 */
package com.zenrodor.java.network.exception;

public class TimeoutException extends NetworkException {}
