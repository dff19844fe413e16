/*
 * An account as the remote side reports it back after a sign-in: its id and e-mail address.
 */
package com.zenrodor.java.remote.model;

public class Account {

    private final String id;
    private final String email;

    public Account(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return this.id;
    }

    public String getEmail() {
        return this.email;
    }
}
