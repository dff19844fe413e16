/*
 * An operation needs the network and no connection is up; error.NotAuthenticatedException, which
 * 001's tasks throw in that case, is one.
 */
package com.zenrodor.java.common.network;
import com.zenrodor.java.error.NotAuthenticatedException;


public class OfflineException extends Exception {
    public OfflineException() {
        super();
    }
}
