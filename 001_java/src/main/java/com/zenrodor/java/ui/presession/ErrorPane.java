/*
 * Shows an error screen with a retry icon and the error's message in a white centred box over a
 * styled background. A click on the icon waits 250 ms and then calls the view model's retry
 * command on the main scheduler. Each click's subscription goes into a composite that dispose
 * clears, so owners should call dispose when the pane is removed to stop pending retries.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.ui.util.dialogs.FxmlLoader;
import com.jfoenix.controls.JFXRippler;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.concurrent.TimeUnit;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

public class ErrorPane extends StackPane implements DisposablePane {

    private ViewModel viewModel;
    private Error error;
    private CompositeDisposable paneDisposable;
    private ImageView retry;

    public ErrorPane(ViewModel viewModel, Error error) {
        this.viewModel = viewModel;
        this.error = error;
        paneDisposable = new CompositeDisposable();
        setupView();

        // Each click adds its own subscription, so two quick clicks lead to two retry calls;
        // observeOn makes the command run on the main scheduler.
        retry.setOnMouseClicked(event -> paneDisposable.add(Observable.just(1)
                .delay(250, TimeUnit.MILLISECONDS)
                .subscribeOn(AppInfo.getIoScheduler())
                .observeOn(AppInfo.getMainScheduler())
                .subscribe((x) -> this.viewModel.retryOnErrorCommand())));
    }

    @Override
    public void dispose() {
        paneDisposable.dispose();
    }

    private void setupView() {
        // The SVG is loaded at 48 by 48 without preserving its ratio or smoothing.
        retry = new ImageView(new Image(FxmlLoader.getResource("images/all_replay_accent_48px.svg").toExternalForm(), 48, 48, false, false));
        JFXRippler retryRipple = new JFXRippler(retry, JFXRippler.RipplerMask.CIRCLE);
        // The error must not be null, because its message is read here.
        Label errorText = new Label(error.getMessage());
        errorText.setWrapText(true);
        errorText.setPadding(new Insets(8));
        errorText.setTextAlignment(TextAlignment.CENTER);

        VBox vBox = new VBox(retryRipple, errorText);

        vBox.setStyle("-fx-background-color: WHITE");
        vBox.setAlignment(Pos.CENTER);
        vBox.setMaxWidth(420);
        vBox.setMaxHeight(690);

        StackPane stackPane = new StackPane();
        stackPane.getStyleClass().add("background");
        getChildren().addAll(stackPane, vBox);
        setAlignment(vBox, Pos.CENTER);
    }
}
