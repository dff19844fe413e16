/*
 * Marker subtype of NetworkException with no fields, message or cause.
 */
package com.zenrodor.java.network.exception;

public class UnverifiedPeerException extends NetworkException {}
