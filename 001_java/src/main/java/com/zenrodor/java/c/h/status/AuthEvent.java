/*
 * Wraps a single Status. toString returns that status's tag, so a null status makes toString
 * throw.
 */
package com.zenrodor.java.c.h.status;

public class AuthEvent {

    private Status status;

    public AuthEvent(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return status.getTag();
    }

}
