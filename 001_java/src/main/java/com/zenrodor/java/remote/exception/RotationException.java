/*
 * Failure of a key rotation itself (SyncService.rotateKey), as opposed to the server and
 * cancellation failures the rotation can also end in.
 */
package com.zenrodor.java.remote.exception;

public class RotationException extends Exception {}
