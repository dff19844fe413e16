/*
 * Binds a controller, a text field and a dialog at creation, and on each event passes them with
 * the event to the static SettingsController._lambda$changeFirstName$12.
 */
package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;

final class ChangeFirstNameOkHandler implements EventHandler<Event> {

    private final SettingsController controller;
    private final TextField field;
    private final CustomDialog dialog;

    private ChangeFirstNameOkHandler(SettingsController controller, TextField field, CustomDialog dialog) {
        this.controller = controller;
        this.field = field;
        this.dialog = dialog;
    }

    public static EventHandler<Event> create(SettingsController controller, TextField field, CustomDialog dialog) {
        return new ChangeFirstNameOkHandler(controller, field, dialog);
    }

    @Override
    public final void handle(Event event) {
        // The fields are final, so every event sees the same controller, field and dialog that
        // create captured.
        SettingsController._lambda$changeFirstName$12(this.controller, this.field, this.dialog, event);
    }
}
