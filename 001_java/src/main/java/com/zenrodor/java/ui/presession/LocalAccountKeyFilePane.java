/*
 * Shows the key-file choice screen with two actions: clicking the drop zone asks the view model to
 * browse for an existing key file, and the create button asks it to browse for where a new one
 * goes. Both clicks are delayed 250 ms and then handled on the main scheduler. Their subscriptions
 * collect in a CompositeDisposable that dispose() clears.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.jfoenix.controls.JFXButton;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;

public class LocalAccountKeyFilePane extends StackPane implements DisposablePane {
    private static final String fxmlpath = "/views/presession/local-account-keyfile.fxml";

    private ViewModel viewModel;
    private CompositeDisposable paneDisposable;

    @FXML
    private BorderPane dropzonePane;
    @FXML
    private JFXButton createKeyFileButton;

    public LocalAccountKeyFilePane(final ViewModel viewModel) {
        this.viewModel = viewModel;
        this.paneDisposable = new CompositeDisposable();

        // This loads the layout and injects dropzonePane and createKeyFileButton, which are used
        // right after.
        FxmlLoader.load(fxmlpath, this);

        // The drop zone reacts only to mouse clicks here; no drag handlers are set on it.
        dropzonePane.setOnMouseClicked(event -> this.paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(integer -> viewModel.localAccountSelectBrowseCommand())));

        createKeyFileButton.setText(createKeyFileButton.getText().toUpperCase());
        createKeyFileButton.setOnMouseClicked(event -> this.paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe(integer -> viewModel.localAccountCreateBrowseCommand())));
    }

    @Override
    public void dispose() {
        // This cancels any click still inside its 250 ms delay, so its browse command never runs.
        this.paneDisposable.dispose();
    }
}
