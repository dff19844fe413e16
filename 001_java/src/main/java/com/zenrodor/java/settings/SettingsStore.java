/*
 * Callback the settings classes invoke after a setter stores a change.
 */
package com.zenrodor.java.settings;

public interface SettingsStore {
    void onSettingsChanged();
}
