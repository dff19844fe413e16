/*
 * Bundles a name, a User, a PercentStatus and a SettingsListener into one event, and
 * notifyListener fires that listener's onChanged.
 */
package com.zenrodor.java.events;

import com.zenrodor.java.core.SettingsListener;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.status.PercentStatus;

public class ItemEvent implements Event2 {

    private String name;
    private User item;
    private PercentStatus folder;
    private SettingsListener listener;

    public ItemEvent(String name, User item, PercentStatus folder, SettingsListener listener) {
        this.name = name;
        this.item = item;
        this.folder = folder;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public User getItem() {
        return item;
    }

    public PercentStatus getFolder() {
        return folder;
    }

    public SettingsListener getListener() {
        return listener;
    }

    /**
     * Calls onChanged with no arguments and requires a non-null listener.
     */
    public void notifyListener(String name, User item, PercentStatus folder) {
        this.listener.onChanged();
    }

    /**
     * Equality is by type alone: two ItemEvents with different names or items still compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ItemEvent) {
            return true;
        }

        return false;
    }

}
