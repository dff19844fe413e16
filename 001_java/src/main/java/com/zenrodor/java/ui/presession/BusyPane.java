/*
 * Builds a loading screen in code: a white, centred box holding a spinner, at most 420 by 690,
 * stacked over a full-size pane styled with the background class.
 */
package com.zenrodor.java.ui.presession;

import com.zenrodor.java.ui.extensions.ZenrodorSpinner;

import javafx.geometry.Pos;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class BusyPane extends StackPane {

    private ViewModel viewModel;

    public BusyPane(ViewModel viewModel) {
        this.viewModel = viewModel;
        setupView();
    }

    private void setupView() {
        VBox vBox = new VBox(new ZenrodorSpinner());

        vBox.setStyle("-fx-background-color: WHITE");
        vBox.setAlignment(Pos.CENTER);
        vBox.setMaxWidth(420);
        vBox.setMaxHeight(690);

        StackPane stackPane = new StackPane();
        stackPane.getStyleClass().add("background");
        // The background pane is added first so the white box is drawn on top of it.
        getChildren().addAll(stackPane,vBox);
        setAlignment(vBox, Pos.CENTER);
    }
}
