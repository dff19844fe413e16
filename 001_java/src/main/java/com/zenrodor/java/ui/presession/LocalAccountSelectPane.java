/*
 * Builds the local-account login pane from FXML, shows the key file path without its file scheme,
 * and passes either the typed password with the path or a cancel request to the view model. The
 * constructor loads the FXML before it touches any injected field. Clicks on either button wait
 * 250 ms, are scheduled through the app's IO and main schedulers, and are collected with the
 * password-text subscription in one CompositeDisposable that dispose() releases. When invalidGrant
 * is true, the password field starts empty with the error style and is revalidated on every edit.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.validation.RequiredFieldValidator;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;

import java.util.concurrent.TimeUnit;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

/** Pane for selecting a local account. Shows the key file path and a password field plus a cancel button. The ok
  * button passes the password and key file path to the view model, the cancel button invokes the view model's key
  * file command.
  * */
public class LocalAccountSelectPane extends StackPane implements DisposablePane {

    private final static String fxmlpath = "/views/presession/local-account-select.fxml";
    private final static String fileProtocol = "file://";

    private ViewModel viewModel;
    private CompositeDisposable paneDisposable;

    @FXML
    private Label localKeyFilePath;
    @FXML
    private JFXPasswordField passwordField;
    @FXML
    private JFXButton okButton;
    @FXML
    private JFXButton cancelButton;

    public LocalAccountSelectPane(final ViewModel viewModel, final String localKeyFilePath, boolean invalidGrant) {
        super();
        this.viewModel = viewModel;
        this.paneDisposable = new CompositeDisposable();
        // Runs before any use of the @FXML fields below, which stay null until they are injected.
        FxmlLoader.load(fxmlpath, this);
        this.localKeyFilePath.setText(localKeyFilePath.replace(fileProtocol, ""));
        this.setupInvalidGrant(invalidGrant);
        this.setupOkButton();

        this.okButton.setText(this.okButton.getText().toUpperCase());
        // Starts disabled even after the subscription in setupOkButton has run; the next non-empty
        // text change enables it.
        this.okButton.setDisable(true);
        // The filter reads the field again after the delay, so clearing it within the 250 ms sends
        // nothing; each click adds its own subscription, and dispose() cancels any that is still
        // pending.
        this.okButton.setOnMouseClicked(event -> this.paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .filter(t -> this.passwordField.getText().length() > 0)
                .subscribe(t -> viewModel.localAccountSelectCommand(this.passwordField.getText(), localKeyFilePath))));
        this.cancelButton.setText(this.cancelButton.getText().toUpperCase());
        // No password check here; after the same delay the key file command runs on the main
        // scheduler.
        this.cancelButton.setOnMouseClicked(event -> this.paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(t -> viewModel.localAccountKeyfileCommand())));
    }

    @Override
    public void dispose() {
        // Cancels the text subscription and any pending click delay; a disposed composite disposes
        // anything added later at once, so clicks after this do nothing.
        this.paneDisposable.dispose();
    }

    /** sets up behaviour of password field after a possible InvalidGrant error. */
    private void setupInvalidGrant(boolean invalidGrant) {
        RequiredFieldValidator validator = new RequiredFieldValidator();

        this.passwordField.getValidators().add(validator);
        validator.setMessage(Localization.getString("MSG_PasswordInvalid"));

        // Attached in both cases but acts only when invalidGrant is true: empty text gets the
        // error colour, any other text gets the accent colour.
        this.passwordField.textProperty().addListener((observable, oldValue, newValue) -> {
            if(invalidGrant) {
                this.passwordField.validate();

                if (newValue.isEmpty()) {
                    this.passwordField.setStyle("-jfx-focus-color: -color-error");
                } else {
                    this.passwordField.setStyle("-jfx-focus-color: -color-accent");
                }
            }
        });

        if(invalidGrant) {
            // Clearing fires the listener only if the field held text, so the validate and style
            // calls below cover a field that was already empty.
            this.passwordField.setText("");
            this.passwordField.validate();
            this.passwordField.setStyle("-jfx-focus-color: -color-error");
        }
    }

    /** sets up behaviour for ok button, which is only enabled, when input in password field exists. */
    private void setupOkButton() {
        // valuesOf emits the current text and then every change, so the button follows emptiness:
        // "a" enables it, "" disables it.
        this.paneDisposable.add(
                JavaFxObservable.valuesOf(this.passwordField.textProperty())
                        .map(s -> s.length() > 0)
                        .subscribe(b -> this.okButton.setDisable(!b)));
    }

}
