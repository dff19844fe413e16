/*
 * Callback the settings classes invoke after a setter stores a change; the store answers it by
 * saving itself in the background.
 */
package com.zenrodor.java.settings;

public interface SettingsStore {
    default void onSettingsChanged() {
        saveAsync();
    }

    void saveAsync();
}
