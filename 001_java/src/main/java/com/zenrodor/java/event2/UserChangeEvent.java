/*
 * Bus event that stores the User passed to its constructor, without checking it.
 */
package com.zenrodor.java.event2;

import com.zenrodor.java.keyholder2.User;

/**
 * Event definition for user change events, carrying a user instance.
 */
public class UserChangeEvent extends BusEvent {

    private User user;

    public UserChangeEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
