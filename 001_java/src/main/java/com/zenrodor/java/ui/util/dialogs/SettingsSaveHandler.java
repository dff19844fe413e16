/*
 * Connects a save action to DialogFactory.onSettingsSave. It passes three text fields, a check
 * box, an AdvancedPasswordField, the SettingsController, a dialog and a pane, all fixed when
 * create ran. Its fields and constructor are identical to SettingsApplyHandler; the only
 * difference is which factory method handle calls, so picking the wrong create turns save into
 * apply or back. The handler reads nothing from the controls itself and passes the same control
 * objects on every event.
 */
package com.zenrodor.java.ui.util.dialogs;

import com.zenrodor.java.ui.extensions.AdvancedPasswordField;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.settings.SettingsController;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

/**
 * Event handler that hands each event to {@link DialogFactory#onSettingsSave}.
 */
final class SettingsSaveHandler implements EventHandler {

    /**
     * the first text field
     */
    private final TextField textField;

    /**
     * the second text field
     */
    private final TextField secondTextField;

    /**
     * the check box
     */
    private final CheckBox checkBox;

    /**
     * the third text field
     */
    private final TextField thirdTextField;

    /**
     * the password field
     */
    private final AdvancedPasswordField passwordField;

    /**
     * the settings controller
     */
    private final SettingsController settingsController;

    /**
     * the dialog
     */
    private final CustomDialog dialog;

    /**
     * the pane
     */
    private final Pane pane;

    /**
     * Immutable constructor
     * @param textField the first text field
     * @param secondTextField the second text field
     * @param checkBox the check box
     * @param thirdTextField the third text field
     * @param passwordField the password field
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @param pane the pane
     */
    private SettingsSaveHandler(final TextField textField, final TextField secondTextField, final CheckBox checkBox, final TextField thirdTextField,
                               final AdvancedPasswordField passwordField, final SettingsController settingsController, final CustomDialog dialog, final Pane pane) {

        // The three TextField parameters share one type, so only position tells them apart: the
        // first becomes textField, the second secondTextField and the fourth thirdTextField, with
        // the check box between them.
        this.textField = textField;
        this.secondTextField = secondTextField;
        this.checkBox = checkBox;
        this.thirdTextField = thirdTextField;
        this.passwordField = passwordField;
        this.settingsController = settingsController;
        this.dialog = dialog;
        this.pane = pane;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void handle(final Event event) {

        // The argument order repeats the constructor's exactly, with the event cast to ActionEvent
        // last. A non-action event throws ClassCastException, and any reordering of the three text
        // fields would compile yet hand the factory the wrong field.
        DialogFactory.onSettingsSave(this.textField, this.secondTextField, this.checkBox, this.thirdTextField, this.passwordField, this.settingsController, this.dialog, this.pane,
                (ActionEvent) event);
    }

    /**
     * Creates a new {@link SettingsSaveHandler} for the given parameters.
     * @param textField the first text field
     * @param secondTextField the second text field
     * @param checkBox the check box
     * @param thirdTextField the third text field
     * @param passwordField the password field
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @param pane the pane
     * @return the newly generated {@link SettingsSaveHandler}
     */
    public static EventHandler create(final TextField textField, final TextField secondTextField, final CheckBox checkBox, final TextField thirdTextField,
                                      final AdvancedPasswordField passwordField, final SettingsController settingsController, final CustomDialog dialog,
                                      final Pane pane) {

        // A new handler is built per call; one handler can serve several buttons, since it keeps
        // no state across events.
        return new SettingsSaveHandler(textField, secondTextField, checkBox, thirdTextField, passwordField, settingsController, dialog, pane);
    }
}
