package com.zenrodor.java.settings;

public interface ServerSettingsChangedListener {

    /**
     * Called whenever a ServerSettings value has been changed.
     */
    void onServerSettingsChanged();
}
