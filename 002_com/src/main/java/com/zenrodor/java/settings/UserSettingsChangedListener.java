package com.zenrodor.java.settings;

public interface UserSettingsChangedListener {

    /**
     * Called whenever a UserSettings value has been changed.
     */
    void onUserSettingsChanged();
}
