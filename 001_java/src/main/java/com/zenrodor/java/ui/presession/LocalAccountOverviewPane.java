/*
 * Shows the first account choice: a button that starts signing in to the online account, and one
 * that moves to local key-file selection. Unlike the other panes, its clicks call the view model
 * directly, with no delay or scheduler switch.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.jfoenix.controls.JFXButton;

import io.reactivex.disposables.CompositeDisposable;

import javafx.fxml.FXML;
import javafx.scene.layout.StackPane;

public class LocalAccountOverviewPane extends StackPane implements DisposablePane {
    private static final String fxmlpath = "/views/presession/local-account-overview.fxml";

    private ViewModel viewModel;
    private CompositeDisposable paneDisposable;

    @FXML
    private JFXButton zenrodorAccountButton;
    @FXML
    private JFXButton localAccountButton;

    public LocalAccountOverviewPane(final ViewModel viewModel) {
        this.viewModel = viewModel;
        this.paneDisposable = new CompositeDisposable();

        // The FXML must be loaded before the buttons below are used, since it injects them.
        FxmlLoader.load(fxmlpath, this);

        zenrodorAccountButton.setText(zenrodorAccountButton.getText().toUpperCase());
        // The command runs right away on the JavaFX thread that delivers the click.
        zenrodorAccountButton.setOnMouseClicked(event -> this.viewModel.signInCommand());

        localAccountButton.setText(localAccountButton.getText().toUpperCase());
        localAccountButton.setOnMouseClicked(event -> this.viewModel.localAccountKeyfileCommand());
    }

    @Override
    public void dispose() {
        this.paneDisposable.dispose();
    }
}
