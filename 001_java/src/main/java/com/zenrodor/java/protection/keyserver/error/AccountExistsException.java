/*
 * A new local account cannot be written because the key file already holds one. SessionStateHolder
 * reports it to the pre-session screens instead of resetting.
 */
package com.zenrodor.java.protection.keyserver.error;

import com.zenrodor.java.c.e.errors.ServerException;

public class AccountExistsException extends ServerException {

    public AccountExistsException() {
        super();
    }
}
