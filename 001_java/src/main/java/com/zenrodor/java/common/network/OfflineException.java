/*
 * An operation needs the network and no connection is up; the exception that 001's tasks throw
 * in that case (package error, not authenticated) is one.
 */
package com.zenrodor.java.common.network;

public class OfflineException extends Exception {
    public OfflineException() {
        super();
    }
}
