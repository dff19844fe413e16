package com.zenrodor.java.core;

import com.zenrodor.java.events.Event2;

/**
 * Listener of the SDK built by {@link SettingsBuilder}: told when a session of the signed-in user
 * starts and ends, and when the engine enters a state (see the classes in events/) and when it
 * has changed to it.
 */
public interface SdkEventListener {

    void onSessionStarted();

    void onSessionEnded();

    void onEventStarted(Event2 event);

    void onEventFinished(Event2 event);
}
