/*
 * Single-method listener told through onChanged, without any detail about what changed.
 */
package com.zenrodor.java.core;

public interface SettingsListener {

    void onChanged();
}
