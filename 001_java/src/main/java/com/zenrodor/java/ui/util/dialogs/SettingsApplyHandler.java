/*
 * Connects an apply action to DialogFactory.onSettingsApply with three text fields, a check box,
 * an AdvancedPasswordField, the SettingsController, a dialog and a pane, all bound at creation.
 * Apart from that target method, it mirrors SettingsSaveHandler field for field and in parameter
 * order. The two create methods are therefore interchangeable at compile time and must be chosen
 * by intent. All values are final, so each event repeats one identical call with the same
 * controls.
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
 * Event handler that hands each event to {@link DialogFactory#onSettingsApply}.
 */
final class SettingsApplyHandler implements EventHandler {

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
    private SettingsApplyHandler(final TextField textField, final TextField secondTextField, final CheckBox checkBox, final TextField thirdTextField,
                                 final AdvancedPasswordField passwordField, final SettingsController settingsController, final CustomDialog dialog, final Pane pane) {

        // TextField parameters of the same type are told apart only by position, so callers must
        // pass the first, then the second, then the third after the check box; a swap compiles
        // without error.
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

        // The event is cast to ActionEvent, so the handler fits only where action events fire; the
        // remaining arguments follow the constructor order unchanged.
        DialogFactory.onSettingsApply(this.textField, this.secondTextField, this.checkBox, this.thirdTextField, this.passwordField, this.settingsController, this.dialog, this.pane,
                (ActionEvent) event);
    }

    /**
     * Creates a new {@link SettingsApplyHandler} for the given parameters.
     * @param textField the first text field
     * @param secondTextField the second text field
     * @param checkBox the check box
     * @param thirdTextField the third text field
     * @param passwordField the password field
     * @param settingsController the settings controller
     * @param dialog the dialog
     * @param pane the pane
     * @return the newly generated {@link SettingsApplyHandler}
     */
    public static EventHandler create(final TextField textField, final TextField secondTextField, final CheckBox checkBox, final TextField thirdTextField,
                                      final AdvancedPasswordField passwordField, final SettingsController settingsController, final CustomDialog dialog,
                                      final Pane pane) {

        // Each call yields a separate handler typed as the raw EventHandler. Since no state
        // changes after construction, reusing one instance across several controls makes the same
        // call each time.
        return new SettingsApplyHandler(textField, secondTextField, checkBox, thirdTextField, passwordField, settingsController, dialog, pane);
    }
}
