/*
 * Shows the password form for creating a local account tied to a given key file, with the file
 * path displayed above it. OK stays disabled until both password fields hold the same non-empty
 * text. Each button click is delayed 250 ms, then handled on the main scheduler, where it calls a
 * view-model command: OK creates the account, and Cancel returns to key-file selection. Every
 * subscription goes into one CompositeDisposable, so dispose() stops the text watchers and any
 * click still pending.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.rxjavafx.observables.JavaFxObservable;

import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class LocalAccountCreatePane extends StackPane implements DisposablePane {
    private static final String fxmlpath = "/views/presession/local-account-create.fxml";
    private static final String fileProtocol = "file://";

    private ViewModel viewModel;
    private CompositeDisposable paneDisposable;

    @FXML
    private Label localKeyFilePath;
    @FXML
    private JFXPasswordField passwordField;
    @FXML
    private JFXPasswordField confirmPasswordField;
    @FXML
    private JFXButton okButton;
    @FXML
    private JFXButton cancelButton;

    public LocalAccountCreatePane(final ViewModel viewModel, final String keyFilePath) {
        this.viewModel = viewModel;
        this.paneDisposable = new CompositeDisposable();

        // This has to run before the @FXML fields below are used, because those fields are only
        // filled in by FXML injection.
        FxmlLoader.load(fxmlpath, this);

        localKeyFilePath.setText(keyFilePath.replace(fileProtocol, ""));

        this.setupOkButton();
        okButton.setText(okButton.getText().toUpperCase());
        // The combineLatest in setupOkButton emits nothing until both fields have held non-empty
        // text, so the button must start disabled.
        okButton.setDisable(true);
        // The click-time filter is still needed because empty values never reach setupOkButton.
        // Type "ab" in both fields and OK is enabled; clear the confirmation and OK stays enabled,
        // but this filter drops the click.
        okButton.setOnMouseClicked(event -> this.paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                // assure we have anything since we don't want to allow empty passwords
                .filter(integer -> passwordField.getText().length() > 0 && passwordField.getText().equals(confirmPasswordField.getText()))
                .subscribe(integer -> viewModel.localAccountCreateCommand(passwordField.getText(), keyFilePath))));

        cancelButton.setText(cancelButton.getText().toUpperCase());
        cancelButton.setOnMouseClicked(event -> this.paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(integer -> viewModel.localAccountKeyfileCommand())));
    }

    @Override
    public void dispose() {
        // Once disposed, the composite also disposes anything added later, so a click after this
        // point triggers no command.
        this.paneDisposable.dispose();
    }

    private void setupOkButton() {
        // Dropping empty text means a field that is cleared leaves the button state from its last
        // non-empty value.
        Observable<String> passwordObservable = JavaFxObservable.valuesOf(passwordField.textProperty()).filter(s -> s.length() > 0);
        Observable<String> confirmObservable = JavaFxObservable.valuesOf(confirmPasswordField.textProperty()).filter(s -> s.length() > 0);

        this.paneDisposable.add(Observable.combineLatest(passwordObservable, confirmObservable, (password, confirmation) -> password.equals(confirmation))
                .subscribe(b -> okButton.setDisable(!b)));
    }
}
