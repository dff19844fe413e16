/*
 * A new account as it is handed to the key store when it is created: the key-server user model
 * built from the profile fields, the key-derivation parameters and the key holder derived from the
 * password.
 */
package com.zenrodor.java.protection.keyserver.model;

import com.zenrodor.java.error2.CryptoException;
import com.zenrodor.java.crypto.key.KeySource;
import com.zenrodor.java.model.user.User;

public class UserAccount extends User {

    public UserAccount(String username, String password, String firstname, String lastname, int kdfIterations, String salt, String language, String country, Boolean newsletter, KeySource source) throws CryptoException {
        super(username, password, firstname, lastname, kdfIterations, salt, language, country, newsletter, source);
    }
}
