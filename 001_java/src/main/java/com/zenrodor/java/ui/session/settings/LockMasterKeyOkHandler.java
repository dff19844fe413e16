/*
 * Holds a controller and a dialog from create, and on each event passes both with the event to the
 * static SettingsController._lambda$changeMasterKey$17.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;

final class LockMasterKeyOkHandler implements EventHandler<Event> {

    private final SettingsController controller;
    private final CustomDialog dialog;

    /**
     * The constructor is private, so instances come only from create, and each call there builds a
     * new handler.
     */
    private LockMasterKeyOkHandler(SettingsController controller, CustomDialog dialog) {
        this.controller = controller;
        this.dialog = dialog;
    }

    public static EventHandler<Event> create(SettingsController controller, CustomDialog dialog) {
        return new LockMasterKeyOkHandler(controller, dialog);
    }

    @Override
    public final void handle(Event event) {
        SettingsController._lambda$changeMasterKey$17(this.controller, this.dialog, event);
    }
}
