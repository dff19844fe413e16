package com.zenrodor.java.usermanagement;

/**
 * The details of a newly created account on the key server, as ZenrodorCore.createAccount
 * returns them to the sign-up screens.
 *
 */
public class Account {

    private final String id;
    private final String email;
    private final String firstname;
    private final String lastname;

    public Account(String id, String email, String firstname, String lastname) {
        this.id = id;
        this.email = email;
        this.firstname = firstname;
        this.lastname = lastname;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getLastname() {
        return lastname;
    }

    @Override
    public String toString() {
        return String.format("Account %s [Email: %s, Firstname: %s, Lastname: %s]", id, email, firstname, lastname);
    }
}
