/*
 * The app lock: the main window's content while the protection service holds the session
 * locked. It asks for the PIN when the lock settings enable one, else for the password, and
 * hands the entry to the protection service, which checks it and, when it matches, releases
 * the session so that the main window switches to the session container. A wrong entry leaves
 * the state locked; the field is then cleared and an error shown.
 */
package com.zenrodor.java.ui.protection;

import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.c.h.protection.SyncItemState;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.protection.AuthMethod;
import com.zenrodor.java.settings.LockSettings;
import com.zenrodor.java.ui.View;
import com.zenrodor.java.ui.ZenrodorApp;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

public class ProtectionContainer implements View {

    @FXML
    Label promptLabel;

    @FXML
    PasswordField inputField;

    @FXML
    Label errorLabel;

    @FXML
    Button unlockButton;

    private AuthMethod method;

    @Override
    public void show() {
        LockSettings lockSettings = ZenrodorApp.CORE().getSettings().getProtectionSettings();
        // a PIN is set on top of the password (enabling the passcode enables the passphrase too),
        // so the PIN is asked whenever it is enabled
        method = lockSettings.isPasscodeProtectionEnabled() ? AuthMethod.Passcode : AuthMethod.Passphrase;

        promptLabel.setText(Localization.getString(method == AuthMethod.Passphrase ? "LAB_EnterPassword" : "LAB_PIN"));
        errorLabel.setVisible(false);
        inputField.setOnAction(event -> unlock());
        unlockButton.setOnAction(event -> unlock());
        inputField.requestFocus();
    }

    private void unlock() {
        ZenrodorApp.PROTECTION().postEvent(SyncItemState.of(inputField.getText(), method));

        // The service checks the entry as it is posted; a state still locked afterwards means
        // the entry did not match.
        if (ZenrodorApp.PROTECTION().observeState().blockingFirst() == SyncItemRef.Protected) {
            inputField.clear();
            errorLabel.setText(Localization.getString(method == AuthMethod.Passphrase ? "MSG_WrongPassword" : "MSG_WrongEntries"));
            errorLabel.setVisible(true);
        }
    }

    @Override
    public void dispose() {
        inputField.setOnAction(null);
        unlockButton.setOnAction(null);
    }
}
