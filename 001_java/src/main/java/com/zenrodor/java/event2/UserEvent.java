/*
 * Bus event that holds the User given at construction, unchecked.
 */
package com.zenrodor.java.event2;

import com.zenrodor.java.keyholder2.User;

/**
 * Event definition for user events, carrying a user instance.
 */
public class UserEvent extends BusEvent {

    private User user;

    public UserEvent(User user) {
        this.user = user;
    }
}
